/*
 * Sends every message to the Android log under one fixed tag; debug and info put the caller's tag
 * in front of the message.
 */
package com.tormevex.ad.util;

import android.util.Log;

public class AdLogger {
    private static final String TAG = "Tormevex";

    public static void debug(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void info(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
