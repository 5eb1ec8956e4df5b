/*
 * Drives the e-Pay BRI screen, opened from its button on PaymentActivity for a fresh one-train
 * cart, through the pages its WebView loads. An unpaid order ends in the failure dialog, whose
 * positive button returns to TiketTabActivity. An order marked paid with PaymentScreens.settle
 * before browsing gets the success dialog, a final dialog naming the order ID, and an emptied
 * token.
 */
package com.ralmeto.keretaapi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentAllKlikActivityTest {

    private PaymentAllKlikActivity activity;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        activity = PaymentScreens.chosen(R.id.customePayBRI, PaymentAllKlikActivity.class);
        web = (WebView) activity.findViewById(R.id.webview);
    }

    /**
     * Reads the alert dialog shown last, which each test uses to check the state a run ends in.
     */
    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void unpaidPaymentShowsItsFailureAndReturnsToTheTabs() throws Exception {
        assertEquals("e-Pay BRI", activity.getSupportActionBar().getTitle().toString());
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("method=epaybri&order_id="));
        PaymentScreens.browse(web);
        assertEquals(activity.getString(R.string.suc_gagal_membayar), dialogMessage());
        // press idles the main looper after the click, so the next started activity is already
        // recorded when it is read.
        assertEquals(TiketTabActivity.class.getName(), PaymentScreens.press(DialogInterface.BUTTON_POSITIVE).getComponent().getClassName());
        assertTrue(PaymentScreens.screenshot(activity).startsWith("Screenshot Saved at "));
    }

    @Test
    public void paidPaymentSucceedsThenCompletes() throws Exception {
        PaymentScreens.settle();
        PaymentScreens.browse(web);
        // The success message is searched for among every dialog shown, because the dialog shown
        // last is the one carrying the order ID.
        assertTrue(ShadowAlertDialog.getShownDialogs().stream().anyMatch(dialog ->
                shadowOf((AlertDialog) dialog).getMessage().toString().equals(activity.getString(R.string.suc_sukses_membayar))));
        assertTrue(dialogMessage().contains(PaymentScreens.prefs().getString("orderID", "")));
        // A paid order leaves Token as the empty string rather than removing the key.
        assertEquals("", PaymentScreens.prefs().getString("Token", null));
    }
}
