/*
 * Runs the credit-card screen, whose WebView loads a preview page for the session's checkout
 * token. Browsing an unpaid order ends on a failure page and keeps the token. Browsing after
 * PaymentScreens.settle ends on a done address, empties the token and leaves a dialog whose
 * neutral button returns to TiketTabActivity. The window helper plays the page's request for a
 * popup through the WebChromeClient, so the test can check how popups are stacked over the page.
 */
package com.ralmeto.keretaapi;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentCreditCardActivityTest {

    private PaymentCreditCardActivity activity;
    private WebView web;
    private String token;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        activity = PaymentScreens.chosen(R.id.customCreditCard, PaymentCreditCardActivity.class);
        web = (WebView) activity.findViewById(R.id.webview);
        token = PaymentScreens.prefs().getString("Token", "");
    }

    @Test
    public void unpaidCardPaymentEndsOnItsFailurePage() throws Exception {
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded.endsWith("&checkouttoken=" + token + "&output=json&lang=id&Preview"));
        // The preview is fetched directly over HTTP, the way the WebView would fetch it, so the
        // total row can be read.
        assertTrue(PaymentScreens.page(loaded).contains("<td>Total</td><td>IDR 167.500</td>"));
        List<String> reached = PaymentScreens.browse(web);
        // browse returns every address handed to the WebViewClient, so the last one is where the
        // walk stopped.
        assertTrue(reached.get(reached.size() - 1).endsWith("&status=300"));
        assertTrue(PaymentScreens.page(shadowOf(web).getLastLoadedUrl()).contains("Pembayaran gagal"));
        // A failed payment leaves the session's token in place.
        assertEquals(token, PaymentScreens.prefs().getString("Token", null));
        assertTrue(PaymentScreens.screenshot(activity).startsWith("Screenshot Saved at "));
    }

    /** the popup that the page's window request gets */
    private WebView window() {
        // onCreateWindow receives the transport as the message's obj. The client puts the popup's
        // WebView into it, and getWebView reads that WebView back.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        return transport.getWebView();
    }

    @Test
    public void eachPopupCoversThePageUntilThePageClosesIt() {
        ViewGroup frame = (ViewGroup) web.getParent();
        int views = frame.getChildCount();
        window();
        WebView second = window();
        // Two popups were opened but only one child was added, so the second takes the first one's
        // place at the index just past the page's original children.
        assertEquals(views + 1, frame.getChildCount());
        assertEquals(second, frame.getChildAt(views));
        // When the page closes the popup, it is removed and the frame returns to its starting
        // count.
        shadowOf(web).getWebChromeClient().onCloseWindow(second);
        assertEquals(views, frame.getChildCount());
    }

    @Test
    public void paidCardPaymentCompletesAndReturnsToTheTabs() throws Exception {
        PaymentScreens.settle();
        List<String> reached = PaymentScreens.browse(web);
        assertTrue(reached.get(reached.size() - 1).contains("/done/indonesiaflight?"));
        assertEquals("", PaymentScreens.prefs().getString("Token", null));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(PaymentScreens.prefs().getString("orderID", "")));
        assertEquals(TiketTabActivity.class.getName(), PaymentScreens.press(DialogInterface.BUTTON_NEUTRAL).getComponent().getClassName());
    }
}
