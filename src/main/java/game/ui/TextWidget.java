/*
 * Holds three labels, but paint draws only titleText, anchored at x, y.
 */
package game.ui;

import app.text.TextLabel;
import app.ui.Widget;

public final class TextWidget extends Widget {
	public TextLabel		valueText;
	public TextLabel		subtitleText;
	public TextLabel		titleText;
	@Override
	public final void paint() { titleText.drawAligned(x, y, 24); }
}
