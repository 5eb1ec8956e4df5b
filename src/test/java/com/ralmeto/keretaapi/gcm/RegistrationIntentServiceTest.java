/*
 * Follows the push token from the launcher to the server: launching TiketTabActivity queues
 * RegistrationIntentService. Running that service sets sentTokenToServer and stores the token as
 * GCMKey in the default preferences. A second launch then queues nothing, and a token refresh
 * queues the registration again.
 */
package com.ralmeto.keretaapi.gcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralmeto.keretaapi.AppHost;
import com.ralmeto.keretaapi.TiketTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
    }

    @Test
    public void launcherRegistersThePushTokenOnceAndAgainOnATokenRefresh() throws Exception {
        TiketTabActivity activity = Robolectric.buildActivity(TiketTabActivity.class).setup().get();
        Intent registration = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());

        // Runs the queued registration intent by hand, since Robolectric does not start services
        // on its own.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The flag is set only when the registration has finished, so the test polls for it.
        AppHost.waitUntil(() -> prefs.getBoolean("sentTokenToServer", false));
        // FirebaseInstanceId here makes one token per process, so this read matches what the
        // service stored.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString("GCMKey", ""));

        // once sent, the main screen does not register again
        Robolectric.buildActivity(TiketTabActivity.class).setup();
        // The intent queued by the first launch was already taken off above, so null means the
        // second launch queued nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // a new token is registered again
        Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
