/*
 * Robolectric test of the full order list opened by "see more bookings". It stores nine orders
 * through CheckOrderFragmentTest.store, with ages, an old unpaid one and one without a payment
 * status, and expects eight rows. Clicking a row opens the order's detail, and recreating the
 * activity must not add a second list fragment.
 */
package com.ralmeto.keretaapi;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralmeto.keretaapi.database.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CheckOrderListFragmentTest {

    @Test
    public void listsEveryStoredOrderEachOpeningItsDetail() throws Exception {
        AppHost.startServer();
        new AppDatabase(RuntimeEnvironment.getApplication()).getDatabase().delete("ms_order", null, null);
        // Orders 10001 to 10007 are 1 to 7 hours old, so sorted newest first they fill rows 0 to
        // 6.
        for (int i = 1; i <= 7; i++) CheckOrderFragmentTest.store("1000" + i, "budi@example.com", i, false);
        CheckOrderFragmentTest.store("10008", "budi@example.com", 80, false);
        // a stored reply whose result has no payment status
        CheckOrderFragmentTest.store("10009", "budi@example.com", 8, false);
        // The stored reply is replaced after store so its result object has no payment_status at
        // all.
        new AppDatabase(RuntimeEnvironment.getApplication()).updateOrderOutputJson("10009", "{\"result\":{}}");

        // "see more bookings" opens the list without extras
        ActivityController<CheckOrderListActivity> screen = Robolectric.buildActivity(CheckOrderListActivity.class).setup();
        View list = screen.get().getWindow().getDecorView();
        assertEquals(8, ((RecyclerView) list.findViewById(R.id.recyclerViewOrder)).getAdapter().getItemCount());
        // Row 6 is the seventh newest, 10007 at seven hours old.
        Intent detail = CheckOrderFragmentTest.clickRow(list, 6);
        assertEquals(CheckOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("10007", detail.getStringExtra("orderid"));

        // turning the device keeps one list
        assertEquals(1, screen.recreate().get().getSupportFragmentManager().getFragments().size());
    }
}
