/*
 * Robolectric tests of the seat-change screen, run on carts booked through BookedCart on the
 * server AppHost starts. changeSeat opens the cart tab and presses the first booking's change-seat
 * button, open waits until the seat map or a load error is shown, and seat finds a seat cell by
 * its label on a wagon's page. The tests cover the map's seat states and legend, the rules for
 * tapping seats, a save that goes back to the cart, a save refused because another session took
 * seats meanwhile, and two load errors with retry.
 */
package com.ralmeto.keretaapi;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeSeatActivityTest {

    @After
    public void closeDatabase() {
        // BookedCart.openCart also closes it before opening the app, so each open starts afresh.
        SearchTab.closeDatabase();
    }

    /** the intent of the first cart row's change-seat button */
    private static Intent changeSeat(BookedCart cart) throws Exception {
        TiketTabActivity tabs = cart.openCart();
        ListView list = (ListView) BookedCart.cartFragment(tabs).getView().findViewById(R.id.listViewDetail);
        // One booking gives a list count of 2, so position 0 is not a booking row and the first
        // booking is at position 1.
        list.getAdapter().getView(1, null, list).findViewById(R.id.buttonChangeSeat).performClick();
        // The button starts the screen through the application, so its intent is read from the
        // application's shadow.
        return shadowOf(tabs.getApplication()).getNextStartedActivity();
    }

    /** the change-seat screen once its seat map, or its load error, is shown */
    private static ChangeSeatActivity open(Intent intent) throws Exception {
        ChangeSeatActivity activity = Robolectric.buildActivity(ChangeSeatActivity.class, intent).setup().get();
        AppHost.waitUntil(() -> activity.findViewById(R.id.linearLayoutData).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.textViewErrorLoad).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static PagerAdapter pages(ChangeSeatActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    /** the grid cell of the seat (e.g. "3C") in the wagon's page */
    private static View seat(ChangeSeatActivity activity, int wagon, String label) {
        // getItem gives the wagon's page fragment, whose view holds the seat grid.
        View page = ((ChangeSeatActivity.SeatPagerAdapter) pages(activity)).getItem(wagon).getView();
        View cell = find(page, label);
        if (cell == null) throw new AssertionError("no seat " + label);
        // The label's TextView sits inside the tappable cell, so the cell is its parent.
        return (View) cell.getParent();
    }

    /**
     * Depth-first search for the first TextView whose text equals the label exactly, so "1A" never
     * matches "11A".
     */
    private static View find(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int background(View cell) {
        // A seat's state is read from the drawable resource behind the cell's first child.
        return shadowOf(((ViewGroup) cell).getChildAt(0).getBackground()).getCreatedFromResId();
    }

    /** the message of the latest dialog (the save's progress dialog until the server answers) */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Empty string rather than null when no dialog has appeared yet, so endsWith and equals
        // checks can run while waiting.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String toastAfterTapping(ChangeSeatActivity activity, int wagon, String label) {
        // Reset so a tap that shows no toast gives null instead of an earlier toast's text.
        ShadowToast.reset();
        seat(activity, wagon, label).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void seatMapShowsEachWagonWithTheBookedSeatsSelectedAndHasALegend() throws Exception {
        BookedCart cart = new BookedCart().book("Budi Santoso", "Sari Dewi");
        // Each day's first booking gets the first seats of wagon 1, so this cart holds 1A and 1B
        // and the other session's booking holds 1C.
        new BookedCart(cart.date).book("Andi");
        ChangeSeatActivity activity = open(changeSeat(cart));

        // Two wagons; the second page is titled "EKS 2".
        assertEquals(2, pages(activity).getCount());
        assertEquals("EKS 2", pages(activity).getPageTitle(1));
        assertEquals(R.drawable.seat_background_selected, background(seat(activity, 0, "1A")));
        assertEquals(R.drawable.seat_background_selected, background(seat(activity, 0, "1B")));
        assertEquals(R.drawable.seat_background_unavailable, background(seat(activity, 0, "1C")));
        assertEquals(R.drawable.seat_background_available, background(seat(activity, 0, "13D")));
        assertEquals(R.drawable.seat_background_available, background(seat(activity, 1, "1A")));

        // The legend button opens a dialog titled with the legend string.
        activity.findViewById(R.id.buttonKeterangan).performClick();
        assertEquals(activity.getString(R.string.pilih_seat_keterangan_kursi), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void pickingSeatsKeepsToTheBookingsCountInOneWagon() throws Exception {
        BookedCart cart = new BookedCart().book("Budi Santoso", "Sari Dewi");
        new BookedCart(cart.date).book("Andi");
        ChangeSeatActivity activity = open(changeSeat(cart));
        View save = activity.findViewById(R.id.buttonPilih);

        // Two seats are already chosen, as many as the booking's passengers, so a third is refused
        // as full.
        assertEquals(activity.getString(R.string.pilih_seat_penuh), toastAfterTapping(activity, 0, "2A"));
        // Tapping a chosen seat frees it, and with fewer seats than passengers saving is disabled.
        seat(activity, 0, "1A").performClick();
        assertFalse(save.isEnabled());
        assertEquals(R.drawable.seat_background_available, background(seat(activity, 0, "1A")));
        // 1C is held by the other session.
        assertEquals(activity.getString(R.string.pilih_seat_telah_diambil), toastAfterTapping(activity, 0, "1C"));
        // 1B is still chosen in wagon 1, so a seat in wagon 2 is refused: all chosen seats must
        // share one wagon.
        assertEquals(activity.getString(R.string.pilih_seat_gerbong_beda_error), toastAfterTapping(activity, 1, "5A"));
        // Two seats again, so saving is enabled again.
        seat(activity, 0, "2A").performClick();
        assertTrue(save.isEnabled());
        assertEquals(R.drawable.seat_background_selected, background(seat(activity, 0, "2A")));
    }

    @Test
    public void savedSeatsReturnToTheCartWhichShowsThem() throws Exception {
        BookedCart cart = new BookedCart().book("Budi Santoso", "Sari Dewi");
        ChangeSeatActivity activity = open(changeSeat(cart));
        // Frees 1A and 1B, then picks 3C and 3D.
        for (String label : new String[]{"1A", "1B", "3C", "3D"}) seat(activity, 0, label).performClick();
        activity.findViewById(R.id.buttonPilih).performClick();
        // The progress dialog's message turns into the done text once the server has saved.
        AppHost.waitUntil(() -> activity.getString(R.string.pilih_seat_done_save).equals(dialogMessage()));
        // The server stores each seat as class, wagon, row and letter joined by dashes.
        assertEquals(List.of("EKS-1-3-C", "EKS-1-3-D"), cart.item(0).seats);

        // Confirming the dialog starts the cart screen and finishes this one; idling the looper
        // lets the click's work run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("cart", false));
        assertTrue(activity.isFinishing());
        TiketTabActivity tabs = Robolectric.buildActivity(TiketTabActivity.class, back).setup().get();
        ListView list = (ListView) BookedCart.cartFragment(tabs).getView().findViewById(R.id.listViewDetail);
        // A count of 2 is the leading row plus the single booking.
        AppHost.waitUntil(() -> list.getCount() == 2);
        assertEquals("EKS 1 (3C), EKS 1 (3D)",
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textViewSeatNumber)).getText().toString());
    }

    @Test
    public void seatsTakenMeanwhileAreRefusedWithAPleaToPickOthers() throws Exception {
        BookedCart cart = new BookedCart().book("Budi Santoso", "Sari Dewi");
        ChangeSeatActivity activity = open(changeSeat(cart));
        // Frees 1A and 1B and picks 1C and 1D; the next line's two-adult booking by another
        // session then takes 1C and 1D before the save.
        for (String label : new String[]{"1A", "1B", "1C", "1D"}) seat(activity, 0, label).performClick();
        new BookedCart(cart.date).book("Andi", "Rina");
        activity.findViewById(R.id.buttonPilih).performClick();
        AppHost.waitUntil(() -> dialogMessage().endsWith(activity.getString(R.string.pilih_seat_full_please_change_seat)));

        // The message names the first taken seat, then asks the user to pick other seats.
        assertEquals("Seat 1C in EKS 1 is taken\n\n" + activity.getString(R.string.pilih_seat_full_please_change_seat), dialogMessage());
        // The refused save leaves the booking on its old seats and the screen open.
        assertEquals(List.of("EKS-1-1-A", "EKS-1-1-B"), cart.item(0).seats);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unknownTokenShowsTheServersErrorWithRetry() throws Exception {
        BookedCart cart = new BookedCart().book("Budi Santoso");
        Intent intent = changeSeat(cart);
        // The session is removed after the button was pressed, so the seat map load fails with the
        // server's own message.
        cart.server.state.sessions.remove(cart.token);
        ChangeSeatActivity activity = open(intent);

        assertEquals("wrong token", ((TextView) activity.findViewById(R.id.textViewErrorLoad)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonErrorLoad).getVisibility());
    }

    @Test
    public void anAnswerWithoutASeatMapShowsTheConnectionErrorWithRetry() throws Exception {
        Intent intent = changeSeat(new BookedCart().book("Budi Santoso"));
        ChangeSeatActivity activity;
        // While open, the seat-map call answers status 200 with a diagnostic but no map, which the
        // screen shows as a connection error.
        try (AutoCloseable noMap = AppHost.answer("/general_api/get_train_seat_map",
                "{\"diagnostic\":{\"status\":\"200\",\"confirm\":\"success\"}}")) {
            activity = open(intent);
        }

        assertEquals(activity.getString(R.string.err_connectionError),
                ((TextView) activity.findViewById(R.id.textViewErrorLoad)).getText().toString());
        // The override is closed by now, so retry reaches the server and loads both wagons.
        activity.findViewById(R.id.buttonErrorLoad).performClick();
        AppHost.waitUntil(() -> activity.findViewById(R.id.linearLayoutData).getVisibility() == View.VISIBLE);
        assertEquals(2, pages(activity).getCount());
    }
}
