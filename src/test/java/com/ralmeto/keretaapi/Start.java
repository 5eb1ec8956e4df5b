/*
 * Runs the launcher screen end to end and prints its state instead of asserting it. It starts the
 * server, builds TiketTabActivity, then polls with AppHost.waitUntil until the database holds more
 * than four stations and the private preferences hold both a banner response and an article
 * timestamp. Only then does it read the toolbar, tabs, trip type, stations, dates, spinners,
 * station count and banner count, so the printout reflects the loaded screen. The server is
 * stopped after the last line is printed.
 */
package com.ralmeto.keretaapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.ralmeto.keretaapi.database.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The start (see README): starts the booking-server stand-in, points the app at it, launches the
 * launcher screen under Robolectric, lets its start-up requests finish and prints what the screen shows.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = AppHost.startServer();
        System.out.println("Booking server stand-in at " + server.baseUrl());
        // setup() sets off the start-up requests; their results arrive asynchronously, which is
        // why the wait follows.
        final TiketTabActivity activity = Robolectric.buildActivity(TiketTabActivity.class).setup().get();
        final SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_key),
                Context.MODE_PRIVATE);
        final AppDatabase db = new AppDatabase(activity);
        // The condition reads the same preferences file, named by R.string.pref_key, that the
        // activity writes. Requiring all three signs keeps the printout from catching a
        // half-loaded screen.
        AppHost.waitUntil(() -> db.countStations() > 4 && !prefs.getString("banner_response", "").isEmpty()
                && !prefs.getString("articleTimestamp", "").isEmpty());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The ternary leaves the separator off the first title, so three tabs print as "T0 |
            // T1 | T2".
            titles.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
        }
        System.out.println("Tabs: " + titles);
        RadioGroup tripType = (RadioGroup) activity.findViewById(R.id.radioButtonGroup);
        // The group's checked id selects which radio button's label is printed.
        System.out.println("Trip: " + ((RadioButton) activity.findViewById(tripType.getCheckedRadioButtonId())).getText());
        System.out.println("From: " + text(activity, R.id.editTextDari));
        System.out.println("To: " + text(activity, R.id.editTextKe));
        System.out.println("Departure date: " + text(activity, R.id.editTextPergi));
        // The return date is printed only for a round trip, since only then is that field in use.
        if (tripType.getCheckedRadioButtonId() == R.id.radioButtonPulangPergi) {
            System.out.println("Return date: " + text(activity, R.id.editTextPulang));
        }
        System.out.println("Adults: " + ((Spinner) activity.findViewById(R.id.spinnerDewasa)).getSelectedItem()
                + ", infants: " + ((Spinner) activity.findViewById(R.id.spinnerBayi)).getSelectedItem()
                + ", class: " + ((Spinner) activity.findViewById(R.id.spinnerKelas)).getSelectedItem());
        System.out.println("Stations known: " + db.countStations());
        ViewPager banners = (ViewPager) activity.findViewById(R.id.pagerBanner);
        // A banner pager with no adapter yet counts as zero banners.
        System.out.println("Banners: " + (banners.getAdapter() == null ? 0 : banners.getAdapter().getCount()));
        server.stop();
    }

    /**
     * Returns the current text of the EditText with the given id; an id that is not an EditText
     * throws.
     */
    private static String text(TiketTabActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
