package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the outside analytics SDK, which no registry serves: it logs each call and sends
 * nothing anywhere.
 */
public final class i {
    private static final String TAG = "Analytics";

    /** Starts a session. */
    public static void a(Context context, String apiKey, String secret) {
        Log.d(TAG, "session started for " + context.getPackageName());
    }

    /** Records an event. */
    public static void a(String event) {
        Log.d(TAG, "event: " + event);
    }
}
