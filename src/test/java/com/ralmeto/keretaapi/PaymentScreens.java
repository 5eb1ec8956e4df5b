package com.ralmeto.keretaapi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralmeto.keretaapi.gson.gSonMyOrder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the payment screens' tests share: a session whose cart is booked the way the booking form books
 * it, the screen that the app starts next, and the walk a WebView makes through the payment pages.
 */
final class PaymentScreens {

    private PaymentScreens() {
    }

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.pref_key), Context.MODE_PRIVATE);
    }

    static JsonObject get(String pathAndQuery) throws Exception {
        return JsonParser.parseString(page(AppHost.startServer().baseUrl() + pathAndQuery)).getAsJsonObject();
    }

    /** flight_id of the train a week from now, in the executive class */
    static String train(String trainNo) {
        return trainNo + "-" + LocalDate.now().plusDays(7) + "-eksekutif";
    }

    /**
     * A new session, which the app holds as its token, with a cart of the trains (one adult), and the
     * /order reply's myorder, which the cart's checkout hands to PaymentActivity.
     */
    static gSonMyOrder cart(String... flightIds) throws Exception {
        session();
        return book(flightIds);
    }

    /** a new session, which the app holds as its token */
    static void session() throws Exception {
        String token = get("/apiv1/payexpress?method=getToken&secretkey=YOUR_SECRET_KEY&output=json").get("token").getAsString();
        prefs().edit().putString("Token", token).commit();
    }

    /** the trains booked into the session's cart, for one adult, and the /order reply's myorder */
    static gSonMyOrder book(String... flightIds) throws Exception {
        String token = prefs().getString("Token", "");
        JsonObject added = get("/order/add_order?token=" + token + "&output=json&lang=id&flight_id=" + flightIds[0]
                + (flightIds.length > 1 ? "&ret_flight_id=" + flightIds[1] : "") + "&dewasa=1&anak=0&bayi=0&conSalutation=Tuan"
                + "&conFirstName=Budi&conLastName=Santoso&conPhone=08123456789&conEmailAddress=budi%40example.com"
                + "&titlea1=Tuan&firstnamea1=Budi+Santoso&ida1=3171234567890001");
        assertEquals("200", added.getAsJsonObject("diagnostic").get("status").getAsString());
        return new Gson().fromJson(get("/order?token=" + token + "&output=json&lang=id").get("myorder"), gSonMyOrder.class);
    }

    static Intent intent(Class<? extends Activity> screen, gSonMyOrder order) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("myorder", order);
    }

    /** the intent of the screen that the app started last, carried through a Parcel as between two screens */
    static Intent started(Class<? extends Activity> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent carried = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return carried;
    }

    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        return Robolectric.buildActivity(screen, started(screen)).setup();
    }

    /** the screen of a method for a new cart of one train, opened as the user opens it: by its button on PaymentActivity */
    static <T extends Activity> T chosen(int button, Class<T> screen) throws Exception {
        return choose(button, screen).get();
    }

    /** the same, with its controller */
    static <T extends Activity> ActivityController<T> choose(int button, Class<T> screen) throws Exception {
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class,
                intent(PaymentActivity.class, cart(train("20")))).setup().get();
        AppHost.waitUntil(() -> payment.findViewById(button).hasOnClickListeners());
        payment.findViewById(button).performClick();
        return open(screen);
    }

    /** the screen recreated as a rotation recreates it, which opens no other screen */
    static <T extends Activity> T rotate(ActivityController<T> screen) {
        screen.recreate();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return screen.get();
    }

    /** leaves the screen, which returns to the tabs */
    static void leave(ActivityController<? extends Activity> screen) {
        screen.get().finish();
        screen.destroy();
        started(TiketTabActivity.class);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * saves the screen's screenshot by its menu item, with the storage permission granted; returns the toast.
     * Robolectric's WebView takes no size from the layout, so it gets the size a device's would.
     */
    static String screenshot(Activity screen) {
        View web = screen.findViewById(R.id.webview);
        if (web != null) {
            web.setRight(web.getLeft() + 320);
            web.setBottom(web.getTop() + 400);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).clickMenuItem(99);
        return ShadowToast.getTextOfLatestToast();
    }

    /** presses the button of the dialog shown last and returns the screen that the app started next, if any */
    static Intent press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** the HTML that a WebView shows for the address */
    static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /** the bank's word that the order of the screen now open is paid, which the billing stand-in takes only from a test */
    static void settle() throws Exception {
        AppHost.startServer().state.orders.get(Long.parseLong(prefs().getString("orderID", ""))).payment_status = "paid";
    }

    /**
     * What a WebView does with the page that the screen loaded: it fetches the page and follows its
     * link, and it hands each address reached, by a link or a redirect, to the screen's WebViewClient,
     * going on while the client loads it. Returns the addresses handed over.
     */
    static List<String> browse(WebView view) throws Exception {
        List<String> reached = new ArrayList<>();
        String url = shadowOf(view).getLastLoadedUrl();
        while (url != null) {
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            page.setInstanceFollowRedirects(false);
            String next = page.getHeaderField("Location");
            if (next == null) {
                Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(page.getInputStream().readAllBytes(), UTF_8));
                next = link.find() ? link.group(1) : null;
            }
            page.disconnect();
            if (next == null) break;
            reached.add(next);
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next);
            url = next.equals(shadowOf(view).getLastLoadedUrl()) ? next : null;
        }
        return reached;
    }
}
