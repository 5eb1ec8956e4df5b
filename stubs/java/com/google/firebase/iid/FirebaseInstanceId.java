// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (an ID service), which no
// registry serves. It talks to no server: the registration token is generated locally, once per
// process, and gcm.RegistrationIntentService posts it as the device's regId.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
