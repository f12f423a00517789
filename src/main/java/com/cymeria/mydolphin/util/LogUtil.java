/*
 * Wraps android.util.Log so every app message shares one tag.
 */
package com.cymeria.mydolphin.util;

import android.util.Log;

/**
 * Log lines under one tag.
 */
public class LogUtil {

    private static final String TAG = "MyDolphin";

    public static void d(String msg) {
        // The concatenation turns a null message into the text "null".
        Log.d(TAG, "" + msg);
    }

    public static void e(String msg) {
        Log.e(TAG, "" + msg);
    }

    public static void i(String msg) {
        Log.i(TAG, "" + msg);
    }

    public static void w(String msg) {
        Log.w(TAG, "" + msg);
    }
}
