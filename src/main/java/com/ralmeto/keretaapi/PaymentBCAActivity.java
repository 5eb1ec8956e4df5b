/*
 * Shows the payment form for the order passed in the intent. On a first creation it fetches the
 * price breakdown with the stored session token and fills the price views. The id the user types
 * is then posted, with the same token, to the URL from the intent. A successful payment swaps the
 * form for the success layout, sets paid, and moves the token from "Token" to "OldToken". Both
 * background tasks share one progress dialog, each showing it before its request and hiding it
 * afterwards.
 */
package com.ralmeto.keretaapi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import lib.screenshot.helper.ScreenshotHelper;
import com.ralmeto.keretaapi.gson.gSOnPaymentBCAUsed;
import com.ralmeto.keretaapi.gson.gSOnPaymentCheckPrice;
import com.ralmeto.keretaapi.gson.gSonMyOrder;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.Logger;
import com.ralmeto.keretaapi.util.PermissionUtil;

import java.util.HashMap;
import java.util.Map;

public class PaymentBCAActivity extends BaseActivity {
	/**
	 * Shared by PriceCheckTask and PayBcaTask. Each shows it in onPreExecute and hides it in
	 * onPostExecute, so the dialog outlives every request.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Set to true only after a payment response that has no error_msgs, has a confirm block and
	 * has status "200", and kept when the screen is recreated. From then on, back shows the exit
	 * dialog and onDestroy opens TiketTabActivity.
	 */
	private Boolean paid = false;

	private LinearLayout contentLayout;
	private LinearLayout successLayout;
	private LinearLayout formLayout;
	private LinearLayout promoLayout;

	private TextView orderIdView;
	private TextView priceView;
	private TextView totalView;
	private EditText klikBcaInput;
	private Button klikBcaButton;
	private TextView messageView;
	private TextView resultView;
	private TextView discountView;
	private TextView promoDiscountView;
	private TextView taxView;

	/**
	 * Read once in onCreate from the "Token" preference, falling back to an empty string. It is
	 * sent with both requests, and it keeps its value here even after a payment blanks the stored
	 * preference.
	 */
	private String token = "";
	/**
	 * Target of the payment post only; the price check goes to a fixed endpoint under
	 * AppConfig.apiUrl instead.
	 */
	private String url = "";

	private SharedPreferences prefs;

	/**
	 * Read from the "myorder" extra in onCreate and used at once for the id view, so the extra
	 * must be present. The dialog and the analytics also use it.
	 */
	private gSonMyOrder order;

	private Toolbar toolbar;

	private Bitmap screenshot;

	/**
	 * Requested under code 100, which onRequestPermissionsResult matches to resume the screenshot.
	 */
	private static final String[] storagePermissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	@Override
	protected void onDestroy() {
		// Every destroy after payment lands on TiketTabActivity with the activities above it
		// cleared. This includes finish from the dialog or the toolbar, but not the recreation of a
		// configuration change such as a rotation, after which the screen shows its result again.
		if (paid && !isChangingConfigurations()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			Intent i = new Intent(getApplicationContext(), TiketTabActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		// Hiding it after finish() leaves its window attached; dismissing it here releases it.
		progressDialog.dismiss();

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A recreated screen takes the payment from here; its texts keep themselves (freezesText).
		outState.putBoolean("paid", paid);
		outState.putInt("promo", promoLayout.getVisibility());
	}

	@Override
	public void onBackPressed() {
		if (paid)
			PaymentBCAActivity.this.showExitDialog();
		else
			super.onBackPressed();
	}

	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setPositiveButton(R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM_DELETE_YES,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						PaymentBCAActivity.this.finish();
					}
				});

		// A null listener only closes the dialog, leaving the screen as it is.
		builder.setNegativeButton(R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM_DELETE_NO,
				null);

		// The order id fills the placeholder in the payment_dialog string resource.
		builder.setMessage(String.format(getString(R.string.payment_dialog), order.order_id));
		builder.setTitle(R.string.payment_dialog_attention);

		builder.show();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_payment_bca);

		analytics.trackScreen("/PaymentBCAActivity");

		prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
		token = prefs.getString("Token", "");
		// Null when the extra is absent, since getStringExtra returns null for a missing key.
		url = getIntent().getStringExtra("url");

		progressDialog = new ProgressDialog(PaymentBCAActivity.this);
		progressDialog.setMessage("Loading...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		contentLayout = (LinearLayout) findViewById(R.id.layout_content);

		messageView = (TextView) findViewById(R.id.textViewMessage);
		resultView = (TextView) findViewById(R.id.textViewResult);
		totalView = (TextView) findViewById(R.id.tvHargaTotal);
		orderIdView = (TextView) findViewById(R.id.tvIdPesanan);
		discountView = (TextView) findViewById(R.id.textViewDiskon);
		klikBcaInput = (EditText) findViewById(R.id.editTextUserKlikBca);
		klikBcaButton = (Button) findViewById(R.id.buttonKlikBca);
		taxView = (TextView) findViewById(R.id.textViewPajak);
		priceView = (TextView) findViewById(R.id.textViewPrice);
		promoDiscountView = (TextView) findViewById(R.id.textViewDiskonPromo);
		promoLayout = (LinearLayout) findViewById(R.id.layout_promodiskon);

		// Hidden until the price check finds a positive promo difference, or until restored state
		// brings back its saved visibility.
		promoLayout.setVisibility(View.GONE);

		// Toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PaymentBCAActivity.this.finish();
			}
		});
		setTitles(getResources().getString(R.string.page_klikbca), null);

		successLayout = (LinearLayout) findViewById(R.id.linearLayoutSuccessPayment);
		formLayout = (LinearLayout) findViewById(R.id.linearLayoutFormKlikBCA);

		order = getIntent().getParcelableExtra("myorder");
		orderIdView.setText(getString(R.string.Tiket_PAYMENT_BCA_ID_PESANAN) + " " + order.order_id);

		if (savedInstanceState != null && savedInstanceState.getBoolean("paid")) {
			// Recreated after payment: the result stays, and the retired token checks no price.
			paid = true;
			formLayout.setVisibility(View.GONE);
			successLayout.setVisibility(View.VISIBLE);
			promoLayout.setVisibility(savedInstanceState.getInt("promo"));
		} else {
			// The "" argument is never read by doInBackground.
			new PriceCheckTask().execute("");
		}

		klikBcaButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Only an exactly empty text is rejected; text made only of spaces is not trimmed
				// and is sent as typed.
				if(klikBcaInput.getText().toString().equals(""))
				{
					AppUtils.showLongToast(view.getContext(),R.string.err_ID_KLIK_BCA_empty);
				}
				else
				{
					analytics.trackEvent("Click", "Button", "KlikBCA Submit ID");

					// The typed text reaches doInBackground as params[0].
					new PayBcaTask().execute(klikBcaInput.getText().toString());
				}
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 99 is the value onOptionsItemSelected switches on to start a screenshot.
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
				// Below this API level, home is still consumed by returning true but does not
				// finish.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					finish();
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * With the permission already granted the screenshot is saved at once; otherwise the request's
	 * answer arrives later in onRequestPermissionsResult under code 100.
	 */
	private void shareScreenshot() {
		if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			saveScreenshot();
		else
			PermissionUtil.requestPermissions(this, storagePermissions, 100);
	}

	/**
	 * Captures contentLayout, which covers the price and result views, into a bitmap and saves it
	 * through the helper with "TKA". A toast then shows the saved path. Any exception is only
	 * printed, so a failed save gives no message.
	 */
	private void saveScreenshot() {
		try {
			screenshot = ScreenshotHelper.getInstance().capture(contentLayout);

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
						// Only one permission is requested, so index 0 is the storage permission.
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
							saveScreenshot();
					}

					@Override
					public void onDenied() {
						Toast.makeText(PaymentBCAActivity.this, getResources().getString(R.string.fragment_scan_qrcode_permissionStorageFailed), Toast.LENGTH_SHORT).show();
					}
				});
				break;
		}
	}

	/**
	 * GETs the price breakdown for the current token. Any exception in the request or the parsing
	 * leaves priceResult null, which onPostExecute reports as a connection error before closing
	 * the screen.
	 */
	class PriceCheckTask extends AsyncTask<String, String, String> {
		gSOnPaymentCheckPrice priceResult;

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected String doInBackground(String... params) {

			try {
				HttpRequestClient httpRequestClient = new HttpRequestClient(AppConfig.apiUrl + "/checkout/checkout_payment/3", getApplicationContext());

				Map<String, String> getData = new HashMap<String, String>();
				getData.put("token", token);
				getData.put("output", "json");
				getData.put("lang", getLanguageCode());
				getData.put("currency", getCurrencyCode());

				String answer = httpRequestClient.getUrl("", getData);

				Logger.debug("zz", answer);
				Gson gson = new Gson();

				priceResult = gson.fromJson(answer, gSOnPaymentCheckPrice.class);

				Logger.debug("zz", "" + priceResult.result.grand_subtotal);


			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.show();
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (priceResult == null) {
				// A null result means the request or the parsing failed; the screen cannot show
				// prices, so it finishes.
				AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
				PaymentBCAActivity.this.finish();
			} else {
				// Token handling sees the diagnostic before the error check, so it also runs for
				// responses that carry errors.
				AppUtils.handleTokenResponse(priceResult.diagnostic, getApplicationContext());

				// Server errors are shown as sent and also close the screen.
				if (priceResult.diagnostic.error_msgs != null) {
					AppUtils.showLongToast(getApplicationContext(), priceResult.diagnostic.error_msgs);
					PaymentBCAActivity.this.finish();
				} else {
					if (priceResult.diagnostic.status.equals("200")) {
						// Stores the response currency in the static AppConfig field shared across
						// the app.
						AppConfig.currency = priceResult.result.currency;

						discountView.setText(AppUtils.formatNegativePrice(priceResult.result.payment_discount));
						totalView.setText(AppUtils.formatPrice(priceResult.result.grand_total));
						priceView.setText(AppUtils.formatPrice(priceResult.result.grand_subtotal));
						taxView.setText(AppUtils.formatPrice(priceResult.result.payment_charge));

						// The promo amount is whatever the subtotal exceeds total plus payment
						// discount minus unique code. For example, subtotal 500000, total 480000,
						// discount 10000 and unique code 123 give 500000 - 489877 = 10123, shown
						// negated. A result of zero or less keeps the promo row hidden.
						Double value = priceResult.result.grand_subtotal - (priceResult.result.grand_total + priceResult.result.payment_discount - priceResult.result.unique_code);

						if(value > 0) {
							promoLayout.setVisibility(View.VISIBLE);
							promoDiscountView.setText(AppUtils.formatNegativePrice(value));
						}
					} else {
						AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
						PaymentBCAActivity.this.finish();
					}
				}
			}

			// Runs after every branch, including those that called finish, since finish only
			// schedules the destroy.
			progressDialog.hide();
		}
	}

	/**
	 * Posts the token, a booking flag and the typed id to url. Success needs no error_msgs, a
	 * non-null confirm and status "200". Every other outcome shows a toast and leaves the form in
	 * place for another try.
	 */
	class PayBcaTask extends AsyncTask<String, String, String> {
		gSOnPaymentBCAUsed paymentResult;

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected String doInBackground(String... params) {

			try {
				HttpRequestClient httpRequestClient = new HttpRequestClient(url, getApplicationContext());

				Map<String, String> postData = new HashMap<String, String>();
				postData.put("token", token);
				postData.put("btn_booking", "1");
				postData.put("user_bca", params[0]);
				postData.put("output", "json");
				postData.put("lang", getLanguageCode());
				postData.put("currency", getCurrencyCode());

				String answer = httpRequestClient.getUrl("", postData);
				Logger.debug("zz", answer);

				Gson gson = new Gson();

				paymentResult = gson.fromJson(answer, gSOnPaymentBCAUsed.class);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.show();
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (paymentResult == null) {
				// Unlike the price check, a failed payment request does not finish, so the user
				// can resubmit.
				AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
			} else {
				AppUtils.handleTokenResponse(paymentResult.diagnostic, getApplicationContext());

				if (paymentResult.diagnostic.error_msgs != null) {
					AppUtils.showLongToast(getApplicationContext(), paymentResult.diagnostic.error_msgs);
				} else {
					if (paymentResult.diagnostic.confirm != null) {
						if (paymentResult.diagnostic.status.equals("200")){
							AppUtils.showRateDialog(PaymentBCAActivity.this);

							// The transaction figures come from the order extra, not from the
							// price check response.
							analytics.trackTransaction(order.order_id, order.total, order.total_tax, getCurrencyCode());

							InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);

							// Hides the keyboard because the input form is about to be replaced by
							// the success layout.
							inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);

							messageView.setText(paymentResult.message);

							Spanned steps;

							// With no step list, resultView keeps whatever text it already had.
							if (paymentResult.steps.step != null) {
								String allSteps = "";

								for (String step : paymentResult.steps.step) {
									// Each step is followed by two HTML line breaks; steps "A" and
									// "B" become "A<br/><br/>B<br/><br/>" before being rendered as
									// HTML.
									allSteps = allSteps + step + "<br/><br/>";
								}

								steps = Html.fromHtml(allSteps);

								resultView.setText(steps, TextView.BufferType.SPANNABLE);
							}

							formLayout.setVisibility(View.GONE);
							successLayout.setVisibility(View.VISIBLE);
							// Set only after the layouts are swapped. Back, onSaveInstanceState
							// and onDestroy all read it from here on.
							paid = true;

							// Retires the token so later screens do not reuse it. commit writes
							// synchronously, so the blank token is stored before this method
							// returns.
							SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).edit();
							editor.putString("OldToken", token);
							editor.putString("Token", "");
							editor.commit();
						}
						else
						{
							AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
						}
					}
					else {
						AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
					}
				}
			}

			progressDialog.hide();
		}
	}
}
