/*
 * Keeps one analytics Tracker per application process, built from R.xml.global_tracker on the
 * first getTracker call.
 */
package com.ralmeto.keretaapi.analytics;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ralmeto.keretaapi.R;

/**
 * {@link Application} subclass that creates the shared analytics {@link Tracker} on first use.
 */
public class AnalyticsApplication extends Application {

    private Tracker tracker;

    /**
     * Synchronized so that two first calls from different threads cannot each build a tracker;
     * later calls return the same instance.
     */
    public synchronized Tracker getTracker() {

        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }

        return tracker;
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

    }
}
