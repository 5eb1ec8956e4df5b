package com.ralmeto.keretaapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.ralmeto.keretaapi.adapter.TrainStationAdapter;
import com.ralmeto.keretaapi.database.AppDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the launcher's search tab (TicketSearchFragment) as a user does, for the search and booking
 * tests: opens each picker with the intent the tab sends, hands the picker's result back, and searches.
 */
final class SearchTab {

    final TiketTabActivity activity;
    final SharedPreferences prefs;
    final AppDatabase db;
    private ShadowActivity.IntentForResult request;

    private SearchTab(TiketTabActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);
        db = new AppDatabase(activity);
    }

    /**
     * the launcher, once it holds a token and the server's nine stations. AppDatabase keeps its one
     * connection in a static field, which outlives each test's app and files: closing it first makes
     * the app open this test's database.
     */
    static SearchTab open() throws Exception {
        AppHost.startServer();
        new AppDatabase(RuntimeEnvironment.getApplication()).getDatabase().close();
        SearchTab tab = new SearchTab(Robolectric.buildActivity(TiketTabActivity.class).setup().get());
        AppHost.waitUntil(() -> tab.db.countStations() == 9 && !tab.prefs.getString("Token", "").isEmpty());
        return tab;
    }

    /** taps the view and starts the screen that it asks for a result from, with the intent it sent */
    <T extends Activity> T tap(int viewId, Class<T> screen) {
        activity.findViewById(viewId).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, request.intent).setup().get();
    }

    /** hands the screen's result back to the tab */
    void back(Activity screen) {
        shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** the picker's rows, once its filter has shown them */
    static TrainStationAdapter rows(TrainPickerActivity picker, int count) throws Exception {
        AppHost.waitUntil(() -> picker.adapter.getCount() == count);
        return picker.adapter;
    }

    /** taps the picker's first row of the station */
    static void choose(TrainPickerActivity picker, String code) {
        for (int i = 0; i < picker.adapter.getCount(); i++) {
            if (picker.adapter.getItem(i).station_code.equals(code)) {
                picker.listView.getWrappedList().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row for " + code);
    }

    /** opens the station picker from the view, picks the station there and returns to the tab */
    void pickStation(int viewId, String code, int rows) throws Exception {
        TrainPickerActivity picker = tap(viewId, TrainPickerActivity.class);
        rows(picker, rows);
        choose(picker, code);
        back(picker);
    }

    String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** taps search: the intent of the screen it opens, or null */
    Intent search() {
        activity.findViewById(R.id.buttonCari).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }
}
