/*
 * Pays with Mandiri Clickpay for a new one-train cart. After the total arrives, the policy text
 * names the amount and the order ID. A card number of the wrong length is refused with a toast. A
 * 16-digit number with a token response shows the success layout, empties the token and survives a
 * rotation with the same result. The screen is left at the end, so the return to TiketTabActivity
 * is asserted.
 */
package com.ralmeto.keretaapi;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.ralmeto.keretaapi.PaymentScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaymentMandiriActivityTest {

    @Test
    public void breakdownAndClickpayTextThenPayingWithCardAndTokenResponse() throws Exception {
        AppHost.startServer();
        ActivityController<PaymentMandiriActivity> screen = PaymentScreens.choose(R.id.customMandiriClickpay, PaymentMandiriActivity.class);
        PaymentMandiriActivity activity = screen.get();
        AppHost.waitUntil(() -> !text(activity, R.id.tvHargaTotal).isEmpty());
        assertEquals("IDR 160.000", text(activity, R.id.tvHargaTotal));
        String orderId = PaymentScreens.prefs().getString("orderID", "");
        assertTrue(text(activity, R.id.textViewPolicy).contains("IDR 160.000 untuk pesanan " + orderId));

        EditText card = (EditText) activity.findViewById(R.id.editTextUserNomorKartu);
        // Twelve digits with spaces, so the length check refuses the number before any payment is
        // made.
        card.setText("4616 9900 1234");
        ((EditText) activity.findViewById(R.id.editTextUserToken)).setText("123456");
        activity.findViewById(R.id.buttonKlikMandiri).performClick();
        // The toast is awaited, since it may not be shown yet when performClick returns.
        AppHost.waitUntil(() -> "the Mandiri card number must have 16 digits".equals(ShadowToast.getTextOfLatestToast()));

        card.setText("4616990012345678");
        activity.findViewById(R.id.buttonKlikMandiri).performClick();
        AppHost.waitUntil(() -> activity.findViewById(R.id.linearLayoutSuccessPayment).getVisibility() == View.VISIBLE);
        // Only the last four digits of the card, 5678 from 4616990012345678, appear in the result.
        assertTrue(text(activity, R.id.textViewResult).contains("Bank Mandiri mendebet IDR 160.000 dari kartu **** 5678"));
        assertEquals("", PaymentScreens.prefs().getString("Token", null));
        assertTrue(PaymentScreens.screenshot(activity).startsWith("Screenshot Saved at "));

        // Recreating the screen must keep the success layout, the result text and the total,
        // without the screen loading them again as a new payment.
        PaymentMandiriActivity rotated = PaymentScreens.rotate(screen);
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.linearLayoutSuccessPayment).getVisibility());
        assertEquals(text(activity, R.id.textViewResult), text(rotated, R.id.textViewResult));
        assertEquals("IDR 160.000", text(rotated, R.id.tvHargaTotal));
        PaymentScreens.leave(screen);
    }
}
