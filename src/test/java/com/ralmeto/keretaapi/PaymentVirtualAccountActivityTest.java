/*
 * Checks the bank-transfer step of payment against the stub server. It first checks the list of
 * three virtual-account banks, where an unavailable bank ignores taps. It then follows the detail
 * screen a bank opens: its web view shows the account number and total, reaches the checkout-done
 * page and marks the order booked. A second test rebinds list rows to other positions. It checks
 * that a recycled row takes both the click behaviour and the icon colours of the bank it now
 * shows.
 */
package com.ralmeto.keretaapi;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmeto.keretaapi.adapter.PaymentAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentVirtualAccountActivityTest {

    @Test
    public void bankThenItsPageBooksTheNumberAndLeavesForCheckOrder() throws Exception {
        AppHost.startServer();
        PaymentVirtualAccountActivity banks = PaymentScreens.chosen(R.id.customButtonTransfer, PaymentVirtualAccountActivity.class);
        RecyclerView list = (RecyclerView) banks.findViewById(R.id.recyclerview_virtual_account_list);
        assertEquals(3, list.getChildCount());
        // The third row carries the detail text of a bank that can't be picked, so tapping it must
        // start nothing, while the first row opens its detail screen.
        assertEquals("Sedang tidak tersedia", ((TextView) list.getChildAt(2).findViewById(R.id.textViewDetail)).getText().toString());
        list.getChildAt(2).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        list.getChildAt(0).performClick();

        Intent intent = PaymentScreens.started(PaymentVirtualAccountDetailActivity.class);
        assertEquals("BCA Virtual Account", intent.getStringExtra(PaymentAllKlikActivity.EXTRA_TOOLBAR));
        PaymentVirtualAccountDetailActivity detail = Robolectric.buildActivity(PaymentVirtualAccountDetailActivity.class, intent).setup().get();
        // Read before the web view runs, so the check further down can prove that booking copied
        // this token into OldToken.
        String token = PaymentScreens.prefs().getString("Token", "");
        List<String> reached = PaymentScreens.browse((WebView) detail.findViewById(R.id.webview));
        String numberPage = PaymentScreens.page(reached.get(0));
        String orderId = PaymentScreens.prefs().getString("orderID", "");
        // The number is 39358 followed by the order id zero-padded to ten digits: an order id of
        // 42 gives 393580000000042.
        assertTrue(numberPage.contains(String.format("Nomor virtual account: <b>39358%010d</b>", Long.parseLong(orderId))));
        assertTrue(numberPage.contains("Total: IDR 161.500"));
        assertTrue(reached.get(1).contains("/checkout_done?"));
        assertTrue(PaymentScreens.prefs().getBoolean("AlreadyBooked", false));
        assertEquals(token, PaymentScreens.prefs().getString("OldToken", null));
        assertTrue(PaymentScreens.screenshot(detail).startsWith("Screenshot Saved at "));

        // Pressing the dialog's neutral button hands back the launcher intent, flagged with
        // checkorder.
        Intent tabs = PaymentScreens.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(TiketTabActivity.class.getName(), tabs.getComponent().getClassName());
        assertTrue(tabs.getBooleanExtra("checkorder", false));
    }

    @Test
    public void aRecycledRowTakesTheClickAndColoursOfItsNewBank() throws Exception {
        AppHost.startServer();
        RecyclerView list = (RecyclerView) PaymentScreens.chosen(R.id.customButtonTransfer, PaymentVirtualAccountActivity.class)
                .findViewById(R.id.recyclerview_virtual_account_list);
        PaymentAdapter adapter = (PaymentAdapter) list.getAdapter();
        View first = list.getChildAt(0), last = list.getChildAt(2);
        // The two rows swap banks: the first row now shows the unavailable bank and the last the
        // first bank, so a listener or filter left from the earlier bind would show up below.
        adapter.onBindViewHolder((PaymentAdapter.PaymentViewHolder) list.getChildViewHolder(first), 2);
        adapter.onBindViewHolder((PaymentAdapter.PaymentViewHolder) list.getChildViewHolder(last), 0);
        first.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ColorMatrix colours = new ColorMatrix();
        ((ColorMatrixColorFilter) ((ImageView) last.findViewById(R.id.imageViewIcon)).getColorFilter()).getColorMatrix(colours);
        // A fresh ColorMatrix is the identity, so the recycled row's icon must keep no colour
        // change from the unavailable bank it showed before.
        assertEquals(new ColorMatrix(), colours);
    }
}
