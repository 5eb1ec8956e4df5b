/*
 * Robolectric tests of the check-order tab inside TiketTabActivity. They cover its form checks,
 * the prefill from saved preferences, and the list of recent orders read from the local ms_order
 * table. The store helper writes orders the same way the payment flow does and then backdates
 * their add_time, so the tests can check ordering, the five-row limit, and how unpaid orders older
 * than 72 hours are dropped. clickRow is shared with the list-screen test and returns the intent a
 * row click started.
 */
package com.ralmeto.keretaapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmeto.keretaapi.database.AppDatabase;
import com.ralmeto.keretaapi.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import stubserver.StubState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckOrderFragmentTest {

    private Context app;
    /**
     * Set by openTab; the tests read it to see which activity the tab started.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // the app keeps its database connection in a static field, which outlives each test's application
        new AppDatabase(app).getDatabase().delete("ms_order", null, null);
    }

    /** an order stored as the payment screen stores it, hoursAgo hours ago; paid when its stored reply says so */
    static void store(String orderId, String email, int hoursAgo, boolean paid) {
        AppUtils.saveRecord(RuntimeEnvironment.getApplication(), email, 0, orderId);
        AppDatabase db = new AppDatabase(RuntimeEnvironment.getApplication());
        // Rewrites add_time after saving so the record looks hoursAgo hours old; the long literal
        // keeps the product from overflowing, e.g. 73 hours gives 262,800,000 ms.
        db.getDatabase().execSQL("update ms_order set add_time = ? where order_id = ?",
                new Object[]{AppUtils.formatDateTime(new Date(System.currentTimeMillis() - hoursAgo * 3_600_000L)), orderId});
        // Only paid orders get a stored reply with a payment status of "paid"; unpaid ones keep
        // whatever saveRecord stored.
        if (paid) db.updateOrderOutputJson(orderId, "{\"result\":{\"payment_status\":\"paid\"}}");
    }

    /** the check-order tab, as the main screen opens it after a payment */
    private View openTab() {
        Intent intent = new Intent(app, TiketTabActivity.class).putExtra("checkorder", true);
        TiketTabActivity tabs = Robolectric.buildActivity(TiketTabActivity.class, intent).setup().get();
        activity = tabs;
        // The tab is found by type among the fragment manager's fragments, so the test does not
        // depend on the tab's position.
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CheckOrderFragment) return fragment.getView();
        }
        throw new AssertionError("no check-order tab");
    }

    static Intent clickRow(View list, int position) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerViewOrder);
        // Scrolling and then idling the main looper lets the RecyclerView lay out the target row;
        // without it findViewHolderForAdapterPosition can return null for rows off screen.
        rows.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Reads the started intent from the application, which sees starts from both the tab
        // activity and the list activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void checksTheLastOrderPrefilledFromThePayment() throws Exception {
        StubState.Order order = CheckOrderDetailFragmentTest.bookOrder("budi@example.com");
        String id = String.valueOf(order.id);
        store(id, "budi@example.com", 0, false);
        // commit() writes synchronously, so the prefilled email and order id exist before the tab
        // is created.
        app.getSharedPreferences(app.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                .putString("emailLoginAddress", "budi@example.com").putString("orderID", id).commit();
        View tab = openTab();
        assertEquals("budi@example.com", text(tab, R.id.editTextEmail));
        assertEquals(id, text(tab, R.id.editTextOrderId));

        tab.findViewById(R.id.buttonCheckOrder).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        final Activity detail = Robolectric.buildActivity(CheckOrderDetailActivity.class, next).setup().get();
        AppHost.waitUntil(() -> text(detail.getWindow().getDecorView(), R.id.tvIdPesanan).equals("#" + id));
    }

    @Test
    public void anEmptyFieldOrMalformedEmailGetsItsErrorAndNothingOpens() {
        View tab = openTab();
        EditText email = (EditText) tab.findViewById(R.id.editTextEmail), orderId = (EditText) tab.findViewById(R.id.editTextOrderId);
        View check = tab.findViewById(R.id.buttonCheckOrder);
        check.performClick();
        // Checks come in order: empty email first, then empty order id, then a malformed email,
        // and each click reports only the first failing one.
        assertEquals(app.getString(R.string.err_email_empty), email.getError().toString());

        email.setText("budi@example.com");
        check.performClick();
        assertEquals(app.getString(R.string.err_orderid_empty), orderId.getError().toString());

        orderId.setText("#10001");
        email.setText("budi.example.com");
        check.performClick();
        assertEquals(app.getString(R.string.err_email_wrong), email.getError().toString());
        // None of the failed checks opens the detail screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recentOrdersOpenTheirDetail() {
        store("10001", "budi@example.com", 2, false);
        store("10002", "sari@example.com", 1, true);
        View tab = openTab();
        assertEquals(2, ((RecyclerView) tab.findViewById(R.id.recyclerViewOrder)).getAdapter().getItemCount());
        assertEquals(View.GONE, tab.findViewById(R.id.textViewHistoryOrder).getVisibility());

        // Row 0 is 10002 because it was stored one hour ago against two hours for 10001, so newest
        // rows come first.
        Intent detail = clickRow(tab, 0);
        assertEquals(CheckOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("10002", detail.getStringExtra("orderid"));
        assertEquals("sari@example.com", detail.getStringExtra("email"));
    }

    @Test
    public void showsFiveRecentOrdersAndSeeMoreOpensTheFullList() {
        // Six orders, stored 1 to 6 hours ago; the tab shows only five and links to the full list.
        for (int i = 1; i <= 6; i++) store("1000" + i, "budi@example.com", i, false);
        View tab = openTab();
        assertEquals(5, ((RecyclerView) tab.findViewById(R.id.recyclerViewOrder)).getAdapter().getItemCount());
        tab.findViewById(R.id.textViewHistoryOrder).performClick();
        assertEquals(CheckOrderListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpaidOrdersOlderThan72HoursAreDropped() {
        // 10001 is unpaid and 73 hours old, so it is dropped; 10002 at 71 hours stays, and 10003
        // stays despite 100 hours because it is paid.
        store("10001", "budi@example.com", 73, false);
        store("10002", "budi@example.com", 71, false);
        store("10003", "budi@example.com", 100, true);
        View tab = openTab();
        assertEquals(2, ((RecyclerView) tab.findViewById(R.id.recyclerViewOrder)).getAdapter().getItemCount());
        // Dropping also deletes the record from the database, so only two rows remain stored.
        assertEquals(2, new AppDatabase(app).getOrders().size());
        assertEquals("10002", clickRow(tab, 0).getStringExtra("orderid"));
    }
}
