/*
 * A bar at the top of the screen stack that shows an icon, a fixed tile and a dollar amount.
 * onIdle arms dirty, and onClick acts only while dirty is set, clearing it first, so each onClick
 * after an onIdle pops the stack's previous screen at most once. The amount text is rebuilt only
 * when the value read in onAttach changes.
 */
package game.ui;

import app.draw.CharBuilder;
import app.draw.TextUtil;
import app.runtime.RuntimeBase;
import app.text.TextLabel;
import app.ui.Fonts;
import app.ui.WidgetGroup;
import game.RenderUtils;
import mojo.Canvas;
import mojo.TextureRegion;

public final class FooterBar extends WidgetGroup {
	public final TextLabel valuePanel;
	public final TextureRegion labelText;
	public final int barHeight;
	public TextLabel iconPanel;
	public int lastValue;
	public boolean highlighted;
	public FooterBar() {
		setEnabled(true);
		labelText = TextureRegion.tileSet.getTile(10);

		valuePanel = Fonts.smallFont.createState();
		valuePanel.setColor(-79296);
		barHeight = 64;
		// Starts at -1 so the first onAttach rebuilds the text, unless the value read there is
		// also -1.
		lastValue = -1;
	}
	@Override
	public final void onClick(int curX, int curY) {
		if (dirty) {
			dirty = false;
			if (contains(curX, curY)) ScreenStack.sharedInstance.popScreen(true);
		}
	}
	@Override
	public final void onIdle(int curX, int curY) { dirty = true; }
	@Override
	public final void paint() {
		Canvas.fillRect(-14804975, x, y, width, barHeight);
		// Vertical middle of the bar: y 0 and barHeight 64 give 32.
		int i = y + barHeight / 2;
		if (iconPanel != null) iconPanel.drawAligned(x + width / 2, i + 2, 48);
		int j = Fonts.lineHeight;
		labelText.drawAligned(x + width - 16 - j, i, 34);
		// The amount appears only when ScreenStack set highlighted for the current screen.
		if (highlighted) valuePanel.drawAligned(x + 16, i, 33);
	}
	@Override
	public final void onAttach() {
		int i = RuntimeBase.readBit(MapScreen.instance.rules.costIndex);


		if (lastValue == i) return;

		lastValue = i;
		// The builder is shared through RenderUtils, so its length is reset before " $" and the
		// value are appended.
		CharBuilder text = RenderUtils.tileCache;
		text.length = 0;
		text.appendObject(" $");

		TextUtil.appendWithCommas(text, i);
		TextLabel panel = valuePanel;
		panel.setChars(text.buffer, text.length, 0);
	}
}
