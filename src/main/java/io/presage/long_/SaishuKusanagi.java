/*
 * Static log helpers, each passing its tag and message straight to the matching android.util.Log
 * level (d, i, w or e); only the three-argument error also forwards a throwable.
 */
package io.presage.long_;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log.
 */
public class SaishuKusanagi {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Passes the throwable on so Log.e records its stack trace with the message.
     */
    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
