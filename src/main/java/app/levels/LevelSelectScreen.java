/*
 * Runs a horizontally scrolling level map: entries are hit-tested and drawn in a world 720 units
 * tall, scrolled by drags and flings, and one of them is selected as GameActivity.currentLevel.
 * Touch input arrives as onIdle (press), onData (move) and onClick (release). onAttach acts as the
 * per-frame tick that advances time, inertia, button scale animations, trail segments and hover
 * focus. Selection and hover both go through updateNavigation, which keeps titleBar and the
 * activity's menu label in step. onUpdate must run first so that scale, the background and the
 * initial selection exist.
 */
package app.levels;

import com.android.billingclient.api.w_2;
import game.RenderUtils;
import game.SoundEffect;
import geom.AffineTransform;
import mojo.Assets;
import mojo.Engine;
import mojo.Drawable;
import mojo.Graphics;
import mojo.Platform;
import mojo.TextureRegion;
import mojo.RenderState;
import app.runtime.RuntimeBase;
import game.ui.ListMenu;
import game.ui.SearchState;
import app.text.TextLabel;
import app.ui.FreeLayout;
import app.ui.Widget;

public final class LevelSelectScreen extends Widget {
	// state
	private static final int RUNNING = 1;
	private static final int STOPPED = 0;

	// layout
	private static final int LAYOUT_WIDTH = 3840;
	public int screenHeight, screenWidth, dragThreshold;

	// state
	public TitleBar titleBar;
	public SearchState navPanel;
	public LevelButton focusEntry, currentEntry, pressedEntry;
	public LevelButton[] entries;

	// --- scroll state ---
	public float inertia, swipeDistance;
	public float scrollX, scrollY, velocityX, velocityY, scale, maxScrollX;
	public boolean dragging;
	public int dragStartX, dragStartY, dragStartTime;
	public int hoverX, hoverY;   // polled by onAttach for entry focus
	public int state;
	public int time, showTime;

	// --- timing ---
	public int trackStartTime, minIndex, maxIndex, alpha;
	public int fadeDeadline;
	public float[] positions, values;
	public TextureRegion background;
	public TextStyleData currentLevel;
	public final AffineTransform matrix = new AffineTransform();
	public final w_2 activeTrails = new w_2(128);

	/**
	 * Reselecting the current entry only restarts trails when none are scheduled; force refreshes
	 * every button's frame even where its focus is unchanged.
	 */
	public final void selectEntry(LevelButton entry, boolean force, boolean playSound) {
		if (currentEntry == entry) {
			if (fadeDeadline == Integer.MAX_VALUE) spawnTrails();
			return;
		}
		currentEntry = entry;

		for (int i = 0; i < entries.length; i++) {
			final LevelButton e = entries[i];
			final boolean highlight = e == entry;
			if (e.focused != highlight || force) {
				e.focused = highlight;
				e.refreshFrame();
			}
		}

		// currentLevel is set before updateNavigation because the menu label choice reads it.
		final GameActivity ga = GameActivity.instance;
		ga.currentLevel = entry.level;

		if (playSound) SoundEffect.playPanned(588, 0);
		updateNavigation();
		spawnTrails();
	}

	public final void onUpdate() {
		// Runs only on the first call; state then stays RUNNING.
		if (state != STOPPED) return;
		state = RUNNING;
		// A scale of 0 means updateScale has not run yet, and entryAt and onAttach divide by
		// scale.
		if (scale == 0f) {
			if (background == null) background = Assets.load(1056);
			updateScale();
		}

		final LevelButton entry = findEntryFor(currentLevel);
		if (entry != null) {
			selectEntry(entry, false, false);
			scrollToEntry(entry);
		}
	}

	public final void updateTitle(LevelButton entry) {
		titleBar.visible = entry != null;
		if (entry == null) return;

		// The title text and bar layout are rebuilt only when a different entry is shown.
		if (titleBar.entry != entry) {
			titleBar.entry = entry;
			final String levelTitle = entry.title;
			titleBar.titleLabel.setText(0, levelTitle);
			titleBar.titleLabel.setColor(0xFFF8AD46);
			titleBar.updateLayout();
		}
	}

	public final void spawnTrails() {
		// fadeDeadline at Integer.MAX_VALUE marks that no trails are active; it stays there on
		// each early return below.
		fadeDeadline = Integer.MAX_VALUE;
		final w_2 trails = activeTrails;
		trails.d();
		LevelButton first = null;

		// Scanning backwards finds the unlocked entry at the highest array position; its index
		// bounds the path.
		for (int i = entries.length - 1; i >= 0; i--) {
			final LevelButton e = entries[i];
			if (e.unlocked) {
				first = e;
				break;
			}
		}

		final LevelButton current = currentEntry;
		if (current == null || first == null) return;

		final int startIdx = first.index;
		final int endIdx = current.index;
		if (startIdx == 0) return;

		fadeDeadline = time + 5280;
		trackStartTime = time;
		alpha = 255;

		// The path runs from the entry before the selected one to the one after it, clamped to 0
		// and to the last unlocked index; e.g. selected 3 and last unlocked 5 give positions 2 to
		// 4. positions must have an element for each index used.
		minIndex = Math.max(endIdx - 1, 0);
		maxIndex = Math.min(endIdx + 1, startIdx);

		final float[] pos = positions;
		final float[] vals = values;
		final float endProgress = pos[maxIndex];

		// Segments are laid 65.333336 progress units apart; from 0 to 200 that gives four, at 0,
		// 65.3, 130.7 and 196.
		for (float x = pos[minIndex]; x < endProgress; x += 65.333336f) {
			final TrailSegment segment;
			// Takes the head of the static free list and unlinks it, creating a new segment only
			// when the list is empty.
			final TrailSegment recycled = TrailSegment.pool;
			if (recycled != null) {
				TrailSegment.pool = recycled.nextFree;
				recycled.nextFree = null;
				segment = recycled;
			} else {
				segment = new TrailSegment();
			}

			segment.keyTimes = pos;
			segment.keyValues = vals;
			segment.progress = x;
			segment.endProgress = endProgress;
			segment.flags = 1;

			final SpriteAnimator sprite = segment.sprite;
			sprite.selectSequence(0x1b7);
			sprite.setRange(0x7, 0x1b, 0);
			segment.advance(0);
			trails.a(segment);
		}
	}

	public final void updateScale() {
		screenWidth = Engine.width;
		screenHeight = Engine.height;

		titleBar.setBounds(0, screenHeight, screenWidth, 0);
		final Drawable bg = background;
		if (bg == null) return;

		// The background is scaled so its height becomes 720 world units, and scale maps that
		// height onto the screen; a 1280×720 screen gets scale 1 and maxScrollX 3840 − 1280 =
		// 2560.
		final float bgScale = 720f / bg.height;
		final AffineTransform t = matrix;
		t.setScale(bgScale, bgScale);

		final float factor = screenHeight / 720f;
		scale = factor;
		maxScrollX = Math.max(LAYOUT_WIDTH - screenWidth / factor, 0f);

		// Density is clamped to 100–250, and its offset from 100 out of 150 picks a drag threshold
		// between 4 and 8 pixels.
		final int density = RuntimeBase.clampInt((int)Engine.density, 100, 250);
		dragThreshold = RuntimeBase.lerpInt(4, 8, density - 100, 150);
	}

	public final void updateNavigation() {
		// The title follows the hovered entry and falls back to the selection.
		final LevelButton entry = focusEntry != null ? focusEntry : currentEntry;
		if (entry == null) updateTitle(null);
		else updateTitle(entry);

		// perkLabel is used while an entry other than the selected one is hovered; otherwise
		// tierLabel when no level is set or its a field is not below ga.progress, else scoreLabel.
		final boolean focused = focusEntry != null && focusEntry != currentEntry;
		final GameActivity ga = GameActivity.instance;
		TextLabel newLabel = ga.perkLabel;
		if (!focused) {
			final TextStyleData level = ga.currentLevel;
			newLabel = level == null || level.a >= ga.progress
				? ga.tierLabel : ga.scoreLabel;
		}

		final ListMenu menu = ga.menuPanel;
		final boolean requiresListMenuReset = menu.labels != newLabel;
		menu.labels = newLabel;
		// The menu is placed again only when its label changed, not on every hover update.
		if (requiresListMenuReset) FreeLayout.placeIn(ga.world, menu);
	}

	@Override
	public final void paint() {
		Graphics.clear(0);

		final float zoom = scale;
		// World content is drawn with the scroll offset and zoom in RenderState; both are reset
		// before the title bar so it is drawn in screen space.
		final float offsetX = (0f - scrollX) * zoom;
		final float offsetY = (0f - scrollY) * zoom;

		RenderState.offsetX = offsetX;
		RenderState.offsetY = offsetY;
		RenderState.scale = zoom;
		RenderState.stateFlags |= 1;

		RenderUtils.drawWithAlpha(background, matrix);

		if (isEnabled()) {
			final w_2 trails = activeTrails;
			int idx = trails.a - 1;
			while (idx >= 0) {
				final TrailSegment trail = (TrailSegment)((Object[])trails.b)[idx];
				final int alpha = this.alpha;
				// Only segments whose flag bit 1 is still set are drawn, all with the shared
				// fading alpha.
				if ((trail.flags & 1) != 0) {
					final int tint = Drawable.replicateAlpha(alpha);
					final SpriteAnimator trailSprite = trail.sprite;
					trailSprite.id = tint;
					trailSprite.update();
				}
				idx--;
			}
		}

		int iter = 0;
		while (iter < entries.length) {
			final LevelButton e = entries[iter];
			// Locked entries are neither drawn here nor matched by entryAt.
			if (e.unlocked) e.sprite.update();
			iter++;
		}

		RenderState.offsetX = 0f;
		RenderState.offsetY = 0f;
		RenderState.scale = 1f;
		RenderState.stateFlags |= 1;

		final TitleBar bar = titleBar;
		if (bar.visible && bar.zOrder != 0) bar.paint();
	}

	@Override
	public final void onData(int px, int py) {
		final int dx = px - dragStartX;
		final int dy = py - dragStartY;
		// Updated on every move, so onClick measures the time since the last move, not since the
		// press.
		dragStartTime = time;

		// Fling speed is ten times the move, clamped to 100–800 and given dx's sign ((dx >> 31) |
		// 1 is −1 or 1); inertia rises from 100 to 500 across that range. For dx = −25 this gives
		// swipeDistance −250.
		final float distance = RuntimeBase.clampFloat(Math.abs(dx) * 10f, 100f, 800f);
		swipeDistance = distance * (dx >> 31 | 1);
		inertia = RuntimeBase.lerpFloat(100f, 500f, (Math.abs(swipeDistance) - 100f) / 700f);

		boolean drag = dragging;
		if (!drag) {
			// Until dragging starts, dragStartX stays at the press point, so dx accumulates until
			// it exceeds dragThreshold.
			drag = Math.abs(dx) > dragThreshold ? true : false;
			dragging = drag;
		}

		if (drag) {
			dragStartX = px;
			dragStartY = py;
			// Each move scrolls at most 30 world units per axis; scrollY is clamped to 0–0, so
			// vertical scrolling never takes effect.
			final float scrollDeltaX = RuntimeBase.clampFloat(dx / scale, -30f, 30f);
			final float scrollDeltaY = RuntimeBase.clampFloat(dy / scale, -30f, 30f);
			scrollX = RuntimeBase.clampFloat(scrollX - scrollDeltaX, 0f, maxScrollX);
			scrollY = RuntimeBase.clampFloat(scrollY - scrollDeltaY, 0f, 0f);
		}
	}

	@Override
	public final void onIdle(int px, int py) {
		dragging = false;
		dragStartX = px;
		dragStartY = py;
		velocityX = 0f;
		velocityY = 0f;
		swipeDistance = 0f;
		pressedEntry = entryAt(px, py);
	}

	@Override
	public final void onClick(int px, int py) {
		if (dragging) {
			// A fling starts only if the release comes within 1320 time units of the last move; a
			// drag release never selects an entry.
			if (time - dragStartTime < 1320) {
				velocityX = swipeDistance;
				velocityY = 0f;
			}
			dragging = false;
			return;
		}

		final LevelButton entry = entryAt(px, py);
		// A tap selects only when press and release land on the same entry.
		if (entry != null && entry == pressedEntry) {
			selectEntry(entry, false, true);
		}
	}

	@Override
	public final void screenChanged() {
		updateScale();
		titleBar.screenChanged();
	}

	@Override
	public final void onAttach() {
		final int dt = Engine.deltaTime;
		time += dt;
		final float dtSeconds = dt;
		final float normalizedDt = dtSeconds / 7920f;

		float maxImpulse;
		// Velocity is in screen pixels per 7920 time units and is divided by scale below to give
		// world units.
		final float dx = velocityX * normalizedDt;
		final float dy = velocityY * normalizedDt;
		maxImpulse = inertia * normalizedDt;

		scrollX = RuntimeBase.clampFloat(scrollX - dx / scale, 0f, maxScrollX);
		scrollY = RuntimeBase.clampFloat(scrollY - dy / scale, 0f, 0f);

		// Moves velocity toward zero by at most inertia × normalizedDt without crossing it; e.g.
		// velocity −250, inertia 186 and dt 792 give a step of 18.6, leaving −231.4.
		velocityX = RuntimeBase.clampFloat(-velocityX, -maxImpulse, maxImpulse) + velocityX;
		velocityY = RuntimeBase.clampFloat(-velocityY, -maxImpulse, maxImpulse) + velocityY;

		for (int i = 0; i < entries.length; i++) {
			final LevelButton entry = entries[i];
			final SpriteAnimator sprite = entry.sprite;
			final float startOffset = sprite.scaleX;
			// Each button's scale moves toward targetScale by at most animSpeed × dt; scaleY is
			// set from scaleX too, keeping the scaling uniform.
			final float stepX = (entry.targetScale - startOffset);
			final float currentStep = entry.animSpeed * dtSeconds;
			final float stepY = RuntimeBase.clampFloat(stepX, -currentStep, currentStep);
			sprite.scaleX = startOffset + stepY;
			sprite.scaleY = startOffset + stepY;
			sprite.advanceBy(dt);
		}

		final int createTime = fadeDeadline;
		trailUpdate:
		if (createTime != Integer.MAX_VALUE) {
			final int elapsed = time - trackStartTime;
			final w_2 trails = activeTrails;
			// Trails stay at full alpha for 7920 time units after trackStartTime, then fade from
			// 255 to 0 over 2640 and are dropped.
			if (elapsed > 7920) {
				final int fadeElapsed = elapsed - 7920;
				if (fadeElapsed >= 2640) {
					fadeDeadline = Integer.MAX_VALUE;
					trails.d();
					break trailUpdate;
				}
				alpha = RuntimeBase.lerpInt(0xFF, 0, fadeElapsed, 2640);
			}

			for (int i = trails.a - 1; i >= 0; i--) {
				final TrailSegment seg = (TrailSegment)((Object[])trails.b)[i];
				// Segments that have passed their end go back on the free list.
				if (seg.advance(dt)) continue;
				trails.h(i);
				seg.nextFree = TrailSegment.pool;
				TrailSegment.pool = seg;
			}

			// Each time fadeDeadline is reached, one more segment is emitted at the path start and
			// the next is scheduled 5280 later.
			if (time >= createTime) {
				fadeDeadline = time + 5280;

				if (fadeDeadline != Integer.MAX_VALUE) {
					final TrailSegment trail;
					final TrailSegment recycled = TrailSegment.pool;
					if (recycled != null) {
						TrailSegment.pool = recycled.nextFree;
						recycled.nextFree = null;
						trail = recycled;
					}
					else trail = new TrailSegment();

					final float[] pos = positions;
					final float[] vals = values;
					final float startPos = pos[minIndex];
					final float endPos = pos[maxIndex];

					trail.keyTimes = pos;
					trail.keyValues = vals;
					trail.progress = startPos;
					trail.endProgress = endPos;
					trail.flags = 1;

					final SpriteAnimator trailSprite = trail.sprite;
					trailSprite.selectSequence(0x1b7);
					trailSprite.setRange(0x7, 0x1b, 0);
					trail.advance(0);
					trails.a(trail);
				}
			}
		}

		// Before showTime, focus can only be cleared, not set, and nothing happens unless
		// something is already focused.
		if (isEnabled() && (focusEntry != null || time >= showTime)) {
			final LevelButton entry = entryAt(hoverX, hoverY);
			if (entry != focusEntry) {
				if (focusEntry != null) {
					final LevelButton prev = focusEntry;
					final float shrink = 0.8F;
					// animSpeed is distance over duration, so the shrink to 0.8 takes 990 time
					// units and the grow to 1 takes 1320; from 1 to 0.8 the speed is 0.2 / 990.
					prev.targetScale = 0.8F;
					prev.animSpeed = Math.abs(shrink - prev.sprite.scaleX) / 990f;
				}

				focusEntry = time >= showTime ? entry : null;

				final LevelButton focused = focusEntry;
				if (focused != null) {
					final float grow = 1f;
					focused.targetScale = 1f;
					focused.animSpeed = Math.abs(grow - focused.sprite.scaleX) / 1320f;
				}
				updateNavigation();
			}
		}
	}

	public final LevelButton findEntryFor(TextStyleData level) {
		for (int i = 0; i < entries.length; i++) {
			final LevelButton e = entries[i];
			// Entries are matched by reference, not by content.
			if (e.level == level) return e;
		}
		return null;
	}

	public final LevelButton entryAt(int sx, int sy) {
		// Screen points become world points by dividing by scale and adding the scroll offset.
		final float wx = scrollX + sx / scale;
		final int worldX = Math.round(wx);
		final float wy = scrollY + sy / scale;
		final int worldY = Math.round(wy);

		// The hit radius is 60 or 32 world units, depending on Platform.hasFeature(5).
		final int hitPx = (Platform.hasFeature(5) ? 60 : 32);
		final int hitRSq = hitPx * hitPx;
		LevelButton nearest = null;
		int bestDistSq = Integer.MAX_VALUE;

		for (int i = 0; i < entries.length; i++) {
			final LevelButton e = entries[i];
			if (!e.unlocked) continue;

			final int dx = worldX - e.centerX;
			// The hit centre sits 30 units above centerY.
			final int dy = worldY - (e.centerY - 30);
			final int distSq = dx * dx + dy * dy;
			// The closest unlocked entry inside the radius wins, and on equal distance the earlier
			// one is kept; with radius 32, a distSq of 1024 or more misses.
			if (distSq < hitRSq && distSq < bestDistSq) {
				bestDistSq = distSq;
				nearest = e;
			}
		}
		return nearest;
	}

	public final void scrollToEntry(LevelButton entry) {
		final int screenW = Engine.width;
		final int screenH = Engine.height;
		// Aims the entry at the horizontal centre of the visible world (screenW / scale units)
		// and a third of the way down, then clamps; scrollY ends at 0.
		final float scrollCenterX = entry.centerX - screenW / scale / 2;
		scrollX = RuntimeBase.clampFloat(scrollCenterX, 0f, maxScrollX);
		final float scrollCenterY = entry.centerY - screenH / 3;
		scrollY = RuntimeBase.clampFloat(scrollCenterY, 0f, 0f);
	}
}
