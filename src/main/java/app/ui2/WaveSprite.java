/*
 * One backdrop sprite: its frame choices, offset, timing jitter and the animator that plays them.
 */
package app.ui2;

import app.levels.SpriteAnimator;

public final class WaveSprite
{
    public short[] frames;
    public final SpriteAnimator animator;
    public short jitterA, jitterB;
    public short posX, posY;
    public int nextTime;
    public boolean active;
    public WaveSprite() {
        this.animator = new SpriteAnimator();
    }
}
