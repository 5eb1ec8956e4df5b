/*
 * Robolectric tests of PaymentActivity. Before each test, setUp starts AppHost's server and books
 * a two-train cart through PaymentScreens. It then builds the activity from an Intent carrying
 * that order and waits until the data layout shows, so every test starts from a loaded screen. The
 * tests check the review list and total, storage of a signed-in order, disabled methods, the
 * screen each method opens with the order id in its URL, the promo dialog, retry after an error,
 * and an expired token.
 */
package com.ralmeto.keretaapi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmeto.keretaapi.database.AppDatabase;
import com.ralmeto.keretaapi.gson.gSonAvailablePayments;
import com.ralmeto.keretaapi.gson.gSonMyOrder;
import com.ralmeto.keretaapi.util.CustomPaymentButtonView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    /**
     * Both fields are rebuilt by setUp before every test, so no test sees another's order or
     * screen.
     */
    private gSonMyOrder order;
    private PaymentActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        order = PaymentScreens.cart(PaymentScreens.train("20"), PaymentScreens.train("21"));
        activity = Robolectric.buildActivity(PaymentActivity.class, PaymentScreens.intent(PaymentActivity.class, order)).setup().get();
        AppHost.waitUntil(() -> shown(R.id.linearLayoutData));
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private CustomPaymentButtonView button(int id) {
        return (CustomPaymentButtonView) activity.findViewById(id);
    }

    @Test
    public void reviewShowsEachTrainAndTotalAndKeepsOrderId() {
        LinearLayout detail = (LinearLayout) activity.findViewById(R.id.linearLayoutDetail);
        // The layout holds four children; children 2 and 3 hold the two trains' rows, the second
        // one on the route back.
        assertEquals(4, detail.getChildCount());
        assertEquals("ARGO PARAHYANGAN (eksekutif)", ((TextView) detail.getChildAt(2).findViewById(R.id.textViewTrainName)).getText().toString());
        assertEquals("Bandung(BD) - Gambir(GMR)", ((TextView) detail.getChildAt(3).findViewById(R.id.textViewTrainDestination)).getText().toString());
        // The seat text must end with the first four dash-separated parts of tiket_seating,
        // rearranged. For example, "A-B-C-D" becomes "A B (CD)".
        String[] seat = order.data.get(0).detail.tiket_seating.split("-");
        assertTrue(((TextView) detail.getChildAt(2).findViewById(R.id.textViewSeat)).getText().toString()
                .endsWith(seat[0] + " " + seat[1] + " (" + seat[2] + seat[3] + ")"));
        assertEquals("IDR 315.000", text(R.id.tvHargaTotal));
        // Loading also saves the order id under "orderID" in the preferences.
        assertEquals(order.order_id, PaymentScreens.prefs().getString("orderID", ""));
    }

    @Test
    public void signedInOrderIsStoredForTheCheckOrderTab() throws Exception {
        // signed in as the checkout does it
        PaymentScreens.get("/checkout/checkout_customer?order_id=" + order.order_id + "&token=" + PaymentScreens.prefs().getString("Token", "")
                + "&email=budi%40example.com&password=rahasia&flagLogin=1&output=json&lang=id");
        Robolectric.buildActivity(PaymentActivity.class, PaymentScreens.intent(PaymentActivity.class, order)).setup();
        AppHost.waitUntil(() -> new AppDatabase(activity).getOrders().stream().anyMatch(stored ->
                stored.order_id.equals(order.order_id) && stored.email.equals("budi@example.com")));
        assertEquals("budi@example.com", PaymentScreens.prefs().getString("emailLoginAddress", null));
    }

    @Test
    public void methodsMarkedDisabledShowTheirMessageAndOpenNothing() {
        assertTrue(button(R.id.customKlikBca).isEnabled());
        // A disabled method stays visible but not enabled, and it shows its message in its second
        // child.
        CustomPaymentButtonView cimb = button(R.id.customCIMBClick);
        assertFalse(cimb.isEnabled());
        assertEquals("Sedang tidak tersedia", ((TextView) cimb.getChildAt(1)).getText().toString());
        // Clicking a disabled method must start nothing.
        cimb.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachMethodOpensItsScreen() {
        Object[][] methods = {{R.id.customKlikBca, PaymentBCAActivity.class}, {R.id.customMandiriClickpay, PaymentMandiriActivity.class},
                {R.id.customButtonJatis, PaymentJatis.class}, {R.id.customBCAKlikPay, PaymentAllKlikActivity.class},
                {R.id.customePayBRI, PaymentAllKlikActivity.class}, {R.id.customCreditCard, PaymentCreditCardActivity.class},
                {R.id.customOnlineBTNDebit, PaymentCreditCardActivity.class}, {R.id.customButtonTransfer, PaymentVirtualAccountActivity.class},
                {R.id.customVirtualAccount, PaymentVirtualAccountActivity.class}};
        // Each button must start its paired screen. The URL comes from the "url" extra or else
        // from the link of the "data" extra, and it must contain the order id.
        for (Object[] method : methods) {
            button((Integer) method[0]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) method[1]).getName(), intent.getComponent().getClassName());
            String url = intent.hasExtra("url") ? intent.getStringExtra("url") : ((gSonAvailablePayments) intent.getParcelableExtra("data")).link;
            assertTrue(url, url.contains("order_id=" + order.order_id));
        }
        button(R.id.customOnlineBTNDebit).performClick();
        // The default of 1 makes an absent extra fail, so the debit button must pass cc as 0. The
        // other button must pass its toolbar title.
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("cc", 1));
        button(R.id.customBCAKlikPay).performClick();
        assertEquals("BCA KlikPay", shadowOf(activity).getNextStartedActivity().getStringExtra(PaymentAllKlikActivity.EXTRA_TOOLBAR));
    }

    private String promo(String code) throws Exception {
        // The helper types the code into the dialog's field, confirms, and waits for a newer
        // dialog and the reloaded data before returning that dialog's message.
        activity.findViewById(R.id.buttonPromoCode).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextEmail)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && shown(R.id.linearLayoutData));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void promoCodeLowersTotalUntilRemoved() throws Exception {
        assertEquals("the promo code is empty", promo(""));
        assertEquals("the promo code HEMAT99 is not valid", promo("HEMAT99"));
        // An empty code and an unknown code are refused with their own messages, and the lowercase
        // form of the promo code is accepted.
        assertEquals(activity.getString(R.string.Tiket_PAYMENT_PROMO_DIALOG_SUKSES), promo("mudik50"));
        AppHost.waitUntil(() -> shown(R.id.linearLayoutPromoPayment));
        // The total drops from 315.000 to 265.000 while the promo is applied, and the promo button
        // is hidden.
        assertEquals("IDR 265.000", text(R.id.tvHargaTotal));
        LinearLayout promos = (LinearLayout) activity.findViewById(R.id.linearLayoutPromoPayment);
        assertEquals("Diskon Mudik (IDR 50.000)", ((TextView) promos.getChildAt(0).findViewById(R.id.textViewPromo)).getText().toString());
        assertFalse(shown(R.id.buttonPromoCode));

        // Removing the promo brings the button back, restores 315.000 and empties the promo list.
        promos.getChildAt(0).findViewById(R.id.imageViewFlightPromoCode).performClick();
        AppHost.waitUntil(() -> shown(R.id.buttonPromoCode) && shown(R.id.linearLayoutData));
        assertEquals("IDR 315.000", text(R.id.tvHargaTotal));
        assertEquals(0, promos.getChildCount());
    }

    @Test
    public void serverErrorIsShownWithARetry() throws Exception {
        PaymentScreens.session();
        // After PaymentScreens.session(), a new screen for the same order finds an empty cart and
        // shows its message with a retry button.
        PaymentActivity empty = Robolectric.buildActivity(PaymentActivity.class, PaymentScreens.intent(PaymentActivity.class, order)).setup().get();
        AppHost.waitUntil(() -> empty.findViewById(R.id.buttonErrorLoad).getVisibility() == View.VISIBLE);
        assertEquals("You don't have any orders yet", PaymentScreens.text(empty, R.id.textViewErrorLoad));
        PaymentScreens.book(PaymentScreens.train("22"));
        // Once a train is booked, retry loads the new cart with a total of 157.500.
        empty.findViewById(R.id.buttonErrorLoad).performClick();
        AppHost.waitUntil(() -> empty.findViewById(R.id.linearLayoutData).getVisibility() == View.VISIBLE);
        assertEquals("IDR 157.500", PaymentScreens.text(empty, R.id.tvHargaTotal));
    }

    @Test
    public void expiredTokenSendsTheAppBackToGetANewOne() throws Exception {
        // The stored token is swapped for one the server does not know. Confirming the promo
        // dialog then clears the stored token to empty and starts TiketTabActivity again.
        PaymentScreens.prefs().edit().putString("Token", "0123456789abcdef0123456789abcdef").commit();
        activity.findViewById(R.id.buttonPromoCode).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> PaymentScreens.prefs().getString("Token", null).isEmpty());
        assertEquals(TiketTabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
