/*
 * Plays a frame range from a Figure sequence, tracking progress in ticks. The current frame is
 * drawn at the object's transform or at a given point. playSequence and playSequenceFor select a
 * cached Figure and set the range. advance and advanceBy move progress and recompute currentFrame.
 * The draw methods sample the figure at currentFrame converted back to frames. isPlaying stays
 * true until progress passes endFrame, and duration 0 sets endFrame to Integer.MAX_VALUE, so the
 * range loops.
 */
package app.levels;

import app.render.Figure;
import game.RenderUtils;
import game.ui.CollisionSpace;
import mojo.Drawable;

public final class SpriteAnimator extends SceneObject {
    public int startFrame;
    public int endFrame;
    public int currentFrame;
    public int jitter;
    public int progress;
    public int frameCount = 1;
    public short sequenceId = -1;
    public Figure sequence;

    @Override public final void update() {
        int color = Drawable.convertColor(id, layer);
        var figureRect = RenderUtils.ticksToFramesF(currentFrame);
        sequence.sampleTransform(figureRect, getTransform(), color);
    }

    public final void advance() {
        advanceBy(CollisionSpace.phase);
    }

    public final boolean advanceBy(int ticks) {
        // Only the frame lookup is clamped to endFrame; the stored progress keeps growing, so the
        // result turns false once it passes endFrame. The frame cycles through frameCount ticks
        // from startFrame and is XORed with jitter, which setRange resets to 0.
        var clamped = Math.min(progress += ticks, endFrame);
        currentFrame = startFrame + ((clamped % frameCount) ^ jitter);
        return progress <= endFrame;
    }

    public final Figure selectSequence(int index) {
        // When the id matches, the cached Figure is returned, so repeated calls skip the
        // Figure.figures lookup.
        if (sequenceId == index && sequence != null) {
            return sequence;
        }
        // Cache the id
        sequenceId = (short)index;
        // Fetch the Figure
        sequence = Figure.figures[index];
        return sequence;
    }

    public final void drawAt(float x, float y) {
        int color = Drawable.convertColor(id, layer);
        var paint = RenderUtils.defaultPaint;
        paint.m02 = x;
        paint.m12 = y;
        var figureRect = RenderUtils.ticksToFramesF(currentFrame);
        sequence.sampleTransform(figureRect, paint, color);
    }

    /**
     * Unlike drawAt, this ignores id and layer and passes color -1.
     */
    public final void drawFixed(float x, float y, int unused) {
        var figureRect = RenderUtils.ticksToFramesF(currentFrame);
        var paint = RenderUtils.defaultPaint;
        paint.m02 = x;
        paint.m12 = y;
        sequence.sampleTransform(figureRect, paint, -1);
    }

    public final boolean isPlaying() {
        return progress <= endFrame;
    }

    public final boolean isSequence(int sequence) {
        return sequenceId == sequence;
    }

    public final void playSequence(int sequence) {
        var figure = selectSequence(sequence);
        // The figure's actorId and actionId bound the range. playSequence uses partIndex as the
        // duration, while playSequenceFor takes the caller's value.
        setRange(figure.actorId, figure.actionId, figure.partIndex);
    }

    public final void playSequenceFor(int sequence, int duration) {
        var figure = selectSequence(sequence);
        setRange(figure.actorId, figure.actionId, duration);
    }

    public final void setRange(int firstFrame, int lastFrame, int duration) {
        var length = (lastFrame - firstFrame) + 1;
        var maxDuration = Integer.MAX_VALUE;
        // duration counts passes through the range. endFrame is the tick just before duration *
        // length frames, so duration 2 on a 3-frame range ends after 6 frames. A duration of 0 or
        // less never ends.
        if (duration > 0) {
            maxDuration = RenderUtils.framesToTicks(duration * length) - 1;
        }
        startFrame = RenderUtils.framesToTicks(firstFrame);
        endFrame = maxDuration;
        frameCount = RenderUtils.framesToTicks(length);
        jitter = 0;
        progress = 0;
        currentFrame = startFrame;
    }

    public final void clear() {
        currentFrame = endFrame = progress = 0;
        // Progress 1 is past endFrame 0, so advanceBy and isPlaying return false.
        progress = 1;
    }

    public final void captureBounds() {
        var paint = getTransform();
        // Without a sequence, the bounds collapse to the transform's translation point.
        if (sequence == null) {
            left = right = paint.m02;
            top = bottom = paint.m12;
            return;
        }
        var figureRect = RenderUtils.ticksToFramesF(currentFrame);
        sequence.transformBounds(figureRect, paint);
        var bounds = Figure.worldBox;
        left = bounds.left;
        top = bounds.top;
        right = bounds.right;
        bottom = bounds.bottom;
    }
}
