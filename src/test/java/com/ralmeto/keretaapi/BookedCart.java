package com.ralmeto.keretaapi;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;
import stubserver.StubState;

import static org.robolectric.Shadows.shadowOf;

/**
 * A cart made the way the app makes it: a session token from the server and trains booked with the
 * booking form's parameters (/order/add_order); then the cart tab opened on that token. Each booking
 * group takes a day of its own, so the first booking of a day gets the first seats of wagon 1.
 */
final class BookedCart {
    private static final AtomicInteger days = new AtomicInteger(40);

    final StubServer server;
    final String token;
    final LocalDate date;

    BookedCart() throws Exception {
        this(LocalDate.now().plusDays(days.incrementAndGet()));
    }

    /** a cart of another session that books on the same day */
    BookedCart(LocalDate date) throws Exception {
        this.date = date;
        server = AppHost.startServer();
        token = SearchTab.get("/apiv1/payexpress?method=getToken&secretkey=YOUR_SECRET_KEY").getString("token");
    }

    /** books the TAKSAKA of train_no 7 on this cart's day for the adults, as AddOrderActivity sends it */
    BookedCart book(String... adults) {
        Map<String, String> p = new HashMap<>();
        String[] fixed = {"token", token, "output", "json", "lang", "id", "flight_id", "7-" + date + "-eksekutif",
                "dewasa", String.valueOf(adults.length), "anak", "0", "bayi", "0", "conSalutation", "Mr",
                "conFirstName", "Budi", "conLastName", "Santoso", "conPhone", "08123456789", "conEmailAddress", "budi@example.com"};
        for (int i = 0; i < fixed.length; i += 2) p.put(fixed[i], fixed[i + 1]);
        for (int i = 1; i <= adults.length; i++) {
            p.put("titlea" + i, "Mr");
            p.put("firstnamea" + i, adults[i - 1]);
            p.put("ida" + i, "31710000000000" + i);
        }
        new HttpRequestClient(AppConfig.baseUrl + "/order/add_order", 30).getUrl("", p);
        return this;
    }

    StubState.Session session() {
        return server.state.sessions.get(token);
    }

    StubState.Item item(int index) {
        return session().cart.items.get(index);
    }

    /** logs the session in through the checkout sign-in call */
    void logIn(String email) throws Exception {
        SearchTab.get("/checkout/checkout_customer?order_id=" + session().cart.id + "&token=" + token
                + "&email=" + email + "&password=secret&flagLogin=1&output=json");
    }

    /** the app with this token stored, opened on the cart tab (as ChangeSeatActivity and AddOrderActivity open it) */
    TiketTabActivity openCart() throws Exception {
        SearchTab.closeDatabase();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.pref_key), Context.MODE_PRIVATE).edit().putString("Token", token).commit();
        TiketTabActivity activity = Robolectric.buildActivity(TiketTabActivity.class,
                new Intent(app, TiketTabActivity.class).putExtra("cart", true)).setup().get();
        View cart = cartFragment(activity).getView();
        AppHost.waitUntil(() -> ((ListView) cart.findViewById(R.id.listViewDetail)).getCount() > 1
                || cart.findViewById(R.id.textViewInformation).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** presses the cart's checkout button; the intent of the screen it opens */
    static Intent checkout(TiketTabActivity activity) throws Exception {
        cartFragment(activity).getView().findViewById(R.id.buttonCheckout).performClick();
        Intent[] next = new Intent[1];
        AppHost.waitUntil(() -> (next[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    static OrderDetailFragment cartFragment(TiketTabActivity activity) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof OrderDetailFragment) return (OrderDetailFragment) f;
        }
        throw new AssertionError("no cart tab");
    }
}
