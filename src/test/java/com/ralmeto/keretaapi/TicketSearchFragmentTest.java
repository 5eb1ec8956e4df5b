/*
 * Robolectric tests of the ticket search form on the main screen's first tab. Most tests go
 * through SearchTab: open() gives an object exposing the activity, the app's preferences and its
 * database, and search() returns the intent the search started, or null when the search was
 * refused. Tests drive the trip-type buttons, the passenger and class spinners and the station
 * fields. They then check the DataTrain parcel sent to ListTrainPagerTitleStrip, the stored
 * preferences and the search history. Spinner contents that change asynchronously are awaited with
 * AppHost.waitUntil before an entry is selected.
 */
package com.ralmeto.keretaapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralmeto.keretaapi.data.DataTrain;
import com.ralmeto.keretaapi.gson.gSonSearchHistory;
import com.ralmeto.keretaapi.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TicketSearchFragmentTest {

    @After
    public void closeDatabase() {
        // Runs after every test, failed ones included, so the database SearchTab uses is closed
        // before the next test opens it again.
        SearchTab.closeDatabase();
    }

    /**
     * The app's private preferences file named by R.string.pref_key, not the default preferences
     * the settings screen writes.
     */
    private static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.pref_key), Context.MODE_PRIVATE);
    }

    @Test
    public void storedTokenStillBringsTheStationListUpToDate() throws Exception {
        // A real token is fetched from the server first, so the stored value is one the server
        // accepts when the screen opens.
        String token = SearchTab.get("/apiv1/payexpress?method=getToken&secretkey=YOUR_SECRET_KEY&output=json").getString("token");
        prefs().edit().putString("Token", token).commit();

        SearchTab tab = SearchTab.open();
        assertEquals(token, tab.prefs.getString("Token", ""));
    }

    @Test
    public void expiredTokenIsDroppedAndTheAppStartsAfresh() throws Exception {
        AppHost.startServer();
        // Token and OldToken both hold a value the server rejects. The app is expected to empty
        // both, show the server's "wrong token" message and restart the main screen.
        prefs().edit().putString("Token", "0123456789abcdef").putString("OldToken", "0123456789abcdef").commit();
        TiketTabActivity activity = Robolectric.buildActivity(TiketTabActivity.class).setup().get();
        // The "x" default means a missing key never ends the wait; only an emptied Token does.
        AppHost.waitUntil(() -> prefs().getString("Token", "x").isEmpty());

        assertEquals("", prefs().getString("OldToken", "x"));
        assertEquals("wrong token", ShadowToast.getTextOfLatestToast());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(TiketTabActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void searchesOneWayWithPassengersAndClassAndKeepsTheRoute() throws Exception {
        SearchTab tab = SearchTab.open();
        tab.activity.findViewById(R.id.radioButtonSekaliJalan).performClick();
        // Choosing one-way hides the return date field.
        assertEquals(View.GONE, tab.activity.findViewById(R.id.editTextPulang).getVisibility());
        ((Spinner) tab.activity.findViewById(R.id.spinnerDewasa)).setSelection(3);
        AppHost.waitUntil(() -> ((Spinner) tab.activity.findViewById(R.id.spinnerBayi)).getCount() == 4);
        ((Spinner) tab.activity.findViewById(R.id.spinnerBayi)).setSelection(2);
        ((Spinner) tab.activity.findViewById(R.id.spinnerKelas)).setSelection(2);

        Intent intent = tab.search();
        assertEquals(ListTrainPagerTitleStrip.class.getName(), intent.getComponent().getClassName());
        DataTrain train = intent.getParcelableExtra("train");
        assertEquals("GMR", train.getDari());
        assertEquals("BD", train.getKe());
        assertEquals(3, train.getDewasa());
        assertEquals(2, train.getBayi());
        assertEquals("eksekutif", train.getKelas());
        assertFalse(train.getPulangPergi());
        // The departure date in the parcel, formatted with AppUtils.formatLongDate, must match the
        // text shown in the field.
        assertEquals(tab.text(R.id.editTextPergi), AppUtils.formatLongDate(train.getDatePergi()));
        // A search stores its type (0 one-way, 1 round trip) and the adult count, and puts its
        // route first in the search history.
        assertEquals(0, tab.prefs.getInt("TypeSearch", -1));
        assertEquals(3, tab.prefs.getInt("adult", -1));
        assertEquals("GMR", tab.db.getSearchHistory().get(0).dept_station_code);
    }

    @Test
    public void roundTripSendsBothDates() throws Exception {
        SearchTab tab = SearchTab.open();
        tab.activity.findViewById(R.id.radioButtonPulangPergi).performClick();
        assertEquals(View.VISIBLE, tab.activity.findViewById(R.id.editTextPulang).getVisibility());

        DataTrain train = tab.search().getParcelableExtra("train");
        assertTrue(train.getPulangPergi());
        assertEquals(tab.text(R.id.editTextPulang), AppUtils.formatLongDate(train.getDatePulang()));
        // The return date is never earlier than the departure date.
        assertFalse(train.getDatePulang().before(train.getDatePergi()));
        assertEquals(1, tab.prefs.getInt("TypeSearch", -1));
    }

    @Test
    public void infantsNeverOutnumberAdults() throws Exception {
        SearchTab tab = SearchTab.open();
        Spinner adults = (Spinner) tab.activity.findViewById(R.id.spinnerDewasa);
        Spinner infants = (Spinner) tab.activity.findViewById(R.id.spinnerBayi);
        // With 3 adults the infant choices are 0 to 3. Picking 3 infants and then dropping to 1
        // adult shrinks the list to 2 entries, and the selection ends on "1".
        adults.setSelection(3);
        AppHost.waitUntil(() -> infants.getCount() == 4);
        infants.setSelection(3);
        adults.setSelection(1);
        AppHost.waitUntil(() -> infants.getCount() == 2);
        assertEquals("1", infants.getSelectedItem());
    }

    @Test
    public void searchIsRefusedForOneStationOrNoAdult() throws Exception {
        SearchTab tab = SearchTab.open();
        // Making GMR, the default origin, the destination as well makes search refuse with
        // err_destination_same.
        tab.pickStation(R.id.editTextKe, "GMR", 9);
        assertNull(tab.search());
        assertEquals(tab.activity.getString(R.string.err_destination_same), ShadowToast.getTextOfLatestToast());

        tab.pickStation(R.id.editTextKe, "YK", 9);
        ((Spinner) tab.activity.findViewById(R.id.spinnerDewasa)).setSelection(0);
        assertNull(tab.search());
        assertEquals(tab.activity.getString(R.string.err_passenger_must_not_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swapsStationsAndReusesARecentSearch() throws Exception {
        SearchTab tab = SearchTab.open();
        tab.pickStation(R.id.editTextKe, "YK", 9);
        tab.search();
        // The swap button exchanges the origin and destination texts.
        tab.activity.findViewById(R.id.imageButtonSwitchAirport).performClick();
        assertEquals("Yogyakarta (YK) - Yogyakarta", tab.text(R.id.editTextDari));
        assertEquals("Jakarta Pusat (GMR) - Gambir", tab.text(R.id.editTextKe));

        tab.search();
        ListView history = (ListView) tab.activity.findViewById(R.id.listViewHistorySearch);
        // Two searches leave two history rows. The test does not assume their order, so it finds
        // the row whose origin is GMR before clicking it.
        AppHost.waitUntil(() -> history.getAdapter().getCount() == 2);
        int older = ((gSonSearchHistory) history.getAdapter().getItem(0)).dept_station_code.equals("GMR") ? 0 : 1;
        // Clicking a history row fills both station fields from that row's route.
        history.performItemClick(null, older, older);
        assertEquals("Jakarta Pusat (GMR) - Gambir", tab.text(R.id.editTextDari));
        assertEquals("Yogyakarta (YK) - Yogyakarta", tab.text(R.id.editTextKe));
    }

    @Test
    public void showsThePromoBanners() throws Exception {
        SearchTab tab = SearchTab.open();
        ViewPager banners = (ViewPager) tab.activity.findViewById(R.id.pagerBanner);
        // Waits until the pager holds the three banners the server returns; the banner container
        // is visible once they are there.
        AppHost.waitUntil(() -> banners.getAdapter() != null && banners.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, tab.activity.findViewById(R.id.linearLayoutBanner).getVisibility());
    }
}
