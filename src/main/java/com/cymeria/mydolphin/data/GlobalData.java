/*
 * A lazily created singleton that hands out one Handler bound to the main looper, for posting work
 * to the UI thread. It also passes on the context from DolphinApp.
 */
package com.cymeria.mydolphin.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cymeria.mydolphin.activities.DolphinApp;

/**
 * Process-wide handler on the main thread, and the application context.
 */
public class GlobalData {

    private static GlobalData mInstance;
    /**
     * Built on the main looper explicitly, so it targets the UI thread even when the singleton is
     * first created on another thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static GlobalData getInstance() {
        if (mInstance == null) {
            mInstance = new GlobalData();
        }
        return mInstance;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public Context getContext() {
        return DolphinApp.getContext();
    }
}
