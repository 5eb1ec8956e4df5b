/*
 * Runs a web payment page in a WebView. It loads the intent URL with the stored token, language
 * and output flags appended. Every redirect is intercepted: one containing the marker text blanks
 * the stored token the same way the form-based payment screen does, then shows a dialog that leads
 * to TiketTabActivity. Windows the page opens become a second WebView stacked over the first in
 * the same frame. The "cc" extra chooses the title and the tracked screen name.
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
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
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

import lib.screenshot.helper.ScreenshotHelper;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.PermissionUtil;

public class PaymentCreditCardActivity extends BaseActivity {
	private String token = "";
	private String url = "";
	/**
	 * From the "order_id" extra, and only used in the success dialog message.
	 */
	private String orderId = "";

	private WebView webView;
	/**
	 * The window the page opened most recently, or null when none is open; onCreateWindow and
	 * onCloseWindow keep it in step with the frame.
	 */
	private WebView popupWebView = null;

	private SharedPreferences prefs;

	private FrameLayout webViewFrame;

	private ProgressBar progressBar;
	
	private Bitmap screenshot;

	private static final String[] storagePermissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activiy_payment_creditcard);

		// Defaults to 1, which keeps the card title. Any other value switches to the debit title
		// and a different analytics screen.
		int cc = getIntent().getIntExtra("cc", 1);

		if(cc == 1)
		{
			resetTitle();

			analytics.trackScreen("/PaymentCreditCardActivity");
		}
		else
		{
			setActionBarTitle(getString(R.string.Tiket_PAYMENT_Online_BTN_Debit));

			analytics.trackScreen("/PaymentBTNActivity");
		}

		prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
		token = prefs.getString("Token", "");

		url = getIntent().getStringExtra("url");
		orderId = getIntent().getStringExtra("order_id");

		// Without a URL there is nothing to load, so the screen closes before any view is looked
		// up.
		if(url == null)
		{
			AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
			PaymentCreditCardActivity.this.finish();
			return;
		}

		webViewFrame = (FrameLayout) findViewById(R.id.webview_frame);
		webView = (WebView) findViewById(R.id.webview);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		webView.setWebViewClient(new WebViewClient() {
			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {	
				Log.d("zz", "redirect Url : " + url);
				// The match is case-insensitive and can fall anywhere in the URL, including its
				// query string.
				if(url.toLowerCase().contains("indonesiaflight".toLowerCase()))
				{

					//remove token
					SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).edit();
					editor.putString("OldToken", token);
					editor.putString("Token", "");
					editor.commit();

					try
					{
						showPaymentSuccessDialog();
					}
					catch (Exception e)
					{
						// If the dialog cannot be shown, the same success toast and navigation run
						// directly.
						e.printStackTrace();

						AppUtils.showLongToast(getApplicationContext(), getString(R.string.Tiket_PAYMENT_CreditCard_Success));
						
						Intent i = new Intent(getApplicationContext(), TiketTabActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}

				}
				else
				{
					progressBar.setVisibility(View.VISIBLE);

					view.loadUrl(url);
				}
	            return true;
	        }
	    });

		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged (WebView view, int newProgress) {
				// Hidden from 99 onwards rather than waiting for 100.
				if(newProgress >= 99) {
					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
	       	public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// Each window request gets a new popup, which takes the place of one still open.
				if (popupWebView != null)
					webViewFrame.removeView(popupWebView);

				popupWebView = new WebView(getApplicationContext());
				popupWebView.setVerticalScrollBarEnabled(false);
				popupWebView.setHorizontalScrollBarEnabled(false);
				popupWebView.setWebViewClient(new ForwardingWebViewClient());
				popupWebView.getSettings().setDomStorageEnabled(true);
				popupWebView.getSettings().setJavaScriptEnabled(true);
				popupWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

				// Added over webView, filling the frame, until the page closes it or opens another.
				webViewFrame.addView(popupWebView);

				// The transport hands the new popup to the WebView that asked for a window, and
				// sendToTarget completes the window creation.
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
		
	    WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setAppCacheEnabled(false);
		// The log masks the token, while the real load below carries it. Both append parameters
		// starting with "&", so the intent URL must already hold a query string.
		Log.d("zz", "Url called : " + url +"&checkouttoken=***" + "&output=json&lang=" + getLanguageCode() + "&Preview");
	    webView.loadUrl(url + "&checkouttoken="+ token + "&output=json&lang=" + getLanguageCode() + "&Preview");
	}
	
	private void showPaymentSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// The only button; with cancelable false, the dialog can be left only through it, which
		// opens TiketTabActivity with the activities above it cleared.
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.showLongToast(getApplicationContext(), getString(R.string.Tiket_PAYMENT_CreditCard_Success));
				
				Intent i = new Intent(getApplicationContext(), TiketTabActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		});

		builder.setCancelable(false);
		builder.setMessage(String.format(getString(R.string.payment_dialog_web), orderId));
		builder.setTitle(R.string.payment_dialog_attention);
		
		builder.show();
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.addSubMenu(Menu.NONE, 99, 0, "Share").setIcon(R.drawable.ic_screenshot).getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 99:
				shareScreenshot();
				return true;
			case android.R.id.home:
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					finish();
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void shareScreenshot() {
		if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			saveScreenshot();
		else
			PermissionUtil.requestPermissions(this, storagePermissions, 100);
	}

	private void saveScreenshot() {
		try {
			// Only the main WebView is captured, not a popup stacked over it.
			screenshot = ScreenshotHelper.getInstance().capture(webView);

			Toast.makeText(this, "Screenshot Saved at " +
					ScreenshotHelper.getInstance().saveBitmap(this, screenshot, "TKA").getAbsolutePath(), Toast.LENGTH_SHORT).show();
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
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
							saveScreenshot();
					}

					@Override
					public void onDenied() {
						Toast.makeText(PaymentCreditCardActivity.this, getResources().getString(R.string.fragment_scan_qrcode_permissionStorageFailed), Toast.LENGTH_SHORT).show();
					}
				});
				break;
		}
	}

	// client for popup windows opened by the page
	private class ForwardingWebViewClient extends WebViewClient {

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	Uri uri = Uri.parse(url);
	    	
	        if (uri.getHost() == null) {
	        }
	        return false;
	    }

	    @Override
	    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	    	Log.d("onReceivedSslError", "onReceivedSslError");
	    }
	}
}
