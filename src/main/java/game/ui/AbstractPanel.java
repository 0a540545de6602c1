/*
 * Abstract widget whose query methods return neutral defaults (zero height, null vectors, the
 * largest float distance) until a subclass overrides them; getSprite is the only method a subclass
 * must supply.
 */
package game.ui;

public abstract class AbstractPanel extends Widget {
    public static final geom.Vector2 placeholderA = new geom.Vector2();
    public static final geom.Vector2 placeholderB = new geom.Vector2();
    public int timer;

    public void onUpdate(float deltaTime, int effectSpeed) {}

    public abstract Arena getSprite();

    public float getHeight() {
        return 0.0f;
    }

    public geom.Vector2 getBounds() {
        return null;
    }

    public geom.Vector2 boundsAt(float value) {
        return null;
    }

    public geom.Vector2 getHitArea() {
        return null;
    }

    public float distanceTo(float value) {
        return Float.MAX_VALUE;
    }
}
