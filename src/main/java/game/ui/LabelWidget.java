/*
 * A centred caption that draws its text panel twice, first two pixels down and right in one fixed
 * colour and then in shadowColor. Its preferred height comes from contentWidth.
 */
package game.ui;

import app.text.TextLabel;
import app.ui.WidgetGroup;
import mojo.Rect;

public final class LabelWidget extends WidgetGroup {
	public int 			textOffset;
	public final int	textColor;
	public TextLabel 	textPanel;
	public int			contentWidth;
	public String	 	caption;
	public final int shadowColor;
	@Override
	public final void getPreferredSize(Rect size, int w, int h) {
		size.x = w;
		size.y = contentWidth;
	}
	public LabelWidget() {
		shadowColor = -1;

		textColor = 20;
		setEnabled(true);
	}
	@Override
	public final void onChange() { }
	@Override
	public final void paint() {
		int i = x + width / 2;
		// textOffset and offsetY both shift the text from the vertical centre.
		int j = y + offsetY + height / 2 + textOffset;
		textPanel.setColor(-14804975);
		// The offset copy is drawn first so the second draw lands on top of it.
		textPanel.drawAligned(i + 2, j + 2, 48);
		textPanel.setColor(shadowColor);
		textPanel.drawAligned(i, j, 48);
	}
}
