package net.hexage.redcon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import androidx.fragment.app.u_2;
import app.runtime.RuntimeBase;
import app.screen.SplashScreen;
import game.GameApp;
import mojo.Application;
import mojo.Engine;
import mojo.Graphics;
import mojo.Platform;
import mojo.SoundInstance;
import mojo.audio.SoundSystem;
import mojo.iap.PurchaseService;
import services.GameServices;

/**
 * The program's start: the activity that hosts the engine. It sets up the platform, then shows a
 * GL surface whose renderer runs the engine's frames, and hands touches and keys to the engine.
 */
public class MainActivity extends Activity implements GLSurfaceView.Renderer {
    public static boolean extendedTrial;
    public static boolean dialogShown;
    public GLSurfaceView view;
    /** The tracks that were playing when the activity paused, which its resume plays on. */
    final ArrayList<SoundInstance> pausedTracks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Platform.activity = this;
        Platform.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Platform.deviceId = id == null ? "" : id;
        // The salt is made once per install and kept with the preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (!prefs.contains("salt")) prefs.edit().putLong("salt", new Random().nextLong()).commit();
        Platform.deviceSalt = prefs.getLong("salt", 0);
        PackageManager pm = getPackageManager();
        readDevices(getResources().getConfiguration());
        Platform.gameServices = new GameServices();
        Platform.purchaseService = new PurchaseService();
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (!locale.getScript().isEmpty()) language += "_" + locale.getScript();
        RuntimeBase.cachedString = RuntimeBase.normalizeLocale(language, locale.getCountry());
        RuntimeBase.bitWords = new int[1024];
        // The holder of the main-thread Handler that the review flow posts to.
        u_2 handlerHolder = new u_2(0, false);
        handlerHolder.d = new Handler(Looper.getMainLooper());
        RuntimeBase.handlerOwner = handlerHolder;
        try {
            RuntimeBase.loadInstallInfo(this, pm, pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES));
        } catch (PackageManager.NameNotFoundException e) {
            Platform.logException(e);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Engine.density = metrics.densityDpi;
        GameApp app = new GameApp();
        // The display's size until the GL surface reports its own.
        Engine.resize(metrics.widthPixels, metrics.heightPixels);
        // The game starts on the splash screen, which runs the loader.
        app.setScreen(new SplashScreen());
        view = new GLSurfaceView(this);
        view.setEGLContextClientVersion(2);
        view.setRenderer(this);
        setContentView(view);
    }

    /** Platform features and input devices from the device and its configuration. */
    void readDevices(Configuration config) {
        // 14: web links open (the About screen's link rows take taps)
        int features = 1 << 12 | 1 << 13 | 1 << 14;
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) features |= 1 << 3 | 1 << 5;
        if (config.keyboard == Configuration.KEYBOARD_QWERTY) features |= 1 << 4;
        for (int device : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(device);
            if (d != null && d.supportsSource(InputDevice.SOURCE_MOUSE)) features |= 1 << 2;
        }
        Platform.features = features;
        Platform.inputDevices = (config.navigation == Configuration.NAVIGATION_DPAD ? 1 << 3 : 0)
                | (config.keyboard == Configuration.KEYBOARD_QWERTY ? 1 << 4 : 0);
    }

    /** A keyboard or mouse came or went: the application reconfigures on the next frame. */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        readDevices(config);
        Engine.invokeLater(new Runnable() {
            public void run() {
                Application.instance.configurationChanged();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        view.onPause();
        for (SoundInstance track : SoundSystem.tracks) {
            if (track.player.isPlaying()) {
                track.stop();
                pausedTracks.add(track);
            }
        }
        // The GL thread has paused: changed options and progress are saved before the process may
        // end (also on EXIT, which finishes the activity).
        Application.instance.saveChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (SoundInstance track : pausedTracks) track.play();
        pausedTracks.clear();
        view.onResume();
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        Graphics.init(Engine.width, Engine.height);
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        if (extensions != null && extensions.contains("texture_npot")) RuntimeBase.capabilities |= 2;
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Engine.resize(width, height);
    }

    public void onDrawFrame(GL10 gl) {
        Engine.step(System.nanoTime());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int kind = action == MotionEvent.ACTION_DOWN ? 0 : action == MotionEvent.ACTION_MOVE ? 1
                : action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? 2 : -1;
        if (kind < 0) return false;
        Engine.postPointer(kind, (int) event.getX(), (int) event.getY());
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_HOVER_MOVE) {
            Engine.postPointer(3, (int) event.getX(), (int) event.getY());
        } else if (action == MotionEvent.ACTION_SCROLL) {
            Engine.postPointer(4, (int) -event.getAxisValue(MotionEvent.AXIS_VSCROLL), 0);
        } else {
            return super.onGenericMotionEvent(event);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int key = engineKey(keyCode);
        if (key == 0) return super.onKeyDown(keyCode, event);
        Engine.postKey(true, key);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int key = engineKey(keyCode);
        if (key == 0) return super.onKeyUp(keyCode, event);
        Engine.postKey(false, key);
        return true;
    }

    /** The engine's device code of an Android key (see Engine.postKey), or 0 for none. */
    static int engineKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_ESCAPE: return 1;
            case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_DPAD_CENTER: return 13;
            case KeyEvent.KEYCODE_MENU: return 96;
            case KeyEvent.KEYCODE_DPAD_UP: return 97;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 98;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 99;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 100;
            case KeyEvent.KEYCODE_FORWARD_DEL: return 108;
            case KeyEvent.KEYCODE_DEL: return 109;
        }
        return 0;
    }
}
