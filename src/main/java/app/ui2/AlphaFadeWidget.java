/*
 * Tints a scroll group's first child label with an alpha that pulses over time, but only while key
 * mode is on and content clipping is set. onChange picks up the label. Each paint samples a shared
 * piecewise-linear curve at the current time, wrapped to the curve's length, and writes the
 * resulting colour into the label's handle before the group paints itself.
 */
package app.ui2;

import app.screen.BaseScreen;
import app.ui.Label;
import app.ui.ScrollGroup;
import app.ui.Widget;
import game.RenderUtils;
import geom.PiecewiseCurve;
import mojo.Drawable;
import mojo.Engine;
import mojo.PoolableObject;

public final class AlphaFadeWidget extends ScrollGroup
{

    public Label target;
    public int phase;

    public AlphaFadeWidget() {
        this.phase = 0;
    }

    @Override
    public void onChange() {
        super.onChange();
        // Only a Label first child is taken; any other child leaves target holding whatever it
        // held before.
        final Widget child0 = this.children[0];
        if (child0 instanceof Label) {
            this.target = (Label) child0;
        }
    }

    @Override
    public void paint() {
        final Label label = this.target;
        if (label != null) {
            // -1 has every bit set, which is opaque white, and the label gets it whenever the fade
            // is off, so an earlier faded tint never lingers.
            int tintRgb = -1;
            if (BaseScreen.useKeyMode && this.clipContent) {
                final PiecewiseCurve curve = (PiecewiseCurve) PoolableObject.pool[7];
                final int totalFrames = curve.lastKnot;
                final int cycleTicks = RenderUtils.framesToTicks(totalFrames);
                // Time wraps at the curve's last knot, so the fade repeats once per cycle.
                final float phase = RenderUtils.ticksToFramesF(Engine.time % cycleTicks);
                final int phaseInt = (int) phase;
                int lo = 0;
                int hi = curve.knots.length - 1;
                float alpha;
                if (phaseInt <= curve.firstKnot) {
                    alpha = curve.coefficients[0];
                }
                else if (phaseInt >= curve.lastKnot) {
                    alpha = curve.coefficients[hi];
                }
                else {
                    int mid;
                    // The search starts from the segment found on the last paint, which usually
                    // still brackets phaseInt as time moves forward; otherwise it halves lo..hi
                    // until knots[mid] <= phaseInt < knots[mid + 1].
                    for (mid = curve.midIndex; phaseInt < curve.knots[mid] || phaseInt >=
                            curve.knots[mid + 1]; mid = (lo + hi) / 2) {
                        if (phaseInt < curve.knots[mid]) {
                            hi = mid;
                        }
                        else {
                            lo = mid;
                        }
                    }
                    curve.midIndex = mid;
                    final float segStart = curve.knots[mid];
                    final float segEnd = curve.knots[mid + 1];
                    final float segVal0 = curve.coefficients[mid];
                    final float segVal1 = curve.coefficients[mid + 1];
                    // Linear interpolation within the segment: knots 10 and 20 with values 1 and 0
                    // give, at phase 15, 1 + (0 - 1) * 0.5 = 0.5.
                    alpha = segVal0 + (segVal1 - segVal0) * ((phase - segStart) / (segEnd -
                            segStart));
                }
                // An alpha of 0.5 gives 127, so the tint becomes 0x7fffffff.
                final int alphaInt = (int) (alpha * 255.0f);
                // white with the curve's alpha
                tintRgb = alphaInt << 24 | 0xffffff;
            }
            label.handle = Drawable.convertColor(tintRgb, 0);
        }
        super.paint();
    }
}
