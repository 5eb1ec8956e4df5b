/*
 * Robolectric tests of the train list screen that a search from SearchTab opens. The screen holds
 * a ViewPager with one TrainListFragment per day, and each page's list adapter yields
 * gSonTrainResult rows. The tests read row ids and texts, use the sort dialog behind buttonDrawer,
 * share through the menu, and pick a row to get the Intent for the next screen. SearchTab.book
 * takes seats beforehand so that trains show as nearly or fully booked. The expected ids, prices
 * and times are whatever the search returns for those stations and days.
 */
package com.ralmeto.keretaapi;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmeto.keretaapi.data.DataTrain;
import com.ralmeto.keretaapi.gson.gSonData;
import com.ralmeto.keretaapi.gson.gSonSearch_queries;
import com.ralmeto.keretaapi.gson.gSonTrainResult;
import com.ralmeto.keretaapi.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListTrainPagerTitleStripTest {

    /**
     * These are passed as the last argument of searchTrains; the "-eksekutif" ids asserted below
     * come back for EKSEKUTIF.
     */
    private static final int EKONOMI = 0, EKSEKUTIF = 2;

    @After
    public void closeDatabase() {
        SearchTab.closeDatabase();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** the train_ids of the page's rows, top down */
    private static List<String> trainIds(TrainListFragment page) {
        ListView list = SearchTab.trains(page);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((gSonTrainResult) list.getAdapter().getItem(i)).train_id);
        }
        return ids;
    }

    private static String date(DataTrain train, int plusDays) {
        // Gives the search's departure date shifted by plusDays, formatted as the page titles and
        // result ids use it. Adding on DATE rolls over month ends.
        Calendar day = Calendar.getInstance();
        day.setTime(train.getDatePergi());
        day.add(Calendar.DATE, plusDays);
        return AppUtils.formatDate(day.getTime());
    }

    @Test
    public void listsTheTrainsOfEachDayAndOpensTheBookingFormForOne() throws Exception {
        SearchTab tab = SearchTab.open(3, 0);
        // The search asks for 2 adults and 1 infant, which the subtitle and the booking form's
        // queries both echo.
        ListTrainPagerTitleStrip screen = tab.searchTrains(2, 1, EKSEKUTIF);
        DataTrain train = screen.getIntent().getParcelableExtra("train");
        assertEquals("Gambir(GMR)→Bandung(BD)", text(screen.getWindow().getDecorView(), R.id.textViewTitle));
        assertEquals("2 Dewasa, 1 Bayi", text(screen.getWindow().getDecorView(), R.id.textViewSub));
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // There are 30 pages, and page i is titled with the departure date plus i days, so the
        // last page, 29, is 29 days out.
        assertEquals(30, pager.getAdapter().getCount());
        assertEquals(date(train, 0), pager.getAdapter().getPageTitle(0));
        assertEquals(date(train, 29), pager.getAdapter().getPageTitle(29));

        // Page 1 is the day after departure. Its rows are asserted in their exact default order,
        // and its header date must begin with that day's short form.
        TrainListFragment page = SearchTab.page(screen, 1);
        assertEquals(List.of("26", "22", "20"), trainIds(page));
        View row = SearchTab.row(page, "20");
        assertEquals("ARGO PARAHYANGAN 20", text(row, R.id.textViewTrainName));
        assertEquals("05:05 - 08:05", text(row, R.id.textViewDepatureTime));
        assertEquals("IDR 150.000", text(row, R.id.textViewPriceAdult));
        assertTrue(text(page.getView(), R.id.textViewGoDetTrainDate).startsWith(AppUtils.toShortDate(date(train, 1))));

        Intent booking = SearchTab.pick(page, "20");
        assertEquals(AddOrderActivity.class.getName(), booking.getComponent().getClassName());
        // A picked result's id joins the train id, the page's date and the class. For train 20 on
        // page 1, that is "20-" + date(train, 1) + "-eksekutif".
        assertEquals("20-" + date(train, 1) + "-eksekutif", ((gSonTrainResult) booking.getParcelableExtra("gSonTrainResult")).id);
        gSonSearch_queries queries = booking.getParcelableExtra("gSonSearch_queries");
        assertEquals(2, queries.count_adult);
        assertEquals(1, queries.count_infant);
    }

    @Test
    public void sortsByPriceOrDepartureAndKeepsTheChoice() throws Exception {
        ListTrainPagerTitleStrip screen = SearchTab.open(3, 0).searchTrains(1, 0, EKSEKUTIF);
        TrainListFragment page = SearchTab.page(screen, 0);

        page.getView().findViewById(R.id.buttonDrawer).performClick();
        // Sort item 0 puts train 26 third. Item 1 then orders the rows 20, 22, 26 and stores 1
        // under "SortingBy" in the app's preferences.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("26", trainIds(page).get(2));
        page.getView().findViewById(R.id.buttonDrawer).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(List.of("20", "22", "26"), trainIds(page));
        assertEquals(1, screen.getSharedPreferences(screen.getString(R.string.pref_key), 0).getInt("SortingBy", -1));

        // Page 2 is built after the choice and shows the same order, so the stored sort carries
        // over to other days.
        pager(screen).setCurrentItem(2);
        assertEquals(List.of("20", "22", "26"), trainIds(SearchTab.page(screen, 2)));
    }

    private static ViewPager pager(ListTrainPagerTitleStrip screen) {
        return (ViewPager) screen.findViewById(R.id.pager);
    }

    @Test
    public void sharesTheListAsText() throws Exception {
        ListTrainPagerTitleStrip screen = SearchTab.open(3, 0).searchTrains(1, 0, EKONOMI);
        TrainListFragment page = SearchTab.page(screen, 0);
        DataTrain train = screen.getIntent().getParcelableExtra("train");

        // Menu item 3 starts a chooser whose wrapped Intent carries the list as EXTRA_TEXT. The
        // shared text uses a plain "->" where the title uses an arrow character.
        shadowOf(screen).clickMenuItem(3);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Gambir(GMR)->Bandung(BD)") && text.contains(date(train, 0)));
        assertTrue(text, text.contains("ARGO PARAHYANGAN 20\nSubclass C\nEkonomi(Dewasa) : IDR 90.000\n"));
        assertTrue(text, text.contains("ARGO PARAHYANGAN 22\n"));
    }

    @Test
    public void errorRepliesAreShownWithARetry() throws Exception {
        SearchTab tab = SearchTab.open(3, 0);
        // Changing the destination gives a search with no trains, so the page shows
        // err_trainNotFound. Retry hides the error and shows the empty view while it reloads, and
        // the same error then returns.
        tab.pickStation(R.id.editTextKe, "YK", 9);
        ListTrainPagerTitleStrip screen = tab.searchTrains(1, 0, EKONOMI);
        TrainListFragment page = SearchTab.page(screen, 0);
        View error = page.getView().findViewById(R.id.textViewError);
        assertEquals(screen.getString(R.string.err_trainNotFound), ((TextView) error).getText().toString());

        page.getView().findViewById(R.id.buttonError).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, page.getView().findViewById(android.R.id.empty).getVisibility());
        AppHost.waitUntil(() -> error.getVisibility() == View.VISIBLE);

        // The stored token is swapped for one the search refuses. A fresh screen from the same
        // Intent then shows "wrong token", and the stored token is cleared to "".
        tab.prefs.edit().putString("Token", "0123456789abcdef").commit();
        page = SearchTab.page(Robolectric.buildActivity(ListTrainPagerTitleStrip.class, screen.getIntent()).setup().get(), 0);
        assertEquals("wrong token", text(page.getView(), R.id.textViewError));
        assertEquals("", tab.prefs.getString("Token", "x"));
    }

    @Test
    public void fullTrainGoesLastAndCannotBePicked() throws Exception {
        SearchTab tab = SearchTab.open(20, 0);
        DataTrain train = tab.search().getParcelableExtra("train");
        String flightId = "26-" + date(train, 0) + "-eksekutif";
        // The first booking of 52 seats must succeed with status "200". After 40 more, 92 seats in
        // all, the row shows 12 seats left.
        assertEquals("200", SearchTab.book(flightId, 52).getJSONObject("diagnostic").getString("status"));
        SearchTab.book(flightId, 40);

        TrainListFragment page = SearchTab.page(tab.searchTrains(1, 0, EKSEKUTIF), 0);
        assertEquals("Sisa 12 kursi", text(SearchTab.row(page, "26"), R.id.textViewAvailableSeat));

        // Booking the last 12 seats fills train 26. It then sorts after the trains that still have
        // seats, its price text becomes the full-booked string, and picking it yields no Intent.
        SearchTab.book(flightId, 12);
        page = SearchTab.page(tab.searchTrains(1, 0, EKSEKUTIF), 0);
        assertEquals(List.of("22", "20", "26"), trainIds(page));
        assertEquals(page.getString(R.string.Tiket_DETAIL_ORDER_FULL_BOOKED), text(SearchTab.row(page, "26"), R.id.textViewPriceAdult));
        assertNull(SearchTab.pick(page, "26"));

        // two full trains keep their order, however often a sort is picked
        SearchTab.book("22-" + date(train, 0) + "-eksekutif", 52);
        SearchTab.book("22-" + date(train, 0) + "-eksekutif", 52);
        page = SearchTab.page(tab.searchTrains(1, 0, EKSEKUTIF), 0);
        // With 22 and 26 both full, every sort choice in this sequence, repeats included, must
        // leave 20 first and then 22 before 26.
        for (int sort : new int[]{2, 0, 0, 1, 1}) {
            page.getView().findViewById(R.id.buttonDrawer).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(sort);
            assertEquals(List.of("20", "22", "26"), trainIds(page));
        }
    }

    @Test
    public void roundTripPicksTheOutboundThenTheReturnTrainAndBooksBoth() throws Exception {
        SearchTab tab = SearchTab.open(3, 5);
        ListTrainPagerTitleStrip outbound = tab.searchTrains(1, 0, EKSEKUTIF);
        DataTrain train = outbound.getIntent().getParcelableExtra("train");
        // On a round trip, picking the outbound train opens another list screen flagged isReturn
        // instead of the booking form.
        Intent next = SearchTab.pick(SearchTab.page(outbound, 0), "22");
        assertEquals(ListTrainPagerTitleStrip.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isReturn", false));

        // pick only returns the Intent, so the return screen is built from it here. It shows the
        // route reversed and offers trains 23 and 21.
        ListTrainPagerTitleStrip back = Robolectric.buildActivity(ListTrainPagerTitleStrip.class, next).setup().get();
        assertEquals("Bandung(BD)→Gambir(GMR)", text(back.getWindow().getDecorView(), R.id.textViewTitle));
        TrainListFragment page = SearchTab.page(back, 0);
        assertEquals(List.of("23", "21"), trainIds(page));
        Intent booking = SearchTab.pick(page, "21");
        assertEquals(AddOrderActivity.class.getName(), booking.getComponent().getClassName());
        assertTrue(booking.getBooleanExtra("round_trip", false));
        assertEquals("22-" + date(train, 0) + "-eksekutif", ((gSonTrainResult) booking.getParcelableExtra("gSonTrainResult")).id);
        // The return's result id is dated date(train, 2), two days after the outbound, because the
        // search opened with days 3 and 5.
        assertEquals("21-" + date(train, 2) + "-eksekutif", ((gSonTrainResult) booking.getParcelableExtra("ret_gSonTrainResult")).id);
        assertEquals("BD", ((gSonSearch_queries) booking.getParcelableExtra("ret_gSonSearch_queries")).dep_station);

        AddOrderActivity form = Robolectric.buildActivity(AddOrderActivity.class, booking).setup().get();
        SearchTab.send(form);
        // Sending the form with both trains must finish it. The cart it opens holds two items,
        // with the outbound and return departure times in that order.
        AppHost.waitUntil(form::isFinishing);
        List<gSonData> cart = SearchTab.cart(shadowOf(form).getNextStartedActivity(), 2);
        assertEquals(date(train, 0) + " 14:30:00", cart.get(0).detail.departure_datetime);
        assertEquals(date(train, 2) + " 05:00:00", cart.get(1).detail.departure_datetime);
    }
}
