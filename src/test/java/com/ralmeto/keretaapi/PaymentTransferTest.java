/*
 * Drives a bank transfer from booking to confirmation. It reads the banktransfer link from the
 * checkout_payment reply and opens PaymentTransfer with it. A unique code is expected to be added
 * to the fare, so each order's total differs. Booking finishes that screen and starts
 * PaymentTransferConfirm, whose dialog accepts the transfer only when the amount entered matches
 * that total.
 */
package com.ralmeto.keretaapi;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.gson.gSonAvailablePaymentUsed;
import com.ralmeto.keretaapi.gson.gSonAvailablePayments;
import com.ralmeto.keretaapi.gson.gSonMyOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.ralmeto.keretaapi.PaymentScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** PaymentTransfer and PaymentTransferConfirm: no screen opens them; started here as PaymentActivity would start the others. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTransferTest {

    /**
     * Fills in and submits the confirmation dialog with the given amount, then waits for the toast
     * that answers it. Counting toasts first keeps the wait from ending on an earlier toast.
     */
    private void confirm(PaymentTransferConfirm screen, String total) throws Exception {
        screen.findViewById(R.id.buttonYa).performClick();
        ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) dialog.getView().findViewById(R.id.editTextNamaBank)).setText("BNI");
        ((EditText) dialog.getView().findViewById(R.id.editTextNamaPemilikBank)).setText("Budi Santoso");
        ((EditText) dialog.getView().findViewById(R.id.editTextTotal)).setText(total);
        int toasts = ShadowToast.shownToastCount();
        PaymentScreens.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void transferBookingGivesBanksAndUniqueTotalThenConfirmationChecksTheAmount() throws Exception {
        AppHost.startServer();
        gSonMyOrder order = PaymentScreens.cart(PaymentScreens.train("20"));
        String link = null;
        // If several methods have type banktransfer, the last one's link is used; if there is
        // none, link stays null.
        for (gSonAvailablePayments method : new Gson().fromJson(PaymentScreens.get("/checkout/checkout_payment?token="
                + PaymentScreens.prefs().getString("Token", "") + "&output=json&is_apps=true&lang=id&currency=IDR"),
                gSonAvailablePaymentUsed.class).available_payment) {
            if ("banktransfer".equals(method.type)) link = method.link;
        }
        PaymentTransfer transfer = Robolectric.buildActivity(PaymentTransfer.class,
                PaymentScreens.intent(PaymentTransfer.class, order).putExtra("url", link)).setup().get();
        AppHost.waitUntil(() -> !text(transfer, R.id.tvHargaTotal).isEmpty());
        // The unique code is 100 plus the order ID modulo 900, so it lies in 100..999. For
        // example, order 1234 gives 1234 % 900 = 334, so the code is 434 and the total is 157500 +
        // 434 = 157934, shown as IDR 157.934 with Indonesian digit grouping.
        long unique = 100 + Long.parseLong(order.order_id) % 900;
        String total = String.format(java.util.Locale.forLanguageTag("id"), "IDR %,d", 157500 + unique);
        assertEquals("IDR " + unique, text(transfer, R.id.textViewUniqueCode));
        assertEquals(total, text(transfer, R.id.tvHargaTotal));

        transfer.findViewById(R.id.buttonSelesaikanPemesanan).performClick();
        AppHost.waitUntil(transfer::isFinishing);
        // open reads the intent PaymentTransfer started and carries it through a Parcel before
        // building the confirm screen.
        ActivityController<PaymentTransferConfirm> screen = PaymentScreens.open(PaymentTransferConfirm.class);
        PaymentTransferConfirm confirm = PaymentScreens.rotate(screen);
        assertEquals(total, text(confirm, R.id.tvHargaTotal));
        assertEquals(2, ((LinearLayout) confirm.findViewById(R.id.BankDataDetail)).getChildCount());

        // The bare fare without the unique code is refused with a toast naming the full amount.
        confirm(confirm, "157500");
        assertEquals("the amount to transfer is " + total, ShadowToast.getTextOfLatestToast());
        // The exact total is accepted, shows the success message and finishes the screen.
        confirm(confirm, String.valueOf(157500 + unique));
        assertEquals(confirm.getString(R.string.suc_sukses_membayar), ShadowToast.getTextOfLatestToast());
        assertTrue(confirm.isFinishing());
        PaymentScreens.leave(screen);
    }
}
