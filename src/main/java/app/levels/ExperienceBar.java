/*
 * Shows a level-progress widget: an XP counter, a rank caption and a 220-pixel bar whose filled
 * width tracks progress within the current rank. XP queued in pendingXp is fed in small steps by
 * onAttach through addXp. addXp recomputes the rank bounds from levelTable, the fill width and the
 * label texts, and paint only draws the stored results. A press that starts and ends inside the
 * hitsBar area opens the map options.
 */
package app.levels;

import app.draw.CharBuilder;
import game.RenderUtils;
import game.SoundEffect;
import mojo.Base;
import mojo.Engine;
import mojo.Drawable;
import mojo.Canvas;
import game.ui.MapScreen;
import game.ui.SearchState;
import app.text.TextLabel;
import app.ui.Widget;

public final class ExperienceBar extends Widget {
	public final SpriteAnimator icon;
	private static final int BAR_WIDTH = 220;
	private static final int BAR_HEIGHT = 3;
	public SearchState levelTable;
	public TextLabel rankLabel, extraLabel, xpLabel;
	public boolean showExtra;
	public int rowOffset, fillWidth, rank, totalXp, shownRank;
	public int pendingXp, rankStartXp, rankEndXp;
	public int pressState;
	public int mode;

	{
		icon = new SpriteAnimator();
	}

	@Override
	public final void onKey(int key) {
		if (key == 0x3 || key == 0xd) {
			dispatchEvent(eventId, null);
		}
	}

	@Override
	public final void onChange() {}

	@Override
	public final void paint() {
		if (!visible) return;

		final int yTrack = super.y + 20;
		final int rightEdge = super.x + 310;
		final int barY = yTrack + rowOffset;

		int textRight = rightEdge;
		// Checks shownRank, the rank last written into rankLabel, so the counter is hidden at rank
		// 60 and above, matching the empty text addXp writes there.
		if (shownRank < 60) {
			final Drawable xp = xpLabel;
			xp.drawAligned(textRight, barY, 10);

			if (showExtra) {
				final int scoreRight = textRight - xpLabel.getWidth() - 8;
				extraLabel.drawAligned(scoreRight, barY, 10);
			}
		}

		rankLabel.drawAligned(textRight, barY + 12, 6);

		final float leftEdge = super.x + 90;
		final int trackY = (int)(barY + BAR_HEIGHT);
		// The full-width track is drawn first and the fillWidth part over it.
		Canvas.fillRect(Integer.MIN_VALUE, leftEdge, trackY, BAR_WIDTH, BAR_HEIGHT);
		Canvas.fillRect(-1, leftEdge, trackY, fillWidth, BAR_HEIGHT);

		final SpriteAnimator sprite = icon;
		sprite.drawAt(super.x + 40, barY + 4);
		// The icon advances once per paint call, so its animation speed follows the paint rate.
		sprite.advance();
	}

	@Override
	public final void onIdle(int px, int py) {
		pressState = 0;
		// onIdle and onClick form a press/release pair: pressState 2 is set only when the press
		// lands in the area, and onClick acts only if the release is also inside.
		if (hitsBar(px, py)) {
			pressState = 2;
		}
	}

	@Override
	public final void onClick(int px, int py) {
		if (pressState == 2 && hitsBar(px, py)) {
			MapScreen.instance.showOptions();
			SoundEffect.playPanned(590, 0);
		}
	}

	@Override
	public final void onAttach() {
		if (visible) {
			final int pending = pendingXp;
			if (pending > 0) {
				// Drains pendingXp at half the current rank's span per 7920 units of deltaTime, at
				// least 1 per call and never more than is pending; e.g. bounds 100–300 and
				// deltaTime 792 give 100 * 792 / 7920 = 10 XP.
				final int range = (rankEndXp - rankStartXp) / 2;
				final int delta = Math.min(pending, Math.max(1, range * Engine.deltaTime / 7920));
				addXp(delta);
				pendingXp -= delta;
			}
		}
	}

	public final void addXp(int xp) {
		final int newXp = totalXp + xp;
		totalXp = newXp;

		// Rank bounds are looked up again only once the total reaches the current end, so
		// levelTable must give a cost for newRank + 1.
		if (newXp >= rankEndXp) {
			final int newRank = rank = levelTable.indexForCost(newXp);
			rankStartXp = levelTable.getCost(newRank);
			rankEndXp = levelTable.getCost(newRank + 1);
		}

		final int currentMinXp = rankStartXp;
		final int currentMaxXp = rankEndXp;
		// The fill is the share of the rank's span already earned; e.g. bounds 100–300 and a total
		// of 200 give 100 * 220 / 200 = 110 pixels. An empty or inverted span shows a full bar.
		fillWidth = currentMaxXp > currentMinXp
			? (totalXp - currentMinXp) * 220 / (currentMaxXp - currentMinXp) : 220;

		// The shared builder is reset before each use; at rank 60 or above nothing is appended, so
		// the XP label gets empty text.
		final CharBuilder builder = RenderUtils.tileCache;
		builder.length = 0;

		if (rank < 60) {
			builder.appendInt(totalXp - currentMinXp);
			builder.appendChar('/');
			builder.appendInt(currentMaxXp - currentMinXp);
		}

		final TextLabel xpText = xpLabel;
		xpText.setChars(builder.buffer, builder.length, 0);

		// The rank caption is rebuilt only when the rank changes; rank 0 yields an empty caption.
		if (shownRank != rank) {
			builder.length = 0;
			final int currentRank = rank;

			if (currentRank > 0) {
				builder.appendString(Base.NLS("LEVEL"));
				builder.appendChar(' ');
				builder.appendInt(rank);
			}

			final TextLabel rankText = rankLabel;
			rankText.setChars(builder.buffer, builder.length, 0);

			shownRank = rank;
		}
	}

	public final boolean hitsBar(int px, int py) {
		final int rightEdge = Engine.width - 230;
		// The area is everything left of 230 pixels from the screen's right edge and above 3 *
		// rowOffset + 58; with rowOffset 0 that means py < 58.
		final int barHeight = rowOffset + 26 + rowOffset + 12 + rowOffset;
		final int bottomPadding = barHeight + 20;
		return px < rightEdge && py < bottomPadding;
	}
}
