/*
 * Stand-in for Google Analytics of Play services (com.google.android.gms:play-services-analytics),
 * an outside analytics service that is not rebuilt here. Only the members the app calls: one
 * instance per process that hands out Trackers; the hits are logged locally and sent nowhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** The configuration resource (tracking id etc.) is not read: nothing is sent anywhere. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
