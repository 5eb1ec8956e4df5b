/*
 * Checks the KlikBCA screen against the server that AppHost starts: the price breakdown it loads,
 * the user-ID check, and the payment that shows the KlikBCA steps and moves the session's token to
 * OldToken. A rotation must keep the result. Each test starts from a new session and cart made by
 * PaymentScreens.choose. setUp waits for the total before any test reads the breakdown, since the
 * breakdown arrives asynchronously.
 */
package com.ralmeto.keretaapi;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentBCAActivityTest {

    private ActivityController<PaymentBCAActivity> screen;
    private PaymentBCAActivity activity;
    /**
     * The session token as it was before paying, compared with OldToken once the payment retires
     * it.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        screen = PaymentScreens.choose(R.id.customKlikBca, PaymentBCAActivity.class);
        activity = screen.get();
        token = PaymentScreens.prefs().getString("Token", "");
        // The breakdown is filled in only after the server replies, so an empty total means it has
        // not arrived yet.
        AppHost.waitUntil(() -> !text(activity, R.id.tvHargaTotal).isEmpty());
    }

    @Test
    public void breakdownThenPayingShowsTheKlikBcaStepsAndRetiresTheToken() throws Exception {
        assertEquals("IDR 162.500", text(activity, R.id.textViewPrice));
        assertEquals("IDR 5.000", text(activity, R.id.textViewPajak));
        assertEquals("IDR -2.500", text(activity, R.id.textViewDiskon));
        // The asserted total is the price plus the negative discount, 162.500 − 2.500 = 160.000;
        // the 5.000 textViewPajak line is not added to it.
        assertEquals("IDR 160.000", text(activity, R.id.tvHargaTotal));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_promodiskon).getVisibility());

        activity.findViewById(R.id.buttonKlikBca).performClick();
        // While the user ID is still empty, the click stops at a toast and does not pay.
        assertEquals(activity.getString(R.string.err_ID_KLIK_BCA_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.editTextUserKlikBca)).setText("budi1234");
        activity.findViewById(R.id.buttonKlikBca).performClick();
        AppHost.waitUntil(() -> activity.findViewById(R.id.linearLayoutSuccessPayment).getVisibility() == View.VISIBLE);
        assertTrue(text(activity, R.id.textViewMessage).contains("IDR 160.000"));
        assertTrue(text(activity, R.id.textViewResult).contains("Masuk ke KlikBCA dengan user ID budi1234"));
        // After paying, Token is the empty string and its former value is kept under OldToken.
        assertEquals("", PaymentScreens.prefs().getString("Token", null));
        assertEquals(token, PaymentScreens.prefs().getString("OldToken", null));

        assertTrue(PaymentScreens.screenshot(activity).startsWith("Screenshot Saved at "));
        // Pressing back on the paid screen shows a dialog naming the order ID carried in the
        // intent's myorder extra.
        activity.onBackPressed();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(activity.getIntent()
                .<com.ralmeto.keretaapi.gson.gSonMyOrder>getParcelableExtra("myorder").order_id));

        // rotate also asserts that recreating the screen opens no other screen.
        PaymentBCAActivity rotated = PaymentScreens.rotate(screen);
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.linearLayoutSuccessPayment).getVisibility());
        assertEquals(text(activity, R.id.textViewResult), text(rotated, R.id.textViewResult));
        assertEquals("IDR 160.000", text(rotated, R.id.tvHargaTotal));
        PaymentScreens.leave(screen);
    }

    @Test
    public void promoCodeShowsInTheBreakdown() throws Exception {
        PaymentScreens.get("/order/addPromoCode?token=" + token + "&output=json&lang=id&currency=IDR&promo_code=HEMAT25");
        // The first screen loaded its breakdown before the promo was added, so a new screen is
        // built from the same intent to read the reply that includes the promo.
        PaymentBCAActivity withPromo = Robolectric.buildActivity(PaymentBCAActivity.class, activity.getIntent()).setup().get();
        AppHost.waitUntil(() -> withPromo.findViewById(R.id.layout_promodiskon).getVisibility() == View.VISIBLE);
        assertEquals("IDR -25.000", text(withPromo, R.id.textViewDiskonPromo));
        assertEquals("IDR 162.500", text(withPromo, R.id.textViewPrice));
        // The promo is taken from the 160.000 total, 160.000 − 25.000 = 135.000, while the price
        // line stays at 162.500.
        assertEquals("IDR 135.000", text(withPromo, R.id.tvHargaTotal));
    }

    @Test
    public void screenshotWithoutStoragePermissionIsRefused() {
        // Menu item 99 is the one PaymentScreens.screenshot clicks. Here the storage permission is
        // never granted, so the denial is delivered directly through onRequestPermissionsResult.
        shadowOf(activity).clickMenuItem(99);
        activity.onRequestPermissionsResult(100, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.fragment_scan_qrcode_permissionStorageFailed), ShadowToast.getTextOfLatestToast());
    }
}
