/*
 * Writes debug messages to logcat under one fixed tag.
 */
package com.cyvazo.sdk.smartlook.util;

import android.util.Log;

public final class Logger {
    private static final String TAG = "CyvazoSDK";

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
