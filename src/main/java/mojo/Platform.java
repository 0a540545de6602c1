package mojo;

import net.hexage.redcon.MainActivity;

/** The engine's link to the host platform: the running activity. */
public class Platform {
    public static MainActivity activity;
}
