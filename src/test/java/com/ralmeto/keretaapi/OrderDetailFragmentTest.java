/*
 * Robolectric tests of the cart page that BookedCart.cartFragment finds inside TiketTabActivity.
 * BookedCart books passengers, can change the stored session and login state, and opens the cart
 * activity. Rows are built through the list adapter, shifted past one header row. Menu item 99 and
 * the error button reload the page, and AppHost.waitUntil waits for the reloaded views before
 * asserting. AppHost.answer overrides the reply for one path inside a try-with-resources block.
 * The tests cover row content, passenger row reuse, empty carts, deletion, promo removal, checkout
 * routing, the loading dialog, non-JSON replies, expired items and an unknown token.
 */
package com.ralmeto.keretaapi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmeto.keretaapi.gson.gSonMyOrder;
import com.ralmeto.keretaapi.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailFragmentTest {

    @After
    public void closeDatabase() {
        SearchTab.closeDatabase();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View page(TiketTabActivity activity) {
        // The fragment is looked up again on every call, so helpers always read the view that is
        // current after a reload.
        return BookedCart.cartFragment(activity).getView();
    }

    private static ListView list(TiketTabActivity activity) {
        return (ListView) page(activity).findViewById(R.id.listViewDetail);
    }

    /** the cart row of the index-th item; the list's first row is the header */
    private static View row(TiketTabActivity activity, int index) {
        // A null convertView makes the adapter build a fresh row each time. Because of the header,
        // the list's count is the item count plus one, so a count of 2 means one item.
        return list(activity).getAdapter().getView(index + 1, null, list(activity));
    }

    @Test
    public void cartShowsEachTrainWithPassengersSeatsExpiryAndTotal() throws Exception {
        // Two passengers on one train get seats 1A and 1B. The total is 2 × 420000 + 7500 =
        // 847500, formatted by AppUtils.formatPrice.
        BookedCart cart = new BookedCart().book("Budi Santoso", "Sari Dewi");
        TiketTabActivity activity = cart.openCart();
        View row = row(activity, 0);

        assertEquals("TAKSAKA (EKSEKUTIF)", text(row, R.id.textViewTrainName));
        assertEquals("Gambir(GMR) - Yogyakarta(YK)", text(row, R.id.textViewTrainDestination));
        assertEquals("08:45", text(row, R.id.textViewDepatureTime));
        assertEquals("2 Dewasa", text(row, R.id.textViewTotalPasangger));
        assertEquals(2, ((RecyclerView) row.findViewById(R.id.layoutPassenger)).getAdapter().getItemCount());
        assertEquals("EKS 1 (1A), EKS 1 (1B)", text(row, R.id.textViewSeatNumber));
        // A freshly booked item shows a 60-minute expiry; the expired-item test pushes createdAt
        // back 61 minutes to cross it.
        assertEquals("(Kedaluwarsa dalam 60 menit )", text(row, R.id.textViewTrainExpiredInfo));
        assertEquals(AppUtils.formatPrice(2 * 420000d + 7500), text(page(activity), R.id.textViewTotalPrice));
        assertEquals("ID Pesanan: " + cart.session().cart.id, text(page(activity), R.id.textView_orderId));
    }

    /** the passenger row bound to position first and then, as a recycled row, to position then */
    @SuppressWarnings("unchecked")
    static View rebound(RecyclerView passengers, int first, int then) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = passengers.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(passengers, 0);
        adapter.onBindViewHolder(holder, first);
        adapter.onBindViewHolder(holder, then);
        return holder.itemView;
    }

    @Test
    public void aPassengerRowUsedForAnInfantShowsTheNextAdultsIdPhoneAndNoLabel() throws Exception {
        BookedCart cart = new BookedCart().book("Budi Santoso");
        // An infant is added to the booked item and the adult is given a phone number before the
        // cart opens, so the server returns both passengers.
        StubState.Passenger infant = new StubState.Passenger();
        infant.type = "infant";
        infant.full_name = "Ani";
        cart.item(0).passengers.add(infant);
        cart.item(0).passengers.get(0).phone = "08123456789";
        TiketTabActivity activity = cart.openCart();

        // The holder shows the infant at position 1 first and then the adult at position 0. The id
        // card and phone layouts must be visible again, and the type label must be empty.
        View adult = rebound((RecyclerView) row(activity, 0).findViewById(R.id.layoutPassenger), 1, 0);
        assertEquals(View.VISIBLE, adult.findViewById(R.id.layoutIdCard).getVisibility());
        assertEquals(View.VISIBLE, adult.findViewById(R.id.layoutPhone).getVisibility());
        assertEquals("", text(adult, R.id.tvPassengerType));
    }

    @Test
    public void emptyCartRetriesAndRefreshesIntoNewBookings() throws Exception {
        BookedCart cart = new BookedCart();
        TiketTabActivity activity = cart.openCart();
        // A booking made after the cart opened is not shown until a reload. The error button's
        // retry brings the count to 2, one item plus the header.
        assertEquals("You don't have any orders yet", text(page(activity), R.id.textViewInformation));

        cart.book("Budi Santoso");
        page(activity).findViewById(R.id.buttonError).performClick();
        AppHost.waitUntil(() -> list(activity).getCount() == 2);

        cart.book("Sari Dewi");
        // Menu item 99 reloads as well; with two items the count is 3, and the second row carries
        // seat 1B.
        shadowOf(activity).clickMenuItem(99);
        AppHost.waitUntil(() -> list(activity).getCount() == 3);
        assertEquals("EKS 1 (1B)", text(row(activity, 1), R.id.textViewSeatNumber));
    }

    @Test
    public void itemIsDeletedAfterTheConfirmDialog() throws Exception {
        BookedCart cart = new BookedCart().book("Budi Santoso");
        TiketTabActivity activity = cart.openCart();

        row(activity, 0).findViewById(R.id.imageViewTrainDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM_DELETE), shadowOf(confirm).getMessage());
        // The delete icon first asks with the confirm message. Only the positive button removes
        // the item from the server's cart, then shows a toast and the empty message.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> page(activity).findViewById(R.id.textViewInformation).getVisibility() == View.VISIBLE);

        assertTrue(cart.session().cart.items.isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("was deleted"));
        assertEquals("You don't have any orders yet", text(page(activity), R.id.textViewInformation));
    }

    @Test
    public void removingThePromoRestoresTheTotal() throws Exception {
        BookedCart cart = new BookedCart().book("Budi Santoso");
        // as PaymentActivity applies a promo code
        SearchTab.get("/order/addPromoCode?promo_code=MUDIK50&output=json&token=" + cart.token);
        TiketTabActivity activity = cart.openCart();
        LinearLayout promos = (LinearLayout) page(activity).findViewById(R.id.linearLayoutPromo);
        assertEquals("Diskon Mudik (" + AppUtils.formatPrice(50000d) + ")", text(promos.getChildAt(0), R.id.textViewPromo));
        assertEquals(AppUtils.formatPrice(420000d + 7500 - 50000), text(page(activity), R.id.textViewTotalPrice));

        promos.getChildAt(0).findViewById(R.id.imageViewFlightPromoCode).performClick();
        // Removing the promo waits for the total to return to 427500. The promo list must then be
        // empty and the toast must name the code.
        AppHost.waitUntil(() -> text(page(activity), R.id.textViewTotalPrice).equals(AppUtils.formatPrice(420000d + 7500)));
        assertEquals(0, promos.getChildCount());
        assertEquals("The promo MUDIK50 was removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void promoAlreadyTakenOffElsewhereIsRefusedWithAMessage() throws Exception {
        BookedCart cart = new BookedCart().book("Budi Santoso");
        SearchTab.get("/order/addPromoCode?promo_code=MUDIK50&output=json&token=" + cart.token);
        TiketTabActivity activity = cart.openCart();
        // PaymentActivity takes it off first
        SearchTab.get("/order/delete_promo?promo_code=MUDIK50&output=json&token=" + cart.token);
        LinearLayout promos = (LinearLayout) page(activity).findViewById(R.id.linearLayoutPromo);
        promos.getChildAt(0).findViewById(R.id.imageViewFlightPromoCode).performClick();
        AppHost.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The promo MUDIK50 is not on the order", ShadowToast.getTextOfLatestToast());
        assertEquals(1, promos.getChildCount());
    }

    @Test
    public void checkoutSignsInWhenLoggedOutAndGoesToPaymentWhenLoggedIn() throws Exception {
        BookedCart cart = new BookedCart().book("Budi Santoso");
        TiketTabActivity activity = cart.openCart();

        // When logged out, checkout leads to CheckoutActivity. Its checkoutUri ends with the order
        // id query, and its myorder extra carries the same id as a string.
        Intent signIn = BookedCart.checkout(activity);
        assertEquals(CheckoutActivity.class.getName(), signIn.getComponent().getClassName());
        long orderId = cart.session().cart.id;
        assertTrue(signIn.getStringExtra("checkoutUri").endsWith("/checkout/checkout_customer?order_id=" + orderId));
        assertEquals(String.valueOf(orderId), ((gSonMyOrder) signIn.getParcelableExtra("myorder")).order_id);

        cart.logIn("sari@example.com");
        // After logging in, a reload shows the address the e-ticket goes to. Checkout then goes to
        // PaymentActivity, and status_login is true in the app's preferences.
        shadowOf(activity).clickMenuItem(99);
        AppHost.waitUntil(() -> page(activity).findViewById(R.id.textView_sendVoucher).getVisibility() == View.VISIBLE);
        assertEquals("E-tiket akan dikirim ke sari@example.com", text(page(activity), R.id.textView_sendVoucher));
        Intent payment = BookedCart.checkout(activity);
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertTrue(activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE)
                .getBoolean("status_login", false));
    }

    @Test
    public void checkoutsLoadingDialogGoesAfterAnAnswerWithoutDiagnosticAndWithTheCart() throws Exception {
        TiketTabActivity activity = new BookedCart().book("Budi Santoso").openCart();
        View checkout = page(activity).findViewById(R.id.buttonCheckout);
        // The override ends with the block even if an assertion fails. A reply with status 500 and
        // no diagnostic must still dismiss the loading dialog.
        try (AutoCloseable serverError = AppHost.answer("/order/checkout_page", "{\"status\":\"500\",\"message\":\"error\"}")) {
            checkout.performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            AppHost.waitUntil(() -> !loading.isShowing());
        }

        // the checkout request is still out when the cart goes
        checkout.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // commitNow removes the fragment synchronously while its checkout request is still out, so
        // the dialog must already be gone when the next line checks.
        activity.getSupportFragmentManager().beginTransaction().remove(BookedCart.cartFragment(activity)).commitNow();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aReloadAnsweredWithAPageShowsTheConnectionErrorNotTheOldCart() throws Exception {
        TiketTabActivity activity = new BookedCart().book("Budi Santoso").openCart();
        // The reload gets an HTML page. The wait accepts either a redrawn list or the information
        // text, so it ends whichever way the page reacts.
        try (AutoCloseable portal = AppHost.answer("/order", "<html><body>Sign in to the network</body></html>")) {
            shadowOf(activity).clickMenuItem(99);
            AppHost.waitUntil(() -> list(activity).getCount() == 2
                    || page(activity).findViewById(R.id.textViewInformation).getVisibility() == View.VISIBLE);
        }
        assertEquals(activity.getString(R.string.err_connectionError), text(page(activity), R.id.textViewInformation));
        // The page must show the connection error with checkout disabled, not the cart it showed
        // before.
        assertFalse(page(activity).findViewById(R.id.buttonCheckout).isEnabled());
    }

    @Test
    public void expiredItemIsDeletedWithoutAskingAndBlocksCheckout() throws Exception {
        BookedCart cart = new BookedCart().book("Budi Santoso").book("Sari Dewi");
        // Moving createdAt back 61 minutes puts the first item past its 60-minute window. Its row
        // shows the expired text, and the change-seat button is hidden.
        cart.item(0).createdAt -= 61 * 60_000L;
        TiketTabActivity activity = cart.openCart();
        View row = row(activity, 0);
        assertEquals(activity.getString(R.string.err_OrderExpired), text(row, R.id.textViewTrainExpiredInfo));
        assertEquals(View.GONE, row.findViewById(R.id.buttonChangeSeat).getVisibility());

        page(activity).findViewById(R.id.buttonCheckout).performClick();
        // Checkout with an expired item only shows the warning toast and starts no activity.
        AppHost.waitUntil(() -> activity.getString(R.string.Tiket_DETAIL_ORDER_EXP_WARNING).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        // no confirm dialog to answer
        row.findViewById(R.id.imageViewTrainDelete).performClick();
        // Deleting the expired row skips the dialog. The server keeps one item, and the list holds
        // one item plus its header.
        AppHost.waitUntil(() -> cart.session().cart.items.size() == 1 && list(activity).getCount() == 2);
    }

    @Test
    public void unknownTokenIsDroppedAndTheAppRestarts() throws Exception {
        BookedCart cart = new BookedCart();
        // Removing the session for the stored token makes the token unknown. The page shows "wrong
        // token", the token is cleared to "", and TiketTabActivity is started again.
        cart.server.state.sessions.remove(cart.token);
        TiketTabActivity activity = cart.openCart();

        assertEquals("wrong token", text(page(activity), R.id.textViewInformation));
        assertEquals("", activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE)
                .getString("Token", null));
        assertEquals(TiketTabActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
