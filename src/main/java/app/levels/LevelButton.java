/*
 * Holds one level-map entry's data and picks its sprite sequence from the unlocked, completed,
 * highlighted and focused flags; LevelSelectScreen sets those flags and then calls refreshFrame.
 */
package app.levels;

import mojo.PoolableObject;

public final class LevelButton extends PoolableObject {
	// sequences
	public static final int[] NORMAL_FRAMES = {
		0x1bf, 0x1ba, 0x1be, 0x1bc
	};
	public static final int[] ALT_FRAMES = {
		0x1b8, 0x1b9, 0x1bd, 0x1bb
	};

	// entry data
	public int index;
	public TextStyleData level;
	public String title;
	public String subtitle;
	public boolean unlocked;
	public boolean completed;
	public boolean highlighted;

	// layout + animation
	public int centerX, centerY;
	public boolean focused;
	public float animSpeed;
	public float targetScale;
	public final SpriteAnimator sprite;

	{
		sprite = new SpriteAnimator();
	}

	public LevelButton() {}

	public final void refreshFrame() {
		final int[] frames = highlighted ? ALT_FRAMES : NORMAL_FRAMES;
		// Offset 0 is for unlocked, not-completed entries and 2 for the rest; focus adds 1, so a
		// focused completed entry uses index 3.
		final int stateOffset = unlocked & !completed ? 0 : 2;
		final boolean _focused = focused;

		final int frame = frames[_focused ? stateOffset + 1 : stateOffset];
		// Returning when the sequence is already playing keeps repeated refreshes from restarting
		// the animation.
		if (sprite.isSequence(frame)) return;

		final int savedFrame = sprite.currentFrame;
		sprite.playSequence(frame);
		// After the switch, the new sequence is advanced by the old currentFrame instead of being
		// left at its start.
		sprite.advanceBy(savedFrame);
	}
}
