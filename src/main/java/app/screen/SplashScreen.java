/*
 * Runs a timed splash sequence as a small state machine driven by update(). A centered image fades
 * in, holds and fades out. Then a title image scaled to cover the screen fades in while loading is
 * advanced, and finally the main menu is pushed. startFade arms the fading state with start and
 * end values and the state to enter when the fade finishes. loadImage swaps the single drawn
 * texture and recomputes transform, which render uses each frame and onResize refreshes. startTime
 * is reset at key points so each timed wait counts milliseconds from the latest image.
 */
package app.screen;

import mojo.Engine;
import geom.AffineTransform;
import app.ui2.MainMenu;

import mojo.Activity;
import mojo.Application;
import mojo.Assets;
import mojo.RenderState;
import mojo.Drawable;
import mojo.Graphics;
import mojo.TextureRegion;
import mojo.Platform;

import net.hexage.redcon.MainActivity;

import app.ui.Fonts;
import app.runtime.RuntimeBase;

public final class SplashScreen extends Activity {

    static final int STATE_NONE = 0;
    static final int STATE_FADING = 1;
    static final int STATE_FADE_WAIT = 2;
    static final int STATE_WAIT = 3;
    static final int STATE_IMAGELOOP = 4;
    static final int STATE_COPYYEAR = 5;
    static final int STATE_VERSION = 6;

    /**
     * Read by scale type 2: bit 32 centers the image vertically, otherwise bit 8 aligns it to the
     * bottom, otherwise it stays at the top. The default 48 has bit 32 set.
     */
    public static int alignFlags = 48;

    public int state;

    public int scaleType;
    public int holdTime;
    public TextureRegion image;
    public int frameCount;

    public final AffineTransform transform = new AffineTransform();

    public int fromValue;
    public int toValue;
    public int nextState;
    public int duration;
    /**
     * Accumulates Engine.deltaTime toward duration, and startFade resets it to 0.
     */
    public int progress = 1;

    public int startTime;

    @Override
    public final void start() {
        // startFade below immediately replaces this with STATE_FADING, which goes on to STATE_WAIT
        // when the fade is done.
        state = STATE_FADE_WAIT;
        loadImage(Fonts.splashImage, 0, Fonts.splashBackground);
        startFade(0, 255, STATE_WAIT);
        // Taken after the fade starts, so the 2000 ms check in STATE_WAIT includes the time spent
        // fading in.
        startTime = (int) System.currentTimeMillis();
    }

    @Override
    public final void update() {
        MainActivity activity = Platform.activity;
        int elapsed = (int) System.currentTimeMillis() - startTime;
        switch (state) {
            case STATE_FADING:
                // progress is clamped so it never passes duration. When it gets there, the state
                // switches and update() runs again in the same frame so the next state acts
                // without delay. The alpha below is then still set with the final value.
                progress = Math.min(progress + Engine.deltaTime, duration);
                if (progress >= duration) {
                    state = nextState;
                    update();
                }

                // interpolate alpha
                if (image != null) {
                    image.color = Drawable.replicateAlpha(
                            RuntimeBase.lerpInt(fromValue, toValue, progress, duration));
                }

                break;
            case STATE_FADE_WAIT:
                state = STATE_WAIT;
                break;
            case STATE_WAIT:
                // Equivalent to elapsed < 1000, so loading is advanced only during the first
                // second. elapsed is re-read because that call can take time.
                if (2000 - elapsed > 1000) {
                    Application.instance.advanceLoading();
                    elapsed = (int) System.currentTimeMillis() - startTime;
                }
                // After two seconds the image fades from 255 to 0, and STATE_IMAGELOOP then picks
                // the next image.
                if (elapsed > 2000) {
                    startFade(255, 0, STATE_IMAGELOOP);
                }
                break;
            case STATE_IMAGELOOP:
                frameCount++;
                // frameCount starts at 0 and is incremented first, so on the first pass it is 1
                // and the title-image branch runs.
                if (frameCount < 1) {
                    loadImage(Fonts.splashImage + frameCount, 0, holdTime);
                    startFade(10, 255, STATE_WAIT);
                } else {
                    // Scale type 2 covers the screen, and this fade starts at 10.
                    loadImage(Fonts.titleImage, 2, holdTime);
                    startFade(10, 255, STATE_COPYYEAR);
                }
                // Resetting startTime makes the 3500 ms check in STATE_VERSION count from when the
                // title image was loaded.
                startTime = (int) System.currentTimeMillis();
                break;
            case STATE_COPYYEAR:
                // The screen stays here, calling advanceLoading once per frame, until that call
                // returns true.
                if (Application.instance.advanceLoading()) {
                    state = STATE_VERSION;
                }
                break;
            case STATE_VERSION:
                if (elapsed > 3500) {
                    // Setting STATE_NONE first keeps later update() calls from pushing a second
                    // menu.
                    state = STATE_NONE;
                    Application app = Application.instance;
                    MainMenu menu = new MainMenu();
                    MainMenu.menuInstance = menu;
                    app.pushScreen(menu);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void render() {
        // holdTime, as passed to loadImage, is the value the screen is cleared with before the
        // image is drawn.
        Graphics.clear(holdTime);
        if (image == null)
            return;

        AffineTransform transform = this.transform;
        // A scale other than 1.0 switches the render flag on for this draw. The value returned by
        // the first call is passed back afterwards.
        boolean scaled = transform.m00 != 1.0f;
        boolean flag = RenderState.applyFlag(scaled);
        image.draw(transform);
        RenderState.applyFlag(flag);
    }

    @Override
    public final void onResize() {
        updateTransform();
    }

    @Override
    public final void stop() {
        if (image != null) {
            // image is nulled so that render and updateTransform skip it after the texture is
            // disposed.
            image.dispose();
            image = null;
        }

        MainActivity activity = Platform.activity;
    }

    public final void startFade(int from, int to, int next) {
        state = STATE_FADING;

        fromValue = from;
        toValue = to;
        progress = 0;
        // Every fade uses the same length, in the same units as Engine.deltaTime.
        duration = 3960;
        nextState = next;
    }

    public final void loadImage(int id, int scaleType, int holdTime) {
        if (image != null) {
            image.dispose();
            image = null;
        }

        this.scaleType = scaleType;
        this.holdTime = holdTime;
        image = Assets.load(id);
        updateTransform();
    }

    public final void updateTransform() {
        Drawable image = this.image;
        if (image == null)
            return;
        float x = image.width;
        float y = image.height;

        float boundsWidth = Engine.width;
        float boundsHeight = Engine.height;

        float scaleX = 1.0f;
        float scaleY = 1.0f;
        float translateX = 0.0f;
        float translateY = 0.0f;
        int align;

        switch (scaleType) {
            case 0:
                // unscaled, centered
                translateX = (boundsWidth - x) / 2.0f;
                translateY = (boundsHeight - y) / 2.0f;
                break;
            case 2:
                // scaled to cover the screen, aligned vertically by alignFlags
                scaleX = scaleY = Math.max(boundsWidth / x, boundsHeight / y);
                // Example: an 800x600 image on a 1280x720 screen gets max(1.6, 1.2) = 1.6, so it
                // is drawn 1280x960 with translateX 0. With bit 32 set, translateY is (720 - 960)
                // / 2 = -120, cropping 120 pixels at the top and bottom.
                float scaledHeight = y * scaleY;
                translateX = (boundsWidth - x * scaleX) / 2.0f;
                align = alignFlags;
                if ((align & 32) != 0) {
                    translateY = (boundsHeight - scaledHeight) / 2.0f;
                } else if ((align & 8) != 0) {
                    translateY = boundsHeight - scaledHeight;
                }
                break;
            case 1:
                // stretched to fill the screen
                scaleX = boundsWidth / x;
                scaleY = boundsHeight / y;
                break;
            case 3:
                // a third of the screen width, centered
                scaleX = scaleY = boundsWidth / (x * 3.0f);
                // Example: a 200-wide image on a 1200-wide screen gets scale 1200 / 600 = 2, so it
                // is drawn 400 wide, a third of the screen.
                translateX = (boundsWidth - x * scaleX) / 2.0f;
                translateY = (boundsHeight - y * scaleY) / 2.0f;
        }

        // A scaleType outside 0 to 3 keeps scale 1 and zero offset, drawing the image at the
        // top-left corner.
        this.transform.setScale(scaleX, scaleY);
        this.transform.m02 = translateX;
        this.transform.m12 = translateY;
    }
}
