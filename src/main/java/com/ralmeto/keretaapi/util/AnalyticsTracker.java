/*
 * Reports screen views, events and transactions through the tracker that AnalyticsApplication
 * supplies. Each tracking method builds its hit map with hit, from Measurement Protocol parameter
 * keys, and sends it. setParam and trackScreen change the tracker itself, so their values carry
 * over to the hits that follow.
 */
package com.ralmeto.keretaapi.util;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.ralmeto.keretaapi.analytics.AnalyticsApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends screen views, events, custom dimensions and transactions through the application's
 * analytics tracker.
 */
public class AnalyticsTracker {

    private final Tracker tracker;

    public AnalyticsTracker(AnalyticsApplication analyticsApplication, Application application, Context context) {
        tracker = analyticsApplication.getTracker();
    }

    public void trackScreen(String screenName) {
        // Set on the tracker itself, so events sent after this also carry this screen name.
        tracker.setScreenName(screenName);
        tracker.send(hit("&t", "screenview"));
    }

    public void trackEvent(String category, String action, String label) {
        tracker.send(hit("&t", "event", "&ec", category, "&ea", action, "&el", label));
    }

    /** Sets a custom dimension (an AppConfig.AnalyticsParams key) for the hits that follow. */
    public void setParam(String key, String value) {
        tracker.set(key, value);
    }

    public void trackTransaction(String orderId, Double total, Double totalTax, String currency) {
        // String.valueOf on a Double gives decimal text, e.g. 12500.0 becomes "12500.0".
        tracker.send(hit("&t", "transaction", "&ti", orderId, "&tr", String.valueOf(total),
                "&tt", String.valueOf(totalTax), "&cu", currency));
    }

    /**
     * Arguments alternate between key and value, so an even count is required; ("&t", "event")
     * gives the map {&t=event}.
     */
    private static Map<String, String> hit(String... keysAndValues) {
        Map<String, String> hit = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            hit.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return hit;
    }
}
