package com.ralmeto.keretaapi.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.ralmeto.keretaapi.AppHost;
import com.ralmeto.keretaapi.TiketTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushedMessageOpensTheMainScreenWithItsText() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("message", "Promo mudik");
        data.put("enmessage", "Homecoming promo");
        data.put("title", "Promo");
        Robolectric.setupService(MyFcmListenerService.class)
                .onMessageReceived(new RemoteMessage("sender", data, "send_message"));

        Notification notification = shadowOf(notifications()).getNotification(997);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TiketTabActivity.class.getName(), opened.getComponent().getClassName());
        // Robolectric runs in an English locale, which gets the English text
        assertEquals("Homecoming promo", opened.getStringExtra("message"));
        assertEquals("Promo", opened.getStringExtra("title"));
    }

    @Test
    public void messageWithoutCollapseKeyOrWithOneTextEmptyShowsNothing() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("message", "Promo mudik");
        data.put("enmessage", "");
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onMessageReceived(new RemoteMessage("sender", data, null));
        service.onMessageReceived(new RemoteMessage("sender", data, "send_message"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
