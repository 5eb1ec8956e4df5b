// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService, which no registry
// serves. A plain service: there is no push channel here, so a message reaches the subclass
// (gcm.MyFcmListenerService) when the host hands a RemoteMessage to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
