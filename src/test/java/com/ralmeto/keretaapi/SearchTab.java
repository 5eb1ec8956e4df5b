package com.ralmeto.keretaapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmeto.keretaapi.adapter.TrainStationAdapter;
import com.ralmeto.keretaapi.database.AppDatabase;
import com.ralmeto.keretaapi.gson.gSonData;
import com.ralmeto.keretaapi.gson.gSonTrainResult;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the launcher's search tab (TicketSearchFragment) and the screens after it as a user does, for
 * the search and booking tests: opens each picker with the intent the tab sends and hands its result
 * back, searches, picks a train on a page of the list, fills in the booking form and reads the cart.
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
     * AppDatabase keeps its one connection in a static field, which outlives each test's app and files:
     * closed before and after each test, the app opens that test's own database
     */
    static void closeDatabase() {
        new AppDatabase(RuntimeEnvironment.getApplication()).getDatabase().close();
    }

    /** the launcher, once it holds a token and the server's nine stations */
    static SearchTab open() throws Exception {
        AppHost.startServer();
        closeDatabase();
        SearchTab tab = new SearchTab(Robolectric.buildActivity(TiketTabActivity.class).setup().get());
        AppHost.waitUntil(() -> tab.db.countStations() == 9 && !tab.prefs.getString("Token", "").isEmpty());
        return tab;
    }

    /**
     * as open(), after an earlier search that the tab restores: one way, or a round trip when
     * returnDays is above 0, departing departDays (and returning returnDays) days from now
     */
    static SearchTab open(int departDays, int returnDays) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        app.getSharedPreferences(app.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                .putLong("DateDepart", now + departDays * day).putLong("DateReturn", now + returnDays * day)
                .putInt("TypeSearch", returnDays > 0 ? 1 : 0).commit();
        return open();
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

    /** taps search and starts the train list it asks for, with the passengers and class chosen first */
    ListTrainPagerTitleStrip searchTrains(int adults, int infants, int classPosition) {
        ((Spinner) activity.findViewById(R.id.spinnerDewasa)).setSelection(adults);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) activity.findViewById(R.id.spinnerBayi)).setSelection(infants);
        ((Spinner) activity.findViewById(R.id.spinnerKelas)).setSelection(classPosition);
        return Robolectric.buildActivity(ListTrainPagerTitleStrip.class, search()).setup().get();
    }

    /** the page of the day (plusday) of the train list, once its search has been answered */
    static TrainListFragment page(ListTrainPagerTitleStrip screen, int day) throws Exception {
        TrainListFragment[] page = new TrainListFragment[1];
        AppHost.waitUntil(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f.getArguments().getInt("plusday") == day && f.getView() != null) page[0] = (TrainListFragment) f;
            }
            return page[0] != null && (trains(page[0]).getAdapter().getCount() > 0
                    || page[0].getView().findViewById(R.id.textViewError).getVisibility() == View.VISIBLE);
        });
        return page[0];
    }

    static ListView trains(TrainListFragment page) {
        return (ListView) page.getView().findViewById(R.id.listViewDepaturer);
    }

    /** the row of the train (its train_id) on the page */
    static View row(TrainListFragment page, String trainId) {
        ListView list = trains(page);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((gSonTrainResult) list.getAdapter().getItem(i)).train_id.equals(trainId)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no train " + trainId);
    }

    /** taps the train's row: the intent of the screen it opens, or null */
    static Intent pick(TrainListFragment page, String trainId) {
        row(page, trainId).performClick();
        return shadowOf(page.getActivity()).getNextStartedActivity();
    }

    /** fills in the booking form's contact and each passenger (an infant born in 2026) and sends it */
    static void send(AddOrderActivity form) {
        ((EditText) form.findViewById(R.id.editTextConFirstName)).setText("Budi");
        ((EditText) form.findViewById(R.id.editTextConLastName)).setText("Santoso");
        ((EditText) form.findViewById(R.id.editTextConPhone)).setText("08123456789");
        ((EditText) form.findViewById(R.id.editTextConEmail)).setText("budi@example.com");
        ViewGroup passengers = (ViewGroup) form.findViewById(R.id.linearLayoutPassengers);
        for (int i = 0; i < passengers.getChildCount(); i++) {
            View passenger = passengers.getChildAt(i);
            boolean infant = ((TextView) passenger.findViewById(R.id.textViewHeader)).getText().toString()
                    .startsWith(form.getString(R.string.Tiket_ORDER_INFO_PENUMPANG_BAYI));
            ((EditText) passenger.findViewById(R.id.editTextName)).setText("Penumpang " + (i + 1));
            ((EditText) passenger.findViewById(R.id.editTextDetail)).setText(infant ? "2026-03-01" : "317100000" + i);
        }
        form.findViewById(R.id.buttonAddOrder).performClick();
    }

    /** the items of the cart tab of the launcher that the intent opens, once it shows that many */
    static List<gSonData> cart(Intent launcher, int count) throws Exception {
        TiketTabActivity activity = Robolectric.buildActivity(TiketTabActivity.class, launcher).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listViewDetail);
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == count);
        List<gSonData> items = new ArrayList<>();
        for (int i = 0; i < count; i++) items.add((gSonData) list.getAdapter().getItem(list.getHeaderViewsCount() + i));
        return items;
    }

    /** a GET to the stub server, as the app makes it: the reply */
    static JSONObject get(String pathAndQuery) throws Exception {
        try (InputStream in = new URL(AppHost.startServer().baseUrl() + pathAndQuery).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** books that many adults on the train (flight_id as the search gives it) from another session */
    static JSONObject book(String flightId, int adults) throws Exception {
        String token = get("/apiv1/payexpress?method=getToken&secretkey=YOUR_SECRET_KEY&output=json").getString("token");
        StringBuilder query = new StringBuilder("/order/add_order?output=json&token=" + token + "&flight_id=" + flightId
                + "&dewasa=" + adults + "&bayi=0&conFirstName=Sari&conLastName=Dewi&conPhone=0811&conEmailAddress=sari@example.com");
        for (int i = 1; i <= adults; i++) {
            query.append("&titlea").append(i).append("=Mr&firstnamea").append(i).append("=P").append(i).append("&ida").append(i).append("=3171").append(i);
        }
        return get(query.toString());
    }
}
