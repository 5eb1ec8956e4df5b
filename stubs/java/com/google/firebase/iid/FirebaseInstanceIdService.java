// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService, which no registry
// serves. A plain service whose onTokenRefresh gcm.MyInstanceIDListenerService overrides; the
// locally generated token of the FirebaseInstanceId stand-in never changes, so nothing calls it here.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
