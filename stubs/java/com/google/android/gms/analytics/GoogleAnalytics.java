// Stand-in for Google Analytics (com.google.android.gms.analytics), a library the registry does not
// serve. It holds only the members TrackerManager calls: getInstance and newTracker.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    /**
     * The context is never used here; the library's getInstance reads the application from it.
     */
    public static GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
