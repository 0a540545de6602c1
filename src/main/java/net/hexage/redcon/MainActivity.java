package net.hexage.redcon;

import android.app.Activity;
import android.os.Bundle;

import mojo.Platform;

/** The program's start: the activity that hosts the engine. */
public class MainActivity extends Activity {
    public static boolean extendedTrial;
    public static boolean dialogShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Platform.activity = this;
    }
}
