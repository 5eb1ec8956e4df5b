/*
 * Hands push messages straight to MyFcmListenerService and reads back, through Robolectric's
 * shadow NotificationManager, what was posted. Each collapse key posts under its own notification
 * id: send_message under 997, send_intent_app under 998, send_applink under 996 and send_appupdate
 * under 1. The checks cover which text is shown and what the notification's tap opens. A test
 * server is started before each test because a message with image_url has its picture fetched over
 * HTTP.
 */
package com.ralmeto.keretaapi.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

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

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    /**
     * Serves the image that the picture test points image_url at.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** hands the service a message as the system would: its collapse key and data */
    private static void push(String collapseKey, String... keysAndValues) {
        Map<String, String> data = new HashMap<String, String>();
        // The arguments are read in pairs, key then value, so their count must be even.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A fresh service instance receives each message. Nothing goes through a real push
        // channel.
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage("sender", data, collapseKey));
    }

    /** the notification's target; it shows on SDK 26 and later only with a channel or a target below 26 */
    private Intent opens(Notification notification) {
        // Fails if the notification could not show on a device: it needs a channel id, or an app
        // target below SDK 26.
        assertTrue(notification.getChannelId() != null
                || RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < 26);
        // The intent wrapped in the notification's PendingIntent, read through its shadow.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushedMessageOpensTheMainScreenWithItsText() {
        push("send_message", "message", "Promo mudik", "enmessage", "Homecoming promo", "title", "Promo");

        Intent opened = opens(shadowOf(notifications()).getNotification(997));
        // A plain message's tap opens the main screen, carrying the text and the title as extras.
        assertEquals(TiketTabActivity.class.getName(), opened.getComponent().getClassName());
        // Robolectric runs in an English locale, which gets the English text
        assertEquals("Homecoming promo", opened.getStringExtra("message"));
        assertEquals("Promo", opened.getStringExtra("title"));
    }

    @Test
    public void pushedMessageWithAnImageShowsThePicture() throws Exception {
        String image = server.baseUrl() + "/images/train.png";
        push("send_message", "message", "Kereta baru", "enmessage", "New train", "image_url", image);

        // The picture is fetched before the notification is posted, so the test waits for id 997
        // to appear.
        AppHost.waitUntil(() -> shadowOf(notifications()).getNotification(997) != null);
        Notification notification = shadowOf(notifications()).getNotification(997);
        // With an image the notification carries the picture, and the English text becomes its
        // summary line.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("New train", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals(image, opens(notification).getStringExtra("image_url"));
    }

    @Test
    public void intentAppMessageOpensThePushedUrl() {
        push("send_intent_app", "app_name", "Hotel", "url", "https://hotel.example/app",
                "other_app", "Pesan hotel", "en_other_app", "Book a hotel");

        Notification notification = shadowOf(notifications()).getNotification(998);
        // The English en_other_app text is shown, not other_app.
        assertEquals("Book a hotel", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opened = opens(notification);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://hotel.example/app", opened.getDataString());
    }

    @Test
    public void appLinkMessageOpensTheLinkWithAScheme() {
        push("send_applink", "message", "Jadwal baru", "enmessage", "New timetable", "linkurl", "Travel.example/Jadwal");

        Notification notification = shadowOf(notifications()).getNotification(996);
        // The shown text is the link in lowercase, a blank line, then the English message.
        assertEquals("travel.example/jadwal\n\nNew timetable",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("http://Travel.example/Jadwal", opens(notification).getDataString());

        push("send_applink", "message", "Jadwal baru", "enmessage", "New timetable", "linkurl", "https://travel.example/Jadwal?kode=AbC");
        // A link that already has https is opened as given, query case included. It reuses id 996,
        // so it replaces the notification above.
        assertEquals("https://travel.example/Jadwal?kode=AbC", opens(shadowOf(notifications()).getNotification(996)).getDataString());
    }

    @Test
    public void appUpdateOpensTheStoreOnlyForANewerVersion() {
        // the installed versionCode is 1
        push("send_appupdate", "versioncode", "1", "versionname", "1.0");
        // A versioncode equal to the installed one posts nothing under id 1.
        assertNull(shadowOf(notifications()).getNotification(1));

        push("send_appupdate", "versioncode", "2", "versionname", "1.1");
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("Version 1.1 is available. Update the app now.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A newer version names its versionname in the text and opens the store page for this
        // package.
        assertEquals("market://details?id=com.ralmeto.keretaapi", opens(notification).getDataString());
    }

    @Test
    public void messageWithoutCollapseKeyOrWithOneTextEmptyOrWithPushOffShowsNothing() {
        // Three pushes that must all post nothing: no collapse key, an empty English text while
        // the locale is English, and push turned off in preferences.
        push(null, "message", "Promo mudik", "enmessage", "Homecoming promo");
        push("send_message", "message", "Promo mudik", "enmessage", "");
        // commit writes the flag at once, so the next push already sees it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ActivePushNotification", false).commit();
        push("send_message", "message", "Promo mudik", "enmessage", "Homecoming promo");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
