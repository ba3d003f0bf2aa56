package com.elvovia.ad.internal;

import android.util.Log;

/**
 * Reports events that the SDK's operators should see, such as repeated download failures; they go
 * to the log.
 */
public final class EventReporter {
    private static final String TAG = "EventReporter";

    public void report(String message) {
        // Logged at error level under the tag EventReporter; nothing else receives it.
        Log.e(TAG, message);
    }
}
