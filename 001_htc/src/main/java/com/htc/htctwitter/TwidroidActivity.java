package com.htc.htctwitter;

import android.app.Activity;

/**
 * The base of the app's screens. Only the members the compiled classes use are here yet; the
 * sign-in and main-screen issues add the rest.
 */
public class TwidroidActivity extends Activity {
    /** Debug builds replace the location with a fixed point. */
    public static boolean DEBUG_ENABLE = false;
}
