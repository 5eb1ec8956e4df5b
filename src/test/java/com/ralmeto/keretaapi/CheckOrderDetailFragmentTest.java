/*
 * Robolectric tests of the order-detail screen, each run against the local stub server started
 * through AppHost. Each test first books a real order on the stub through its HTTP endpoints,
 * optionally stores it locally with AppUtils.saveRecord, then opens CheckOrderDetailActivity with
 * an "orderid" and "email" extra. Because the tests keep the StubState.Order object, they can
 * change its payment status on the server side between requests. That lets them check the screen
 * after a refresh, after a reply that is not JSON, after an error reply, and when the ticket is
 * resent or downloaded.
 */
package com.ralmeto.keretaapi;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralmeto.keretaapi.database.AppDatabase;
import com.ralmeto.keretaapi.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;

import stubserver.StubState;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckOrderDetailFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Starts the stub server before the database is touched, so every request the screen makes
        // during the test has somewhere to go.
        AppHost.startServer();
        // the app keeps its database connection in a static field, which outlives each test's application
        new AppDatabase(RuntimeEnvironment.getApplication()).getDatabase().delete("ms_order", null, null);
    }

    /**
     * Plain GET against the stub's base URL, returning the whole body decoded as UTF-8; the stream
     * is closed by try-with-resources even if reading fails.
     */
    static String get(String pathAndQuery) throws Exception {
        try (InputStream in = new URL(AppHost.startServer().baseUrl() + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /** an order as the booking form makes it in a new session: two adults and an infant on one train */
    static StubState.Order bookOrder(String email) throws Exception {
        // A session token is fetched first because add_order is keyed by it, and the resulting
        // cart is looked up again under the same token.
        String token = new Gson().fromJson(get("/apiv1/payexpress?method=getToken&secretkey=YOUR_SECRET_KEY"), JsonObject.class)
                .get("token").getAsString();
        get("/order/add_order?token=" + token + "&output=json&lang=id&flight_id=20-" + LocalDate.now().plusDays(30)
                + "-eksekutif&dewasa=2&anak=0&bayi=1&conSalutation=Mr&conFirstName=Budi&conLastName=Santoso&conPhone=08123456789"
                + "&conEmailAddress=" + email + "&titlea1=Mr&firstnamea1=Budi+Santoso&ida1=3171234567890001"
                + "&titlea2=Mrs&firstnamea2=Sari+Dewi&ida2=3171234567890002&titlei1=Ms&firstnamei1=Ani&birthdatei1="
                + LocalDate.now().minusYears(1));
        // Returns the stub's own order object rather than a copy of the reply, so later changes to
        // its fields show up in what the server sends next.
        return AppHost.startServer().state.sessions.get(token).cart;
    }

    static CheckOrderDetailActivity open(String orderId, String email) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckOrderDetailActivity.class)
                .putExtra("orderid", orderId).putExtra("email", email);
        // setup() drives the activity through create, start and resume, so its load request has
        // already been started when this returns.
        return Robolectric.buildActivity(CheckOrderDetailActivity.class, intent).setup().get();
    }

    /** the detail screen once it shows the order */
    static CheckOrderDetailActivity load(String orderId, String email) throws Exception {
        final CheckOrderDetailActivity activity = open(orderId, email);
        // The detail layout only becomes visible once a reply has been shown, so this wait covers
        // the asynchronous fetch.
        AppHost.waitUntil(() -> activity.findViewById(R.id.linearDetail).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static View firstRow(Activity activity) {
        ListView items = (ListView) activity.findViewById(R.id.listView1);
        // Asks the adapter for row 0 directly instead of finding a laid-out child, so the row
        // exists even when the ListView has not been measured.
        return items.getAdapter().getView(0, null, items);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheOrdersTrainsPassengersTotalAndStatusAndKeepsTheReply() throws Exception {
        StubState.Order order = bookOrder("budi@example.com");
        // A phone number on the first passenger is what the test expects to make that row's phone
        // section visible.
        order.items.get(0).passengers.get(0).phone = "08123456789";
        AppUtils.saveRecord(RuntimeEnvironment.getApplication(), "budi@example.com", 0, String.valueOf(order.id));
        // The id carries a leading "#" and the email differs in case from the booking; the test
        // still expects the detail to load and show "#" plus the id.
        CheckOrderDetailActivity activity = load("#" + order.id, "Budi@Example.com");
        final View screen = activity.getWindow().getDecorView();

        assertEquals("#" + order.id, text(screen, R.id.tvIdPesanan));
        assertEquals("IDR 307.500", text(screen, R.id.tvHargaTotal));
        assertEquals("UNPAID", text(screen, R.id.textViewStatus));
        assertEquals(1, ((ListView) activity.findViewById(R.id.listView1)).getAdapter().getCount());
        View row = firstRow(activity);
        assertEquals(order.items.get(0).book_code, text(row, R.id.textViewBookCode));
        // Builds the expected seat text from the stub's seat codes by dropping the "EKS-1-" prefix
        // and the remaining dashes, so a seat "EKS-1-12-A" becomes "12A" and the text reads "EKS 1
        // (12A,...)".
        String seats = String.join(",", order.items.get(0).seats).replace("EKS-1-", "").replace("-", "");
        assertEquals("EKS 1 (" + seats + ")", text(row, R.id.textViewSeatNumber));
        // Three passenger rows, matching the two adults and one infant booked in bookOrder.
        assertEquals(3, ((RecyclerView) row.findViewById(R.id.layoutPassenger)).getAdapter().getItemCount());
        View adult = OrderDetailFragmentTest.rebound((RecyclerView) row.findViewById(R.id.layoutPassenger), 2, 0);
        assertEquals(View.VISIBLE, adult.findViewById(R.id.layoutIdCard).getVisibility());
        assertEquals(View.VISIBLE, adult.findViewById(R.id.layoutPhone).getVisibility());
        assertEquals("", text(adult, R.id.tvPassengerType));
        // While the order is unpaid the resend button stays hidden; it appears only after the
        // refresh below reports "paid".
        assertEquals(View.GONE, row.findViewById(R.id.buttonResendTicket).getVisibility());
        // The fetched reply is also written into the stored order, so the local record carries the
        // latest payment status.
        String stored = new AppDatabase(activity).getOrders().get(0).output_json;
        assertEquals("unpaid", new Gson().fromJson(stored, JsonObject.class).getAsJsonObject("result").get("payment_status").getAsString());

        order.payment_status = "paid";
        // Clicking menu item 99 makes the screen fetch the order again, now that the stub reports
        // it as paid.
        shadowOf(activity).clickMenuItem(99);
        AppHost.waitUntil(() -> text(screen, R.id.textViewStatus).equals("PAID"));
        assertEquals(View.VISIBLE, firstRow(activity).findViewById(R.id.buttonResendTicket).getVisibility());
    }

    @Test
    public void aRefreshAnsweredWithAPageShowsTheConnectionErrorAndKeepsTheStoredReply() throws Exception {
        StubState.Order order = bookOrder("budi@example.com");
        AppUtils.saveRecord(RuntimeEnvironment.getApplication(), "budi@example.com", 0, String.valueOf(order.id));
        CheckOrderDetailActivity activity = load(String.valueOf(order.id), "budi@example.com");
        View screen = activity.getWindow().getDecorView();
        String stored = new AppDatabase(activity).getOrders().get(0).output_json;
        // For the duration of the try block the stub answers /check_order with an HTML page
        // instead of JSON; the override is closed once the refresh has settled.
        try (AutoCloseable portal = AppHost.answer("/check_order", "<html><body>Sign in to the network</body></html>")) {
            shadowOf(activity).clickMenuItem(99);
            // The wait ends either way the screen settles, shown detail or error text, so a
            // failure appears as an assertion rather than a timeout.
            AppHost.waitUntil(() -> activity.findViewById(R.id.linearDetail).getVisibility() == View.VISIBLE
                    || !text(screen, R.id.textViewError).isEmpty());
        }

        assertEquals(activity.getString(R.string.err_connectionError), text(screen, R.id.textViewError));
        // A reply that is not JSON must leave the stored reply exactly as the first load wrote it.
        assertEquals(stored, new AppDatabase(activity).getOrders().get(0).output_json);
    }

    @Test
    public void resendsTheETicketOfAPaidOrder() throws Exception {
        StubState.Order order = bookOrder("budi@example.com");
        order.payment_status = "paid";
        final CheckOrderDetailActivity activity = load(String.valueOf(order.id), "budi@example.com");
        View resend = firstRow(activity).findViewById(R.id.buttonResendTicket);
        resend.performClick();
        AppHost.waitUntil(() -> activity.getString(R.string.suc_resend_Success).equals(ShadowToast.getTextOfLatestToast()));

        // After the status changes to "refunded" the same button is clicked again, and the
        // server's refusal text is expected as the toast.
        order.payment_status = "refunded";
        resend.performClick();
        AppHost.waitUntil(() -> "No e-ticket for this order".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadsTheETicketPdfOnceStorageMayBeWritten() throws Exception {
        StubState.Order order = bookOrder("budi@example.com");
        order.payment_status = "paid";
        CheckOrderDetailActivity activity = load(String.valueOf(order.id), "budi@example.com");
        View download = firstRow(activity).findViewById(R.id.buttonDownloadTicket);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

        download.performClick();
        // Without the storage permission the first click only requests WRITE_EXTERNAL_STORAGE and
        // queues no download.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, downloads.getRequestCount());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        download.performClick();
        assertEquals(1, downloads.getRequestCount());
        StubState.Item item = order.items.get(0);
        String route = item.train.from + " - " + item.train.to;
        // Expected file name: the route "from - to", the item id in brackets, then the route again
        // with ".pdf"; from "A" to "B" with item 5 gives "A - B (5) A - B.pdf".
        assertEquals(route + " (" + item.id + ") " + route + ".pdf", shadowOf(downloads.getRequest(0)).getDestination().getLastPathSegment());
        String uri = shadowOf(downloads.getRequest(0)).getUri().toString();
        try (InputStream in = new URL(uri).openStream()) {
            // Fetches the queued download URI and checks only the four-byte "%PDF" header.
            assertEquals("%PDF", new String(in.readNBytes(4), UTF_8));
        }
    }

    @Test
    public void anErrorReplyIsShownAndRemovesTheStoredOrder() throws Exception {
        StubState.Order order = bookOrder("budi@example.com");
        AppUtils.saveRecord(RuntimeEnvironment.getApplication(), "budi@example.com", 0, String.valueOf(order.id));
        // The stored order belongs to budi, but the screen asks with sari's email, so the stub is
        // expected to answer with its error text.
        final CheckOrderDetailActivity activity = open("#" + order.id, "sari@example.com");
        AppHost.waitUntil(() -> text(activity.getWindow().getDecorView(), R.id.textViewError).equals("Order not found"));
        // The error reply also deletes the stored record, leaving the table empty.
        assertEquals(0, new AppDatabase(activity).getOrders().size());
    }
}
