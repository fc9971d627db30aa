package com.calrerio.smart_analysis.utils;

import android.util.Log;

/**
 * The app's logger. Every call goes straight to android.util.Log with the same tag and message,
 * so the lines show up in logcat like any other log line.
 */
public final class SmartLog {

    private SmartLog() {
    }

    /**
     * Debug message.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * Error message.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Info message.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
