/*
 * Moves one trail sprite along a piecewise-linear path at a fixed speed. keyTimes holds ascending
 * progress marks and keyValues an (x, y) pair for each mark, and positions between marks are
 * interpolated. Finished segments are chained through nextFree into the static pool for reuse.
 */
package app.levels;

public final class TrailSegment {
	public final SpriteAnimator sprite;

	public static TrailSegment pool;
	public float[] keyTimes, keyValues;
	public TrailSegment nextFree;
	public float progress, endProgress;
	public int keyIndex, flags;

	{
		sprite = new SpriteAnimator();
	}

	public TrailSegment() {}

	public final boolean advance(int dt) {
		// Speed is 98 progress units per 7920 time units, so dt 792 moves the segment 9.8.
		final float distance = dt / 7920f * 98f;
		final float progress = this.progress + distance;

		final float endProgress = this.endProgress;
		// Reaching endProgress clears flag bit 1 and returns false without moving, which tells the
		// caller to recycle the segment.
		if (progress >= endProgress) {
			flags = flags & ~1;
			return false;
		}

		this.progress = progress;

		final float[] keyTimes = this.keyTimes;
		int keyIndex = this.keyIndex;
		int low = 0;
		int high = keyTimes.length - 1;

		// Starts from the last keyIndex, which usually still fits because progress only grows, and
		// halves the window until keyTimes[k] ≤ progress < keyTimes[k + 1]; progress must lie
		// within keyTimes.
		while (true) {
			if (progress < keyTimes[keyIndex]) {
				high = keyIndex;
			}
			else {
				if (!(progress >= keyTimes[keyIndex + 1])) break;
				low = keyIndex;
			}

			keyIndex = (low + high) / 2;
		}

		this.keyIndex = keyIndex;

		final float timeA = keyTimes[keyIndex];
		final float timeB = keyTimes[keyIndex + 1];
		// Keys at 0 and 100 with progress 25 give alpha 0.25, a quarter of the way from (ax, ay)
		// to (bx, by).
		final float alpha = (progress - timeA) / (timeB - timeA);

		final float[] keyValues = this.keyValues;
		final int offset = keyIndex * 2;
		final float ax = keyValues[offset];
		final float ay = keyValues[offset + 1];
		final float bx = keyValues[offset + 2];
		final float by = keyValues[offset + 3];

		final SpriteAnimator spriteAnimator = sprite;
		spriteAnimator.x = ax + (bx - ax) * alpha;
		spriteAnimator.y = ay + (by - ay) * alpha;
		spriteAnimator.advanceBy(dt);
		return true;
	}
}
