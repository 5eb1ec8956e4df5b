/*
 * Opens the paid-ticket screen for an order booked on the test server and marked paid there. It
 * checks the ticket details the screen loads, then taps resend and waits for the success toast.
 */
package com.ralmeto.keretaapi;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubState;

import static org.junit.Assert.assertEquals;

/** Nothing in the app opens this screen; it is started here with the url extra it reads. */
@RunWith(RobolectricTestRunner.class)
public class ViewPaidActivityTest {

    @Test
    public void showsAPaidTicketAndResendsIt() throws Exception {
        StubState.Order order = CheckOrderDetailFragmentTest.bookOrder("budi@example.com");
        // The order is marked paid directly in the server's state before the screen asks for it.
        // The url extra then names this order and its first item.
        order.payment_status = "paid";
        StubState.Item item = order.items.get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPaidActivity.class).putExtra("url",
                AppHost.startServer().baseUrl() + "/order/paid?order_id=" + order.id + "&order_detail_id=" + item.id);
        final ViewPaidActivity activity = Robolectric.buildActivity(ViewPaidActivity.class, intent).setup().get();
        // The screen fills its fields after loading, so the test waits for a non-empty book code
        // before reading any of them.
        AppHost.waitUntil(() -> activity.bookCode.getText().length() > 0);

        assertEquals(item.book_code, activity.bookCode.getText().toString());
        assertEquals("ARGO PARAHYANGAN", activity.flightName.getText().toString());
        // For this order, adultDetail is expected to hold three newline-separated lines.
        assertEquals(3, activity.adultDetail.getText().toString().split("\n").length);
        View resend = activity.findViewById(R.id.buttonResendTicket);
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        // Resending reports success through a toast, so the test waits until the latest toast text
        // equals the success string.
        AppHost.waitUntil(() -> activity.getString(R.string.suc_resend_Success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
