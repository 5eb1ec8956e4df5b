/*
 * Covers the ATM-payment flow from PaymentJatis to PaymentJatisConfirm. It checks the breakdown
 * and instructions loaded for a new one-train cart, and the confirm checkbox that gates the
 * booking button. It then checks that booking empties the token and starts the confirm screen with
 * the payment number and the steps for each bank. The second test hands PaymentJatisConfirm a
 * booking reply parsed from JSON with no total, and checks that the screen still opens with the
 * total left empty.
 */
package com.ralmeto.keretaapi;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.gson.gSOnPaymentBankJatisUsed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.ralmeto.keretaapi.PaymentScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaymentJatisTest {

    @Test
    public void breakdownInstructionsThenBookingGivesThePaymentNumberAndAtmSteps() throws Exception {
        AppHost.startServer();
        PaymentJatis activity = PaymentScreens.chosen(R.id.customButtonJatis, PaymentJatis.class);
        AppHost.waitUntil(() -> !text(activity, R.id.tvHargaTotal).isEmpty());
        assertEquals("IDR 161.500", text(activity, R.id.textViewPrice));
        assertEquals("IDR 4.000", text(activity, R.id.textViewPajak));
        // The total equals the price line; the 4.000 line is not added to it.
        assertEquals("IDR 161.500", text(activity, R.id.tvHargaTotal));
        assertTrue(text(activity, R.id.textViewDetilFisrt).startsWith("Cara membayar di ATM"));

        CheckBox confirm = (CheckBox) activity.findViewById(R.id.checkBoxConfirm);
        confirm.setChecked(true);
        // Unchecking after checking must turn the button off again, not merely leave it as it was
        // at first.
        confirm.setChecked(false);
        assertFalse(activity.findViewById(R.id.buttonSelesaikanPemesanan).isEnabled());
        confirm.setChecked(true);
        activity.findViewById(R.id.buttonSelesaikanPemesanan).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The progress dialog ignores back while the booking is in flight, so it is still showing.
        spinner.onBackPressed();
        assertTrue(spinner.isShowing());
        // The screen finishes once the booking reply arrives, after it has started
        // PaymentJatisConfirm.
        AppHost.waitUntil(activity::isFinishing);
        assertEquals("", PaymentScreens.prefs().getString("Token", null));

        ActivityController<PaymentJatisConfirm> screen = PaymentScreens.open(PaymentJatisConfirm.class);
        PaymentJatisConfirm booked = PaymentScreens.rotate(screen);
        String orderId = PaymentScreens.prefs().getString("orderID", "");
        // The payment number is 8808 followed by the order ID zero-padded to ten digits; order 7
        // gives 88080000000007.
        assertEquals(String.format("8808%010d", Long.parseLong(orderId)), text(booked, R.id.tvIdVirtual));
        assertEquals("IDR 161.500", text(booked, R.id.tvHargaTotal));
        assertTrue(text(booked, R.id.TextViewStatus).startsWith("Bayar IDR 161.500 di ATM sebelum "));
        // There is one child view for each bank, and the first one's steps quote the payment
        // number shown above them.
        LinearLayout banks = (LinearLayout) booked.findViewById(R.id.BankDataDetail);
        assertEquals(2, banks.getChildCount());
        assertEquals("ATM Bersama", ((TextView) banks.getChildAt(1).findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(((TextView) banks.getChildAt(0).findViewById(R.id.tvDetail)).getText().toString()
                .contains("3. Masukkan kode bank 898 dan nomor pembayaran " + text(booked, R.id.tvIdVirtual) + "\n"));
        assertTrue(PaymentScreens.screenshot(booked).startsWith("Screenshot Saved at "));
        PaymentScreens.leave(screen);
    }

    @Test
    public void bookingReplyWithoutItsTotalStillReachesTheConfirmScreen() throws Exception {
        AppHost.startServer();
        gSOnPaymentBankJatisUsed booking = new Gson().fromJson("{\"orderId\":\"7\",\"vanumber\":\"88080000000007\",\"message\":\"Bayar\",\"steps\":[]}",
                gSOnPaymentBankJatisUsed.class);
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK. The
        // start is recorded, so PaymentScreens.open can build the screen from it after a Parcel
        // round trip.
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), PaymentJatisConfirm.class)
                .putExtra("data", booking).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        PaymentJatisConfirm booked = PaymentScreens.open(PaymentJatisConfirm.class).get();
        assertEquals("88080000000007", text(booked, R.id.tvIdVirtual));
        // When the reply has no total, the total field stays empty and the screen still opens.
        assertEquals("", text(booked, R.id.tvHargaTotal));
    }
}
