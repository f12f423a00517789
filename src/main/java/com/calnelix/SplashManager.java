/*
 * Keeps one lazily created instance that starts the TechSplash activity in a new task and holds
 * the listener passed with the most recent launch, which getListener hands back later.
 */
package com.calnelix;

import android.content.Context;
import android.content.Intent;

import com.calnelix.activities.TechSplash;

public class SplashManager {

    private static SplashManager mInstance;

    private SplashManager() {

    }

    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static SplashManager getInstance() {
        if (mInstance == null) {
            mInstance = new SplashManager();
        }
        return mInstance;
    }

    private OnSplashScreenClosedListener mListener;

    public void launchSplashScreen(Context context, OnSplashScreenClosedListener
            listener) {
        // Each launch replaces the stored listener, so only the last caller's listener is kept.
        mListener = listener;

        Intent intent = new Intent(context, TechSplash.class);
        // NEW_TASK is needed because the given context may not be an Activity, and starting an
        // activity from a non-Activity context requires it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    public interface OnSplashScreenClosedListener {
        void onSplashScreenClosed(boolean skippedAlready);
    }

    public OnSplashScreenClosedListener getListener() {
        return mListener;
    }
}
