/*
 * Shows a full-screen backdrop sprite with a dark bar along the bottom that holds one wrapped text
 * line at a time. readDatum supplies the sprite id and the localized lines. start then loads the
 * sprite, scales the backdrop and shows the first line. Taps and the confirm key step through the
 * lines. Input in the first 7920 time units after start is ignored. Running out of lines, BACK or
 * the menu key calls onBack, which dispatches action 0 and leaves. The text label is static and
 * created only once, so every dialog shares it.
 */
package app.levels;

import game.RenderUtils;
import geom.AffineTransform;
import app.ui.Fonts;
import app.text.TextLabel;
import mojo.Activity;
import mojo.Assets;
import mojo.Base;
import mojo.DataReader;
import mojo.Engine;
import mojo.Canvas;
import mojo.TextureRegion;

public final class DialogScreen extends Activity {
    public static final AffineTransform viewTransform = new AffineTransform();
    public static TextLabel font;

    public int spriteId;
    public String[] lines;
    public int lineIndex;
    public int startTime;

    public TextureRegion sprite;

    @Override public final void dispose() {
        sprite.dispose();
        sprite = null;
    }

    @Override public final void start() {
        startTime = Engine.time;
        sprite = Assets.load(spriteId);
        fitBackdrop();
        if (font == null) {
            font = Fonts.base.createState();
        }
        lineIndex = -1;
        advanceLine();
    }

    @Override public final void stop() {
        dispose();
    }

    public final boolean advanceLine() {
        lineIndex += 1;
        if (lineIndex >= lines.length) {
            return false;
        }
        // Wraps at 90% of the screen width, never above 960.
        var textWidth = Math.min(Engine.width * 90 / 100, 960);
        var wrapped = font.sourceFont.wrapText(textWidth, lines[lineIndex]);
        font.setText(16, wrapped);
        return true;
    }

    public final void fitBackdrop() {
        if (sprite == null) {
            return;
        }
        var screenWidth = (float)Engine.width;
        var screenHeight = (float)Engine.height;
        var spriteWidth = (float)sprite.width;
        var spriteHeight = (float)sprite.height;
        // Scales so the sprite covers the screen. The larger ratio fills both axes and the other
        // axis overflows. For example, a 1280x720 screen and a 1024x1024 sprite give max(1.25,
        // 0.703) = 1.25.
        var scale = Math.max(screenWidth / spriteWidth, screenHeight / spriteHeight);
        viewTransform.setScale(scale, scale);
        // Centres the scaled sprite, so any overflow becomes a negative offset. In the example
        // above, (720 - 1280) / 2 = -280 vertically.
        viewTransform.m02 = (screenWidth  - spriteWidth  * scale) / 2.0f;
        viewTransform.m12 = (screenHeight - spriteHeight * scale) / 2.0f;
    }

    @Override public final void onResize() {
        fitBackdrop();
    }

    @Override public final void onBack() {
        dispatchEvent(/* action */ 0, /* value */ null);
        super.onBack();
    }

    @Override public final void keyReleased(int action, int keyCode) {
        if (Engine.time - startTime < 7920) {
            return;
        }
        if (keyCode == 13) {
            if (!advanceLine()) {
                onBack();
            }
        }
        // BACK (1) goes back as the menu key (2) does.
        if (keyCode == 1) {
            onBack();
        }
        if (keyCode == 2) {
            onBack();
        }
    }

    @Override public final void pointerReleased(int x, int y) {
        if (Engine.time - startTime < 7920) {
            return;
        }
        if (!advanceLine()) {
            onBack();
        }
    }

    @Override public final void render() {
        RenderUtils.drawWithAlpha(sprite, viewTransform);

        // The bar is the label height plus 20 of padding above and below, and it sits on the
        // bottom edge. The text is anchored 20 below the bar's top.
        var barHeight = font.getHeight() + 40;
        var barY = Engine.height - barHeight;
        Canvas.fillRect(0xAA000000, 0, barY, Engine.width, barHeight);
        font.drawAligned(Engine.width / 2, barY + 20, 16);
    }

    /**
     * Reads the sprite id and then the lines, each passed through Base.NLS. start depends on both,
     * so this has to run before start.
     */
    @Override public final void readDatum(DataReader reader) {
        this.spriteId = reader.readShort();
        this.lines = Base.NLS(reader.readStringArray());
    }
}
