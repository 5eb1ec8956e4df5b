/*
 * Robolectric tests of the booking form. SearchTab helpers run a train search and pick a result,
 * which yields the intent that opens AddOrderActivity, and the form is then sent to the server
 * started through AppHost. One test follows a successful booking into the cart intent and the
 * stored contact email. Another checks that a refused booking shows the server's message as a
 * toast and keeps the form open, and a third walks the validation one error at a time. waitUntil
 * drives the main looper while the request runs on another thread.
 */
package com.ralmeto.keretaapi;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.gson.gSonDetail;
import com.ralmeto.keretaapi.gson.gSonSearch_queries;
import com.ralmeto.keretaapi.gson.gSonTrainResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddOrderActivityTest {

    /**
     * Class positions passed to searchTrains; with EKONOMI the booked detail comes back with
     * class_name "ekonomi".
     */
    private static final int EKONOMI = 0, EKSEKUTIF = 2;

    /**
     * Runs SearchTab.closeDatabase after each test so the next one starts without the database
     * left open.
     */
    @After
    public void closeDatabase() {
        SearchTab.closeDatabase();
    }

    @Test
    public void bookingPutsTheTrainIntoTheCart() throws Exception {
        Intent form = SearchTab.pick(SearchTab.page(SearchTab.open(4, 0).searchTrains(2, 1, EKONOMI), 0), "22");
        AddOrderActivity booking = Robolectric.buildActivity(AddOrderActivity.class, form).setup().get();
        // Three passenger rows, matching the two adults and one infant that the booked detail
        // shows below.
        assertEquals(3, ((LinearLayout) booking.findViewById(R.id.linearLayoutPassengers)).getChildCount());
        // The form finishes only once the server has accepted the booking, hence the wait on
        // isFinishing.
        SearchTab.send(booking);
        AppHost.waitUntil(booking::isFinishing);

        // On success the form opens the cart screen through an intent flagged cart=true.
        Intent cart = shadowOf(booking).getNextStartedActivity();
        assertTrue(cart.getBooleanExtra("cart", false));
        // The contact email typed in the form is kept in the app's preferences under
        // conEmailAddress.
        assertEquals("budi@example.com", booking.getSharedPreferences(booking.getString(R.string.pref_key), 0)
                .getString("conEmailAddress", ""));
        gSonDetail detail = SearchTab.cart(cart, 1).get(0).detail;
        assertEquals("22", detail.train_no);
        assertEquals("ekonomi", detail.class_name);
        // Names follow row order: the second row is the second adult and the third row the only
        // infant.
        assertEquals("Penumpang 2", detail.passengers.adult.get(1).full_name);
        assertEquals("Penumpang 3", detail.passengers.infant.get(0).full_name);
    }

    @Test
    public void refusedBookingIsShownAndTheFormStays() throws Exception {
        Intent form = SearchTab.pick(SearchTab.page(SearchTab.open(21, 0).searchTrains(1, 0, EKSEKUTIF), 0), "20");
        // The result's id is the flight_id that SearchTab.book and the refusal message refer to.
        String flightId = ((gSonTrainResult) form.getParcelableExtra("gSonTrainResult")).id;
        // Two earlier bookings on the same flight make the server refuse this form's single adult,
        // as the asserted message shows.
        SearchTab.book(flightId, 52);
        SearchTab.book(flightId, 52);

        AddOrderActivity booking = Robolectric.buildActivity(AddOrderActivity.class, form).setup().get();
        SearchTab.send(booking);
        // A refusal shows a toast instead of finishing, so the wait is on the toast.
        AppHost.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("the train " + flightId + " can't be booked for 1 adults", ShadowToast.getTextOfLatestToast());
        assertFalse(booking.isFinishing());
    }

    @Test
    public void eachEmptyOrMalformedFieldGetsItsError() throws Exception {
        // The intent is built by hand here, so only the server start is needed; the query asks for
        // one adult and one infant.
        AppHost.startServer();
        Gson gson = new Gson();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddOrderActivity.class);
        intent.putExtra("gSonTrainResult", gson.fromJson("{\"id\":\"20-2027-01-10-eksekutif\",\"train_name\":\"ARGO PARAHYANGAN\","
                + "\"departure_time\":\"05:05\",\"arrival_time\":\"08:05\",\"price_adult_clean\":150000}", gSonTrainResult.class));
        intent.putExtra("gSonSearch_queries", gson.fromJson("{\"date\":\"2027-01-10\",\"count_adult\":1,\"count_infant\":1}",
                gSonSearch_queries.class));
        AddOrderActivity activity = Robolectric.buildActivity(AddOrderActivity.class, intent).setup().get();

        // With every field empty, the contact first name gets the first error.
        assertEquals(activity.getString(R.string.err_nama_depan_empty), errorAfterSending(activity, field(activity, R.id.editTextConFirstName)));

        field(activity, R.id.editTextConFirstName).setText("Budi");
        field(activity, R.id.editTextConLastName).setText("Santoso");
        field(activity, R.id.editTextConPhone).setText("08123456789");
        // With the other contact fields valid, an address without an @ is refused with
        // err_email_wrong.
        field(activity, R.id.editTextConEmail).setText("budi.example.com");
        assertEquals(activity.getString(R.string.err_email_wrong), errorAfterSending(activity, field(activity, R.id.editTextConEmail)));

        field(activity, R.id.editTextConEmail).setText("budi@example.com");
        LinearLayout passengers = (LinearLayout) activity.findViewById(R.id.linearLayoutPassengers);
        // One row per passenger from the query: the adult, then the infant.
        assertEquals(2, passengers.getChildCount());
        EditText adultName = (EditText) passengers.getChildAt(0).findViewById(R.id.editTextName);
        // The contact section is valid now, so the first passenger's empty name is reported.
        assertEquals(activity.getString(R.string.err_passenger_name_empty), errorAfterSending(activity, adultName));

        adultName.setText("Budi Santoso");
        ((EditText) passengers.getChildAt(0).findViewById(R.id.editTextDetail)).setText("3171234567890001");
        ((EditText) passengers.getChildAt(1).findViewById(R.id.editTextName)).setText("Sari");
        // The infant row's detail field takes a birth date, while the adult row's takes an
        // identity number.
        EditText birthDate = (EditText) passengers.getChildAt(1).findViewById(R.id.editTextDetail);
        // A date written day first is refused.
        birthDate.setText("20-05-2026");
        assertEquals(activity.getString(R.string.err_birth_date_wrong), errorAfterSending(activity, birthDate));
        // A well-formed date far in the future is refused as well.
        birthDate.setText("2099-01-01");
        assertEquals(activity.getString(R.string.err_birth_date_wrong), errorAfterSending(activity, birthDate));
    }

    private static EditText field(AddOrderActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Clears the field's error, presses the send button and returns that field's new error text,
     * or null when the form found nothing wrong with it.
     */
    private static String errorAfterSending(AddOrderActivity activity, EditText input) {
        input.setError(null); // setText keeps an earlier error
        activity.findViewById(R.id.buttonAddOrder).performClick();
        return input.getError() == null ? null : input.getError().toString();
    }
}
