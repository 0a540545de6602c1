/*
 * A button with a fill level in alpha. At alpha 1 it shows activeImage, and a click or idle call
 * is handled by the superclass. Below 1 it draws a pie overlay over the sprite, and a click or
 * idle call only dispatches eventId. refreshFrame picks the sprite sequence, and setAlpha calls it
 * only when the level crosses 1.
 */
package game.ui;

import app.levels.PieRenderer;
import app.levels.SpriteAnimator;
import app.levels.ToggleWidget;

// Button with a fill level: below 1 it draws a pie overlay and clicks only dispatch its event.
public final class FadeButton extends ToggleWidget {
    public static PieRenderer fadeRenderer;
    public float alpha;

    public int activeImage;

    @Override
    public final void refreshFrame() {
        // A dirty or toggled button always shows activeFrame; otherwise the level picks
        // activeImage when full and idleFrame when not.
        int imageId = this.alpha == 1.0F ? this.activeImage : this.idleFrame;
        if (this.dirty || this.toggled) {
            imageId = this.activeFrame;
        }
        SpriteAnimator animator = this.animator;
        // A sequence is started only when isSequence reports it isn't current, so repeated
        // refreshes don't restart it.
        if (!animator.isSequence(imageId)) {
            animator.playSequenceFor(imageId, 0);
        }
    }

    public final void setAlpha(float _runtime) {
        float old = this.alpha;
        this.alpha = _runtime;
        // The frame is refreshed only when the level crosses 1: 0.5 to 1.0 or 1.0 to 0.9 does, but
        // 0.3 to 0.6 doesn't.
        if ((this.alpha == 1.0F && old != 1.0F) || (old == 1.0d && this.alpha != 1.0F)) {
            this.refreshFrame();
        }
    }

    @Override
    public final void paint() {
        int w = this.width - this.paddingLeft - this.paddingRight;
        int h = this.height - this.paddingTop - this.paddingBottom;
        int cx = this.x + this.paddingLeft + w / 2;
        int cy = this.y + this.paddingTop + h / 2;
        this.animator.drawAt(cx, cy);
        if (this.isEnabled() && this.alpha < 1.0F) {
            // The pie covers the missing part, so alpha 0.25 draws 0.75; disabled buttons skip it.
            fadeRenderer.draw(-1.0F, 1.0F - this.alpha, cx, cy);
        }
    }

    @Override
    public final void toggle() {
        // A detached button ignores clicks.
        if (!hasParent()) {
            return;
        }
        if (this.alpha < 1.0F) {
            this.dispatchEvent(this.eventId, null);
        } else {
            super.toggle();
        }
    }

    @Override
    public final void onIdle(int p, int p1) {
        if (this.alpha < 1.0F) {
            this.dispatchEvent(this.eventId, null);
        } else {
            super.onIdle(p, p1);
        }
    }
}
