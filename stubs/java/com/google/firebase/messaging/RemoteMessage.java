// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage, which no registry serves.
// It carries one push message: its sender, its data map and its collapse key, the parts that
// gcm.MyFcmListenerService reads.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final String collapseKey;

    public RemoteMessage(String from, Map<String, String> data, String collapseKey) {
        this.from = from;
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(data));
        this.collapseKey = collapseKey;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getCollapseKey() {
        return collapseKey;
    }
}
