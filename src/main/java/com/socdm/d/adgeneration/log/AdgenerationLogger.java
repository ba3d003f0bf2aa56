/*
 * Writes debug messages, and error messages with their throwable, to the Android log under one
 * shared tag.
 */
package com.socdm.d.adgeneration.log;

import android.util.Log;

public class AdgenerationLogger {
    private static final String TAG = "ADG";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
