/*
 * Runs a web payment page in a WebView and turns its redirects into app outcomes. onCreate loads
 * the intent's url, adding the saved "Token" and language and currency parameters. The page client
 * watches each navigation for status=200, status=300 or a URL containing "IndonesiaFlight", and
 * shows dialogs that may jump to TiketTabActivity. Popups the page opens are layered as extra
 * WebViews in webViewFrame. A menu item with id 99 saves a screenshot of the WebView, first asking
 * for write-storage permission with request code 100.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;

import lib.screenshot.helper.ScreenshotHelper;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.PermissionUtil;

public class PaymentAllKlikActivity extends BaseActivity{

	public static String EXTRA_TOOLBAR = "toolbar";
	private static final String[] WRITE_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private WebView webView;
	private SharedPreferences prefs;
	/**
	 * Checkout token from preferences, empty when none is saved.
	 */
	private String token ="";
	private String url ="";
	private FrameLayout webViewFrame;
	/**
	 * The one popup currently shown over the page, or null.
	 */
	private WebView popupWebView = null;
	private String orderId = "";
	private String toolbarTitle = "";
	private ProgressBar progressBar;

	private Bitmap screenshot;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activiy_payment_creditcard);

		analytics.trackScreen("/PaymentAllKlikPayActivity");

		toolbarTitle = getIntent().getStringExtra(EXTRA_TOOLBAR);
		setActionBarTitle(toolbarTitle);
		// Same preference file whose Token entry the "IndonesiaFlight" branch moves to OldToken.
		prefs = getSharedPreferences(getString(R.string.pref_key),Context.MODE_PRIVATE);

		token  = prefs.getString("Token","");

		webViewFrame = (FrameLayout)findViewById(R.id.webview_frame);

		webView = (WebView) findViewById(R.id.webview);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		url = getIntent().getStringExtra("url");
		orderId = getIntent().getStringExtra("order_id");

		// Without a url the activity finishes before any WebView setup; the early return keeps the
		// rest of onCreate from running.
		if (url==null){
			finish();
			AppUtils.showLongToast(getApplicationContext(),R.string.err_connectionError);
			return;
		}

		// Returns true for every URL, so each branch either loads the URL itself or stops
		// navigation. status=200 is tested first; a URL that also names "IndonesiaFlight" takes
		// the success-dialog path.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Log.d("zz", "Url : "+url);
				if (url.contains("status=200")){
					showResultDialog(getString(R.string.suc_sukses_membayar),1);
					// On success the page keeps loading behind the dialog; status=300 loads
					// nothing.
					view.loadUrl(url);
				}else if (url.contains("status=300")){
					showResultDialog(getString(R.string.suc_gagal_membayar),0);
				} else if (url.toLowerCase().contains("IndonesiaFlight".toLowerCase())){

					SharedPreferences.Editor edit = getSharedPreferences(getString(R.string.pref_key),MODE_PRIVATE).edit();
					edit.putString("OldToken",token);
					edit.putString("Token","");
					// commit writes at once, before the dialog or the jump to TiketTabActivity.
					edit.commit();
					try {
						showSuccessDialog();
					} catch (Exception e) {
						e.printStackTrace();
						AppUtils.showLongToast(getApplicationContext(), getString(R.string.Tiket_PAYMENT_CreditCard_Success));
						Intent i = new Intent(getApplicationContext(), TiketTabActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}

				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Hides the bar at 100; nothing here shows it again for later loads.
				if (progress > 99) {
					progressBar.setVisibility(View.GONE);
				}
			}



			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// Each window request gets a new popup, which takes the place of one still open.
				if (popupWebView != null)
					webViewFrame.removeView(popupWebView);
				popupWebView = new WebView(PaymentAllKlikActivity.this);
				popupWebView.setVerticalScrollBarEnabled(false);
				popupWebView.setHorizontalScrollBarEnabled(false);

				// Popups use PaymentWebViewClient, so their links load in place and skip the
				// status checks of the main client.
				popupWebView.setWebViewClient(new PaymentWebViewClient());
				popupWebView.getSettings().setJavaScriptEnabled(true);
				popupWebView.getSettings().setDomStorageEnabled(true);
				popupWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				webViewFrame.addView(popupWebView);

				// Passes the new WebView back to the requesting page; sendToTarget completes the
				// window creation.
				WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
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
		// Enable JavaScript and DOM storage
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);

		// Parameters start with "&", so url must already hold a query string.
		webView.loadUrl(url + "&checkouttoken=" + token + "&lang="+ getLanguageCode() +"&currency=IDR&output=json");
		// The logged URL leaves out the token.
		Log.d("zz",url + "&lang="+ getLanguageCode() +"&currency=IDR&output=json");

	}

	/**
	 * resultCode 0 sends OK to TiketTabActivity; 1 only closes the dialog and leaves the page. The
	 * dialog can't be cancelled, so OK is the only way out.
	 */
	public void showResultDialog(String msg, final int resultCode) {
		android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setTitle(getString(R.string.suc_status_membayar));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (resultCode==0){
					Intent i = new Intent(getApplicationContext(), TiketTabActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			}
		});
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_launcher);
		android.app.AlertDialog alert=builder.create();
		alert.show();
	}

	/**
	 * Shows the order_id in the message; OK shows a success toast and opens TiketTabActivity,
	 * clearing activities above it.
	 */
	private void showSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				AppUtils.showLongToast(getApplicationContext(), getString(R.string.Tiket_PAYMENT_CreditCard_Success));
				Intent i = new Intent(getApplicationContext(), TiketTabActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		builder.setCancelable(false);
		builder.setMessage(String.format(getString(R.string.payment_dialog_web),orderId));
		builder.setTitle(R.string.payment_dialog_attention);
		builder.show();
	}

	@Override
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public boolean onCreateOptionsMenu(Menu menu) {


		// Create sub menu
		SubMenu subMenu = menu.addSubMenu(0, 99, 0, "Share");
		subMenu.setIcon(R.drawable.ic_screenshot);
		subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Below Honeycomb, home does nothing but still reports the item handled.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					finish();
				}
				break;
			case 99:
				saveScreenshotWithPermission();
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Saves at once if write access is held; otherwise asks with request code 100, and
	 * onRequestPermissionsResult resumes the save.
	 */
	private void saveScreenshotWithPermission(){
		// Check for permission to save photo
		if(PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			saveScreenshot();
		}
		else
		{
			PermissionUtil.requestPermissions(this, WRITE_PERMISSIONS, 100 );
		}
	}

	/**
	 * Any failure in capture or save is only printed, so no toast appears.
	 */
	private void saveScreenshot(){
		try {
			screenshot = ScreenshotHelper.getInstance().capture(webView);
			File file = ScreenshotHelper.getInstance().saveBitmap(PaymentAllKlikActivity.this, screenshot, "TKA");
			Toast.makeText(PaymentAllKlikActivity.this, "Screenshot Saved at " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 100:
				PermissionUtil.handleResult(grantResults, new PermissionUtil.PermissionCallback() {
					@Override
					public void onGranted() {
						// Only one permission is requested, so index 0 is its result.
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							saveScreenshot();
						}
					}

					@Override
					public void onDenied() {
						Toast.makeText(PaymentAllKlikActivity.this,getResources().getString(R.string.fragment_scan_qrcode_permissionStorageFailed),Toast.LENGTH_SHORT).show();
					}
				});
				break;
		}
	}


	/**
	 * Returns false for every URL, with or without a host, so the popup WebView loads each link
	 * itself.
	 */
	private class PaymentWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			if (host == null) {
				return false;
			}


			return false;
		}

		@Override
		public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
			Log.d("onReceivedSslError","onReceivedSslError");

		}
	}

}
