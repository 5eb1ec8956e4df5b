/*
 * Robolectric tests of the main tabbed screen: start-up requests, tab and drawer navigation,
 * extras that choose the opening tab or show a what's-new dialog, logout, the feedback mail and
 * the two-press back exit. setUp starts a server before each test and keeps it, so the what's-new
 * test can build an image URL from its base URL. Tests build the activity through start, read
 * shared state from the app's private preferences, and read launched intents from the activity's
 * shadow. Asynchronous work is awaited with AppHost.waitUntil, and the main looper is idled
 * wherever a dialog click posts its effect.
 */
package com.ralmeto.keretaapi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmeto.keretaapi.database.AppDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TiketTabActivityTest {

    /**
     * Kept so the what's-new test can build an image URL from its base URL.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
    }

    private static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.pref_key), Context.MODE_PRIVATE);
    }

    private static TiketTabActivity start(Intent intent) {
        return Robolectric.buildActivity(TiketTabActivity.class, intent).setup().get();
    }

    private static Intent mainScreen() {
        return new Intent(RuntimeEnvironment.getApplication(), TiketTabActivity.class);
    }

    private static Menu drawer(TiketTabActivity activity) {
        // The drawer's menu; performIdentifierAction on it invokes an item as if it had been
        // chosen.
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /** the latest what's-new dialog (the search tab shows its progress dialog after it) */
    private static Dialog whatsNew() {
        // Keeps the last shown dialog that contains R.id.textview, which skips later dialogs
        // without that view; it stays null if no dialog has one.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.textview) != null) found = dialog;
        }
        return found;
    }

    @Test
    public void launcherGetsTokenAndStationsAndShowsSearchForm() throws Exception {
        final TiketTabActivity activity = Robolectric.buildActivity(TiketTabActivity.class).setup().get();
        final AppDatabase db = new AppDatabase(activity);
        // The token is read only once all nine stations are stored, after the start-up requests
        // have run.
        AppHost.waitUntil(() -> db.countStations() == 9);

        String token = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE)
                .getString("Token", "");
        assertFalse(token.isEmpty());
        EditText origin = (EditText) activity.findViewById(R.id.editTextDari);
        EditText destination = (EditText) activity.findViewById(R.id.editTextKe);
        // The form opens with GMR as origin, BD as destination and a departure date already filled
        // in.
        assertEquals("Jakarta Pusat (GMR) - Gambir", origin.getText().toString());
        assertEquals("Bandung (BD) - Bandung", destination.getText().toString());
        assertFalse(((EditText) activity.findViewById(R.id.editTextPergi)).getText().toString().isEmpty());
    }

    @Test
    public void tabsAndDrawerItemsSwitchTheTabWithTheDrawerHighlightFollowing() {
        TiketTabActivity activity = start(mainScreen());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        Menu drawer = drawer(activity);

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(drawer.findItem(R.id.menu_cart).isChecked());

        drawer.performIdentifierAction(R.id.menu_check_order, 0);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(drawer.findItem(R.id.menu_check_order).isChecked());

        drawer.performIdentifierAction(R.id.menu_search_flight, 0);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(drawer.findItem(R.id.menu_search_flight).isChecked());
        assertFalse(drawer.findItem(R.id.menu_check_order).isChecked());
    }

    @Test
    public void openedForTheCartOrCheckOrderShowsThatTab() {
        // as the seat change and the virtual account screens open it
        TiketTabActivity cart = start(mainScreen().putExtra("cart", true).putExtra("order", true));
        assertEquals(1, ((ViewPager) cart.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(drawer(cart).findItem(R.id.menu_cart).isChecked());

        TiketTabActivity checkOrder = start(mainScreen().putExtra("checkorder", true));
        assertEquals(2, ((ViewPager) checkOrder.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(drawer(checkOrder).findItem(R.id.menu_check_order).isChecked());
    }

    @Test
    public void drawerItemsOpenSettingsPromosScannerAndArticlesWhichClearsTheArticleBadge() throws Exception {
        TiketTabActivity activity = start(mainScreen());
        // Waits for the article request to report new articles, so the badge is showing before the
        // drawer is used.
        AppHost.waitUntil(() -> prefs().getInt("articleHasNewTotal", 0) > 0);
        View badge = drawer(activity).findItem(R.id.menu_article).getActionView();
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Items and screens are paired by index. Each start is read straight after its click
        // because getNextStartedActivity takes the oldest recorded intent.
        int[] items = {R.id.menu_setting, R.id.menu_promo, R.id.menu_scanpromo, R.id.menu_article};
        Class<?>[] screens = {SettingPreferences.class, PromoActivity.class, QRCodeActivity.class, ArticleActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer(activity).performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Opening articles resets articleHasNewTotal to 0 and hides the badge.
        assertEquals(0, prefs().getInt("articleHasNewTotal", 0));
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void logoutShowsOnlyWhenLoggedInAndAsksBeforeClearingTheSession() throws Exception {
        // The logged-in state is seeded before start so the drawer shows the logout item.
        prefs().edit().putBoolean("status_login", true).putString("emailLoginAddress", "budi@mail.example").commit();
        TiketTabActivity activity = start(mainScreen());
        // Waits for a token, so the confirmed logout below has one to clear.
        AppHost.waitUntil(() -> !prefs().getString("Token", "").isEmpty());
        assertTrue(drawer(activity).findItem(R.id.menu_logout).isVisible());

        drawer(activity).performIdentifierAction(R.id.menu_logout, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_log_out_confirm), shadowOf(dialog).getMessage().toString());
        // Declining leaves the session intact; idling the looper first runs anything the click
        // posted.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("status_login", false));

        drawer(activity).performIdentifierAction(R.id.menu_logout, 0);
        // Confirming empties Token, clears status_login, sets status_guest and removes the stored
        // email.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs().getString("Token", null));
        assertFalse(prefs().getBoolean("status_login", true));
        assertTrue(prefs().getBoolean("status_guest", false));
        assertFalse(prefs().contains("emailLoginAddress"));

        Intent restart = shadowOf(activity).getNextStartedActivity();
        // The restart uses exactly NEW_TASK plus CLEAR_TOP, and the restarted screen hides the
        // logout item.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags());
        assertFalse(drawer(start(restart)).findItem(R.id.menu_logout).isVisible());
    }

    @Test
    public void feedbackMailCarriesTheDeviceDetails() {
        TiketTabActivity activity = start(mainScreen());
        drawer(activity).performIdentifierAction(R.id.menu_feedback, 0);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body lists the OS release, SDK level, version code 1 and version name 1.0 in that
        // order, one per line, followed by the device line.
        assertTrue(text, text.contains("OS Version : " + Build.VERSION.RELEASE + "\nApp SDK Version : " + Build.VERSION.SDK_INT
                + "\nApp Version : 1\nApp Version Name: 1.0\nDevice Version: "));
    }

    @Test
    public void whatsNewMessageShowsWithItsImageOrWithoutOne() throws Exception {
        // The message and image_url extras open the what's-new dialog, whose image is loaded from
        // the server.
        start(mainScreen().putExtra("message", "Jadwal baru").putExtra("image_url", server.baseUrl() + "/images/train.png"));
        Dialog dialog = whatsNew();
        assertEquals("Jadwal baru", ((TextView) dialog.findViewById(R.id.textview)).getText().toString());
        final ImageView image = (ImageView) dialog.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        // the placeholder first, then the picture from the server
        AppHost.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.ic_train);

        // Without image_url the dialog still shows the message, with its image view gone.
        start(mainScreen().putExtra("message", "Tanpa gambar"));
        dialog = whatsNew();
        assertEquals("Tanpa gambar", ((TextView) dialog.findViewById(R.id.textview)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.imageView).getVisibility());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        TiketTabActivity activity = start(mainScreen());
        // A first back press only warns with a toast. After 2 seconds of idling, the next press
        // warns again instead of exiting, so presses 2 seconds apart count separately; a press
        // right after that one finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.back_to_exit), ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
