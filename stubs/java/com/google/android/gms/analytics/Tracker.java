/*
 * Stand-in for the Tracker of Google Analytics (Play services), see GoogleAnalytics. It keeps the
 * values set on it, merges them into every hit and writes the hit to the log (tag "GAv4").
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> params = new HashMap<String, String>();

    Tracker() {
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(params);
        sent.putAll(hit);
        Log.i("GAv4", "hit " + sent);
    }
}
