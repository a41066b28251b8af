package com.prilalia.app.util;

import android.util.Log;

/**
 * The project's log helper: every line goes to Logcat at debug level.
 */
public class ILog {

    /**
     * Every line goes out at debug level, so a Logcat filter set above debug hides all of them.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

}
