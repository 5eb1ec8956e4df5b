/*
 * Loads a virtual-account payment page with the saved checkout token, language and currency, and
 * watches its navigation for the checkout confirmation and done pages. Leaving before either page
 * was reached just finishes. After it, the token moves to "OldToken", "Token" is cleared and
 * "AlreadyBooked" is set, and an undismissable dialog opens TiketTabActivity with "checkorder".
 * Windows that the page opens are hosted in a second WebView stacked over the page in the same
 * frame. A menu item saves a screenshot of the page once storage permission is granted.
 */
package com.ralmeto.keretaapi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralmeto.keretaapi.gson.gSonMyOrder;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.Logger;
import com.ralmeto.keretaapi.util.PermissionUtil;

/**
 * Shows the virtual account payment page in a web view.
 */
public class PaymentVirtualAccountDetailActivity extends BaseActivity {
    /**
     * Intent key for the toolbar title; it is not final, so it can be reassigned.
     */
    public static String TOOLBAR_EXTRA_KEY = "toolbar";

    private WebView webView;
    private Toolbar toolbar;
    private SharedPreferences preferences;
    /**
     * checkoutToken comes from the "Token" preference in onCreate, and showExitDialog moves it to
     * "OldToken" once payment completes.
     */
    private String checkoutToken = "", paymentUrl = "";
    private WebView popupWebView = null;
    private FrameLayout webViewFrame;
    private gSonMyOrder myOrder;
    private ProgressBar progressBar;
    private String toolbarTitle = "";
    String orderId = "";
    /**
     * Set only by the page's navigation, and it decides what showExitDialog does.
     */
    private Boolean paymentCompleted = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activiy_payment_creditcard);
        analytics.trackScreen("/PaymentVirtualAccountActivity");
        toolbarTitle = getIntent().getStringExtra(TOOLBAR_EXTRA_KEY);
        webViewFrame = (FrameLayout) findViewById(R.id.webview_frame);
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog();
            }
        });

        setTitles(toolbarTitle, null);

        paymentUrl = getIntent().getStringExtra("url");
        preferences = getSharedPreferences(getString(R.string.pref_key),
                Context.MODE_PRIVATE);
        checkoutToken = preferences.getString("Token", "");
        myOrder = getIntent().getParcelableExtra("myorder");
        // The "myorder" extra must be present, because it is read before the URL check.
        orderId = myOrder.order_id;

        // finish() only schedules the close, so onCreate returns here rather than load no page.
        if (paymentUrl == null) {
            finish();
            AppUtils.showLongToast(getApplicationContext(),
                    R.string.err_connectionError);
            return;
        }

        // Returns true for every URL, so the WebView never loads on its own.
        // "checkout_confirmation" only sets the flag and still loads. "checkout_done" sets it and
        // shows the exit dialog without loading. Any other URL loads with the progress bar unless
        // it contains "indonesiaflight" in any case, which is then not loaded at all.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug("zz", "Url : " + url);
                if (url.contains("checkout_confirmation")) {
                    paymentCompleted = true;
                }
                if (url.contains("checkout_done")) {
                    paymentCompleted = true;
                    showExitDialog();
                } else {
                    if (!url.toLowerCase().contains(
                            "IndonesiaFlight".toLowerCase())) {
                        progressBar.setVisibility(View.VISIBLE);
                        view.loadUrl(url);
                    }
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress runs from 0 to 100, so the bar hides only when loading is complete.
                if (progress > 99)
                    progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog,
                                          boolean userGesture, Message resultMsg) {
                // Each window request gets a new popup, which takes the place of one still open.
                // The popup is stacked over the main page in the frame until the page closes it.
                if (popupWebView != null)
                    webViewFrame.removeView(popupWebView);
                popupWebView = new WebView(PaymentVirtualAccountDetailActivity.this);
                popupWebView.setVerticalScrollBarEnabled(false);
                popupWebView.setHorizontalScrollBarEnabled(false);
                popupWebView
                        .setWebViewClient(new SslLogWebViewClient());
                popupWebView.getSettings().setJavaScriptEnabled(true);
                popupWebView.getSettings().setDomStorageEnabled(true);
                // The popup fills the frame and so covers the main page.
                popupWebView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT));
                webViewFrame.addView(popupWebView);
                // Handing the new view back through the transport and sending the message lets the
                // requesting page load its window there.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                // The page closed its popup, which leaves the frame and uncovers the page.
                webViewFrame.removeView(window);
                popupWebView = null;
            }

        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(false);
        // The base URL is expected to carry a query already, since parameters are joined with "&";
        // the token is appended without encoding.
        webView.loadUrl(paymentUrl + "&checkouttoken=" + checkoutToken
                + "&lang=" + getLanguageCode() + "&currency=IDR&output=json");
        // the checkout token is left out of the log
        Logger.debug("zz", paymentUrl
                + "&lang=" + getLanguageCode() + "&currency=IDR&output=json");
    }

    /**
     * Used for popup windows only. Returning false from shouldOverrideUrlLoading lets each popup
     * load its own links.
     */
    private class SslLogWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String host = Uri.parse(url).getHost();
            if (host == null)
                ;
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            Logger.debug("onReceivedSslError", "onReceivedSslError");
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Called from back, the toolbar arrow and the "checkout_done" page. commit() writes the three
     * preferences synchronously before the dialog appears. The dialog cannot be cancelled, and
     * only its Ok leaves, by starting TiketTabActivity from the application context, which needs
     * NEW_TASK.
     */
    private void showExitDialog() {
        if (paymentCompleted) {
            SharedPreferences settings = getSharedPreferences(
                    getString(R.string.pref_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("OldToken", checkoutToken);
            editor.putString("Token", "");
            editor.putBoolean("AlreadyBooked", true);
            editor.commit();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    AppUtils.showLongMessageToast(getApplicationContext(), getString(R.string.Tiket_PAYMENT_VA_Success));
                    Intent i = new Intent(getApplicationContext(),
                            TiketTabActivity.class);
                    i.putExtra("checkorder", true);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            });
            builder.setCancelable(false);
            builder.setMessage(String.format(getString(R.string.payment_dialog), orderId));
            builder.setTitle(R.string.payment_dialog_attention);
            builder.show();

        } else {
            // Without a completed payment the screen just closes, and no preference is changed.
            finish();
        }
    }

    private Bitmap screenshot;

    private static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 99 is matched in onOptionsItemSelected to take a screenshot.
        android.view.SubMenu subMenuShare = menu.addSubMenu(0, 99, 0, "Share");
        subMenuShare.setIcon(R.drawable.ic_screenshot).getItem()
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case 99:
                requestScreenshot();
                result = true;
                break;
            // Up finishes directly on Honeycomb and later, without the exit dialog that back and
            // the toolbar arrow show.
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the action bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    finish();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Request code 100 is matched in onRequestPermissionsResult, which captures once the
     * permission is granted.
     */
    private void requestScreenshot() {
        if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            captureScreenshot();
        } else {
            PermissionUtil.requestPermissions(this, storagePermissions, 100);
        }
    }

    private void captureScreenshot() {
        try {
            // Captures the main WebView only, not an open popup. Any failure while capturing or
            // saving is printed, and no toast is shown.
            screenshot = lib.screenshot.helper.ScreenshotHelper.getInstance().capture(webView);
            Toast.makeText(PaymentVirtualAccountDetailActivity.this, "Screenshot Saved at " + lib.screenshot.helper.ScreenshotHelper.getInstance().saveBitmap(PaymentVirtualAccountDetailActivity.this, screenshot, "TKA").getAbsolutePath(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                PermissionUtil.handleResult(grantResults, new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // grantResults[0] is checked again inside onGranted, so the capture runs
                        // only when the first permission asked for was granted.
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            captureScreenshot();
                        }
                    }

                    @Override
                    public void onDenied() {
                        Toast.makeText(PaymentVirtualAccountDetailActivity.this, getResources().getString(R.string.fragment_scan_qrcode_permissionStorageFailed), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }
}
