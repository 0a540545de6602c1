/*
 * Draws a full-screen dialog. A panel sprite is centred on the engine viewport, and below it come
 * a title, a subtitle, a translucent strip with a figure drawn over it, and a footer, each placed
 * using the measured label heights. The variant given to the constructor picks a switch branch in
 * every override, and the branches shown all behave the same. Keys 3 and 13 dispatch the widget's
 * eventId and a click dispatches event 0. screenChanged resets the bounds to the whole viewport.
 * The label, figure and panel fields must be set before the first visible paint.
 */
package game.ui;

import app.draw.GridSprite;
import app.render.Figure;
import app.text.TextLabel;
import mojo.Engine;
import mojo.Canvas;

public final class DialogScreen extends app.ui.Widget {
	public TextLabel titleLabel;
	public Figure background;
	public TextLabel subtitleLabel;
	public TextLabel footerLabel;
	public GridSprite panel;
	/**
	 * Fixed at construction and read by every override to choose its switch branch; any value
	 * other than 0 and 1 falls to the default branch.
	 */
	public final int variant;

	public DialogScreen(int variant) {
		super();
		this.variant = variant;
	}

	private final void noPressPrimary(int x, int y) {
	}

	private final void noPressSecondary(int x, int y) {
	}

	private final void noPressTertiary(int x, int y) {
	}

	private final void noChangePrimary() {
	}

	private final void noChangeSecondary() {
	}

	private final void noChangeTertiary() {
	}

	private final void noAttachPrimary() {
	}

	private final void noAttachSecondary() {
	}

	private final void noAttachTertiary() {
	}

	/**
	 * Only key codes 3 and 13 react, sending this widget's own eventId with no payload; every
	 * other code is ignored in all branches.
	 */
	@Override
	public final void onKey(int e) {
		switch (variant) {
		case 0: {
			if (e == 3 || e == 13) {
				dispatchEvent(eventId, null);
			}
			break;
		}
		case 1: {
			if (e == 3 || e == 13) {
				dispatchEvent(eventId, null);
			}
			break;
		}
		default: {
			if (e == 3 || e == 13) {
				dispatchEvent(eventId, null);
			}
			break;
		}
		}
	}

	/**
	 * The change, idle and attach hooks run no code in any variant, so these overrides replace the
	 * inherited hooks with nothing.
	 */
	@Override
	public final void onChange() {
		switch (variant) {
		case 0: {
			break;
		}
		case 1: {
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Nothing is drawn while the widget is hidden. Otherwise the whole layout hangs off the
	 * panel's centred top-left corner, so resizing the panel moves every element.
	 */
	@Override
	public final void paint() {
		switch (variant) {
		case 0: {
			if (!visible) {
				break;
			}
			int x = Engine.width;
			int y = Engine.height;
			GridSprite panel = this.panel;
			int width = panel.width;
			int height = panel.height;
			// Integer halving centres the panel. For a 1280x720 viewport and a 600x400 panel this
			// gives xOffset 340 and yOffset 160, so the title is drawn at 160 + 60 = 220.
			int xOffset = (x - width) / 2;
			int yOffset = (y - height) / 2;
			int cx = x / 2;
			int alignBits = 0;
			panel.drawAligned(xOffset, yOffset, alignBits);
			int top = yOffset;
			int textY = top + 60;
			TextLabel titleLabel = this.titleLabel;
			alignBits = 20;
			float fcx = (float) cx;
			titleLabel.drawAligned(fcx, textY, alignBits);
			TextLabel titleLabel2 = this.titleLabel;
			int titleHeight = titleLabel2.getHeight();
			// Advancing by the measured title height plus a 10-pixel gap keeps a multi-line title
			// from overlapping the subtitle.
			textY += titleHeight;
			textY += 10;
			TextLabel subtitleLabel = this.subtitleLabel;
			alignBits = 20;
			subtitleLabel.drawAligned(fcx, textY, alignBits);
			TextLabel subtitleLabel2 = this.subtitleLabel;
			int subHeight = subtitleLabel2.getHeight();
			textY += subHeight;
			int alphaBits = -2147483648;
			int boxX = xOffset + 1;
			// The strip starts 15 pixels under the subtitle and is 140 tall, so it spans textY +
			// 15 to textY + 155.
			int boxY = textY + 15;
			// Leaves a 1-pixel margin on each side, as the other variants do.
			float rectWidth = panel.width - 2;
			float rectHeight = 140.0f;
			Canvas.fillRect(alphaBits, boxX, boxY, rectWidth, rectHeight);
			// textY + 85 is the vertical middle of that strip (15 + 140 / 2), so the figure sits
			// centred inside it.
			background.drawAt(0.0f, cx, textY + 85);
			TextLabel bg = footerLabel;
			// The footer goes 20 pixels below the strip's bottom edge at textY + 155.
			bg.drawAligned(fcx, textY + 175, 20);
			break;
		}
		case 1: {
			if (visible) {
				int x = Engine.width;
				int y = Engine.height;
				GridSprite panel = this.panel;
				int width = panel.width;
				int height = panel.height;
				int xOffset = (x - width) / 2;
				int yOffset = (y - height) / 2;
				int cx = x / 2;
				int alignBits = 0;
				panel.drawAligned(xOffset, yOffset, alignBits);
				int top = yOffset;
				int textY = top + 60;
				TextLabel titleLabel = this.titleLabel;
				alignBits = 20;
				float fcx = (float) cx;
				titleLabel.drawAligned(fcx, textY, alignBits);
				TextLabel titleLabel2 = this.titleLabel;
				int titleHeight = titleLabel2.getHeight();
				textY += titleHeight;
				textY += 10;
				TextLabel subtitleLabel = this.subtitleLabel;
				alignBits = 20;
				subtitleLabel.drawAligned(fcx, textY, alignBits);
				TextLabel subtitleLabel2 = this.subtitleLabel;
				int subHeight = subtitleLabel2.getHeight();
				textY += subHeight;
				int alphaBits = -2147483648;
				int boxWidth = 1;
				int boxX = xOffset + boxWidth;
				int boxY = textY + 15;
				GridSprite panel2 = this.panel;
				int panelWidth = panel2.width;
				int boxRight = panelWidth + -2;
				float centerY = 140.0f;
				Canvas.fillRect(alphaBits, boxX, boxY, boxRight, centerY);
				background.drawAt(0.0f, cx, textY + 85);
				TextLabel footer = footerLabel;
				int middleY = textY + 175;
				footer.drawAligned(fcx, middleY, 20);
			}
			break;
		}
		default: {
			if (visible) {
				int x = Engine.width;
				int y = Engine.height;
				GridSprite panel = this.panel;
				int width = panel.width;
				int height = panel.height;
				int xOffset = (x - width) / 2;
				int yOffset = (y - height) / 2;
				int cx = x / 2;
				int alignBits = 0;
				panel.drawAligned(xOffset, yOffset, alignBits);
				int top = yOffset;
				int textY = top + 60;
				TextLabel titleLabel = this.titleLabel;
				alignBits = 20;
				float fcx = (float) cx;
				titleLabel.drawAligned(fcx, textY, alignBits);
				TextLabel titleLabel2 = this.titleLabel;
				int titleHeight = titleLabel2.getHeight();
				textY += titleHeight;
				textY += 10;
				TextLabel dataGrp = subtitleLabel;
				alignBits = 20;
				dataGrp.drawAligned(fcx, textY, alignBits);
				TextLabel subtitleLabel2 = this.subtitleLabel;
				int subHeight = subtitleLabel2.getHeight();
				textY += subHeight;
				int alphaBits = -2147483648;
				int boxWidth = 1;
				int boxX = xOffset + boxWidth;
				int boxY = textY + 15;
				GridSprite panel2 = this.panel;
				int panelWidth = panel2.width;
				int rectWidth = panelWidth - 2;
				float rectHeight = 140.0f;
				Canvas.fillRect(alphaBits, boxX, boxY, rectWidth, rectHeight);
				background.drawAt(0.0f, cx, textY + 85);
				TextLabel statsGrp = footerLabel;
				int statsY = textY + 175;
				statsGrp.drawAligned(fcx, statsY, 20);
			}
			break;
		}
		}
	}

	@Override
	public final void onIdle(int x, int y) {
		switch (variant) {
		case 0: {
			break;
		}
		case 1: {
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * A click anywhere dispatches event 0 rather than eventId, unlike the key path.
	 */
	@Override
	public final void onClick(int x, int y) {
		switch (variant) {
		case 0: {
			int evt = 0;
			dispatchEvent(evt, null);
			break;
		}
		case 1: {
			int evt = 0;
			dispatchEvent(evt, null);
			break;
		}
		default: {
			int evt = 0;
			dispatchEvent(evt, null);
			break;
		}
		}
	}

	/**
	 * Sets the bounds to the current full viewport, identically in every branch, so they must be
	 * refreshed after each size change.
	 */
	@Override
	public final void screenChanged() {
		switch (variant) {
		case 0: {
			int width = Engine.width;
			int height = Engine.height;
			setBounds(0, 0, width, height);
			break;
		}
		case 1: {
			int width = Engine.width;
			int height = Engine.height;
			setBounds(0, 0, width, height);
			break;
		}
		default: {
			int width = Engine.width;
			int height = Engine.height;
			setBounds(0, 0, width, height);
			break;
		}
		}
	}

	@Override
	public final void onAttach() {
		switch (variant) {
		case 0: {
			break;
		}
		case 1: {
			break;
		}
		default: {
			break;
		}
		}
	}
}
