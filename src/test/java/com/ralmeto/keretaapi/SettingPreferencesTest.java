/*
 * Robolectric tests of the settings screen. Each test builds a fresh SettingPreferences activity,
 * clicks a view on it and checks what the click caused: the intent the shadow application recorded
 * as started, the value written to the default shared preferences, a toast or a dialog. setUp
 * starts the server through AppHost and keeps the application, so click can read the next started
 * activity from its shadow. The language test feeds the restart intent back into a new
 * TiketTabActivity to show that the first tab's title follows the stored language.
 */
package com.ralmeto.keretaapi;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralmeto.keretaapi.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingPreferencesTest {

    /**
     * The Robolectric application. Its shadow records the activities started from the screens, and
     * click reads them from there.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server is started before the application is fetched, so it is up before any activity
        // is built.
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    /** the settings screen as the drawer opens it */
    private static SettingPreferences open() {
        // setup() drives the activity through create, start and resume, so its click listeners are
        // attached before a test clicks anything.
        return Robolectric.buildActivity(SettingPreferences.class).setup().get();
    }

    /** clicks the view and returns the intent that it started */
    private Intent click(SettingPreferences settings, int id) {
        settings.findViewById(id).performClick();
        // getNextStartedActivity hands back the oldest recorded intent and removes it, so each
        // click must be read right after it. A click that starts nothing gives null, which the
        // WhatsApp test relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String tab(TiketTabActivity activity, int index) {
        // getTabAt returns null past the last tab, so an index out of range throws here rather
        // than returning a title.
        return ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).getText().toString();
    }

    @Test
    public void switchingTheLanguageRestartsTheMainScreenInIt() {
        // Picking English writes "en" under the default-preferences key "language" and restarts
        // the main screen with FLAG_ACTIVITY_CLEAR_TOP set.
        Intent restart = click(open(), R.id.radioButtonEnglish);
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app).getString("language", null));
        assertEquals(TiketTabActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Building the main screen from that restart intent shows its first tab in the chosen
        // language: "Search" for English, and below "Cari Tiket" for Indonesian.
        assertEquals("Search", tab(Robolectric.buildActivity(TiketTabActivity.class, restart).setup().get(), 0));

        // A settings screen opened afterwards reads the stored language back, so the English
        // button starts checked.
        SettingPreferences settings = open();
        assertTrue(((CompoundButton) settings.findViewById(R.id.radioButtonEnglish)).isChecked());
        restart = click(settings, R.id.radioButtonIndonesia);
        assertEquals("Cari Tiket", tab(Robolectric.buildActivity(TiketTabActivity.class, restart).setup().get(), 0));
    }

    @Test
    public void hotelOfferShowsUntilTurnedOff() {
        SettingPreferences settings = open();
        CheckBox offer = (CheckBox) settings.findViewById(R.id.skip);
        // checked as long as nothing is stored, when the payment screens show the offer
        assertTrue(offer.isChecked());
        // Unchecking writes directHotelNotShowing as true. After that, showDirectHotelDialog shows
        // no dialog, and a newly opened settings screen starts with the box unchecked.
        offer.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("directHotelNotShowing", false));
        AppUtils.showDirectHotelDialog(settings);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(((CheckBox) open().findViewById(R.id.skip)).isChecked());
    }

    @Test
    public void customerServiceAndSocialPagesOpenByCallMailAndWeb() {
        SettingPreferences settings = open();
        // Customer service dials through an ACTION_VIEW intent on a tel: URI.
        Intent call = click(settings, R.id.textViewCS);
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+620000000000", call.getDataString());

        // Mail goes through a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent mail = click(settings, R.id.email).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"cs@travel.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // without their apps installed, the pages open on the web
        assertEquals("https://www.facebook.com/ExampleTravel", click(settings, R.id.imageViewFB).getDataString());
        // Twitter's expected URI keeps its app scheme here even though no app is installed.
        assertEquals("twitter://user?screen_name=ExampleTravel", click(settings, R.id.imageViewTwitter).getDataString());
        assertEquals("https://www.instagram.com/exampletravel/", click(settings, R.id.imageViewInstagram).getDataString());
        assertEquals("http://line.me/ti/p/@exampletravel", click(settings, R.id.imageViewLine).getDataString());
    }

    @Test
    public void whatsAppAndSocialAppsOpenWhenInstalledElseANotice() {
        SettingPreferences settings = open();
        // With no WhatsApp package installed, nothing is started and click returns null; a toast
        // with dialog_wa_notinstalled is shown instead.
        assertNull(click(settings, R.id.textViewWA));
        assertEquals(settings.getString(R.string.dialog_wa_notinstalled), ShadowToast.getTextOfLatestToast());

        // Registering these packages with the shadow package manager makes the screen treat them
        // as installed, which switches WhatsApp, Facebook and Instagram over to their apps.
        for (String app : new String[] {"com.whatsapp", "com.facebook.katana", "com.instagram.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(settings.getPackageManager()).installPackage(info);
        }
        // WhatsApp opens its Conversation component directly and passes the number as the "jid"
        // extra.
        Intent chat = click(settings, R.id.textViewWA);
        assertEquals("com.whatsapp.Conversation", chat.getComponent().getClassName());
        assertEquals("620000000000@s.whatsapp.net", chat.getStringExtra("jid"));
        assertEquals("fb://page/100000000000000", click(settings, R.id.imageViewFB).getDataString());
        assertEquals("http://instagram.com/_u/exampletravel", click(settings, R.id.imageViewInstagram).getDataString());
    }

    @Test
    public void logoRatesTheAppAndTheVersionShows() {
        SettingPreferences settings = open();
        // The logo opens the store listing through a market: URI built from the package name.
        assertEquals("market://details?id=com.ralmeto.keretaapi", click(settings, R.id.imageviewIndonesiaFlight).getDataString());
        // The version line joins app_name, " v " and the version name 1.0.
        assertEquals(settings.getString(R.string.app_name) + " v 1.0",
                ((TextView) settings.findViewById(R.id.tvversion)).getText().toString());
    }
}
