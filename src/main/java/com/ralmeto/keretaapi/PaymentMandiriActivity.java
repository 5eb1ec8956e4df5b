/*
 * Runs the Mandiri payment screen for the order passed in the launching intent. On first creation,
 * PriceCheckTask fetches the price breakdown using the session token kept in shared preferences
 * and fills the summary views; any failure closes the screen. The pay button then starts
 * PaymentSubmitTask with the card number and token response the user typed. Both tasks share one
 * progress dialog, shown before each request and hidden after its result is handled. A confirmed
 * payment sets paymentDone, swaps the form for the success layout and moves the stored token to
 * "OldToken". From then on, back, recreation and destroy all behave differently. A share menu item
 * saves a screenshot of the content layout, asking for storage permission first.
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
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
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
import com.ralmeto.keretaapi.gson.gSOnPaymentBCAUsed;
import com.ralmeto.keretaapi.gson.gSOnPaymentCheckPrice;
import com.ralmeto.keretaapi.gson.gSonMyOrder;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.PermissionUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lib.screenshot.helper.ScreenshotHelper;

public class PaymentMandiriActivity extends BaseActivity {

    /**
     * Parcelable order read from the "myorder" extra. Its order_id labels the screen and the exit
     * dialog, and its total and total_tax feed the analytics transaction.
     */
    private gSonMyOrder order;
    private TextView priceText, orderIdText, discountText, taxText, totalPriceText, promoDiscountText;
    private TextView messageText, resultText;
    private Button payButton;
    private EditText cardNumberInput, tokenInput;
    private LinearLayout promoDiscountLayout;
    private LinearLayout contentLayout, formKlikBcaLayout,successLayout;
    private TextView policyText;
    /**
     * Holds the last captured bitmap; only saveScreenshot writes and reads it.
     */
    private Bitmap screenshot;
    /**
     * Becomes true only after the server confirms payment with status "200", and stays so when the
     * screen is recreated. It changes both back-button handling and what onDestroy does.
     */
    private Boolean paymentDone = false;
    /**
     * Shared by both tasks. Neither back nor an outside touch can cancel it, so the user waits for
     * each request to end.
     */
    private ProgressDialog progressDialog;
    /**
     * Session token read once in onCreate from the "Token" preference, with an empty string when
     * the preference is absent. Both requests send it, and a successful payment copies it to
     * "OldToken".
     */
    private String token = "";
    /**
     * Payment endpoint taken from the "url" intent extra. Only the submit request uses it; the
     * price check builds its own URL from AppConfig.baseUrl.
     */
    private String url = "";
    private SharedPreferences prefs;
    /**
     * Passed to requestPermissions with request code 100, which onRequestPermissionsResult
     * matches.
     */
    private static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onDestroy() {
        // After payment, leaving this screen by any route reopens TiketTabActivity. CLEAR_TOP
        // removes activities stacked above an existing instance, so the user does not land back in
        // the checkout flow. Before payment, or when a configuration change such as a rotation
        // only recreates the screen, destroy does nothing extra.
        if (paymentDone && !isChangingConfigurations()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            Intent intent = new Intent(getApplicationContext(), TiketTabActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Hiding it after finish() leaves its window attached; dismissing it here releases it.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreated screen takes the payment from here; its texts keep themselves (freezesText).
        outState.putBoolean("paymentDone", paymentDone);
        outState.putInt("promo", promoDiscountLayout.getVisibility());
    }

    @Override
    public void onBackPressed() {
        // After payment, back asks for confirmation instead of closing. Confirming finishes the
        // screen, and onDestroy then opens TiketTabActivity.
        if (paymentDone) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The message is the payment_dialog string formatted with the order id. The negative button
     * has no listener, so it only closes the dialog.
     */
    @SuppressWarnings("deprecation")
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM_DELETE_YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PaymentMandiriActivity.this.finish();
            }
        });
        builder.setNegativeButton(R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM_DELETE_NO, null);
        builder.setMessage(String.format(getString(R.string.payment_dialog), order.order_id));
        builder.setTitle(R.string.payment_dialog_attention);

        builder.show();
    }

    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_mandiri);
        analytics.trackScreen("/PaymentMandiriActivity");
        resetTitle();

        prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        this.token = prefs.getString("Token", "");
        this.url = getIntent().getStringExtra("url");

        // Built before any task starts, because each task's onPreExecute shows it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        contentLayout = (LinearLayout) findViewById(R.id.layout_content);
        messageText = (TextView) findViewById(R.id.textViewMessage);
        resultText = (TextView) findViewById(R.id.textViewResult);
        totalPriceText = (TextView) findViewById(R.id.tvHargaTotal);
        orderIdText = (TextView) findViewById(R.id.tvIdPesanan);
        discountText = (TextView) findViewById(R.id.textViewDiskon);
        cardNumberInput = (EditText) findViewById(R.id.editTextUserNomorKartu);
        tokenInput = (EditText) findViewById(R.id.editTextUserToken);
        policyText = (TextView) findViewById(R.id.textViewPolicy);
        payButton = (Button) findViewById(R.id.buttonKlikMandiri);
        taxText = (TextView) findViewById(R.id.textViewPajak);
        priceText = (TextView) findViewById(R.id.textViewPrice);
        promoDiscountText = (TextView) findViewById(R.id.textViewDiskonPromo);
        promoDiscountLayout = (LinearLayout) findViewById(R.id.layout_promodiskon);
        // Stays hidden unless a price result yields a positive promo discount, or a restored state
        // says it was visible.
        promoDiscountLayout.setVisibility(View.GONE);
        successLayout = (LinearLayout) findViewById(R.id.linearLayoutSuccessPayment);
        formKlikBcaLayout = (LinearLayout) findViewById(R.id.linearLayoutFormKlikBCA);

        // The order extra must be present, since the next line reads its order_id at once.
        order = getIntent().getParcelableExtra("myorder");
        orderIdText.setText(getString(R.string.Tiket_PAYMENT_BCA_ID_PESANAN) + " " + order.order_id);

        if (savedInstanceState != null && savedInstanceState.getBoolean("paymentDone")) {
            // Recreated after payment: the result stays, and the retired token checks no price.
            paymentDone = true;
            formKlikBcaLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.VISIBLE);
            promoDiscountLayout.setVisibility(savedInstanceState.getInt("promo"));
        } else {
            // The argument is ignored; fetchPrice builds all of its parameters itself.
            new PriceCheckTask().execute("");
        }

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.trackEvent("Click", "Button", "Mandiri Click Submit ID");
                // The card number and token response become params[0] and params[1], which
                // submitPayment reads in that order. An empty field is sent as an empty string.
                new PaymentSubmitTask().execute(cardNumberInput.getText().toString(),
                        tokenInput.getText().toString());
            }
        });
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 99 is the one onOptionsItemSelected routes to shareScreenshot. Adding it through a
        // sub menu lets the screenshot icon show in the action bar when there is room.
        MenuItem item = menu.addSubMenu(0, 99, 0, "Share").setIcon(R.drawable.ic_screenshot).getItem();
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Below Honeycomb the home item does nothing, yet the event is still reported as
                // handled.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    finish();
                return true;
            case 99:
                shareScreenshot();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void shareScreenshot() {
        // If the permission is already held, the screenshot is saved at once; otherwise saving
        // waits for the grant result under request code 100.
        if (PermissionUtil.hasPermission(PaymentMandiriActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            saveScreenshot();
        } else {
            PermissionUtil.requestPermissions(PaymentMandiriActivity.this, storagePermissions, 100);
        }
    }

    private void saveScreenshot() {
        try {
            // Captures contentLayout, saves the bitmap and toasts the absolute path of the
            // returned file. Any failure is only printed, with no message to the user.
            screenshot = ScreenshotHelper.getInstance().capture(contentLayout);
            Toast.makeText(PaymentMandiriActivity.this, "Screenshot Saved at " + ScreenshotHelper.getInstance().saveBitmap(PaymentMandiriActivity.this, screenshot, "TKA").getAbsolutePath(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 100:
                // handleResult chooses between onGranted and onDenied. onGranted also checks the
                // first grant result, the only permission requested, before saving.
                PermissionUtil.handleResult(
                        grantResults,
                        new PermissionUtil.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    saveScreenshot();
                                }
                            }

                            @Override
                            public void onDenied() {
                                Toast.makeText(PaymentMandiriActivity.this, getResources().getString(R.string.fragment_scan_qrcode_permissionStorageFailed), Toast.LENGTH_SHORT).show();
                            }
                        }
                );
                break;
        }
    }


    /**
     * Loads the price breakdown on a worker thread and shows it on the UI thread. The parsed reply
     * travels through the priceResponse field, not the task's return value.
     */
    class PriceCheckTask extends AsyncTask<String, Void, String> {

        gSOnPaymentCheckPrice priceResponse;

        @Override
        protected String doInBackground(String... params) {
            return fetchPrice(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            showPrice(result);
        }

        protected String fetchPrice(String... params) {
            try {
                // The path here is fixed and ignores the url extra. Any exception from the request
                // or from parsing is caught below; priceResponse stays null unless parsing had
                // already finished.
                HttpRequestClient requestClient = new HttpRequestClient(AppConfig.baseUrl + "/checkout/checkout_payment/3", getApplicationContext());
                Map<String, String> getParams = new HashMap<String, String>();
                getParams.put("token", token);
                getParams.put("output", "json");
                getParams.put("lang", getLanguageCode());
                getParams.put("currency", getCurrencyCode());

                String response = requestClient.getUrl("", getParams);
                Log.d("zz", response);
                priceResponse = new Gson().fromJson(response, gSOnPaymentCheckPrice.class);
                Log.d("zz", String.valueOf(priceResponse.result.grand_subtotal));

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Always null; showPrice reads priceResponse instead.
            return null;
        }

        @SuppressLint("NewApi")
        protected void showPrice(String result) {
            super.onPostExecute(result);
            // A null reply means the request or parsing failed, and with no price to show, the
            // screen closes.
            if (priceResponse == null) {
                AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
                finish();

            } else {
                // Token handling runs on every parsed reply, before the outcome checks.
                AppUtils.handleTokenResponse(priceResponse.diagnostic, getApplicationContext());

                // Server error messages take precedence over the status code. Error messages, or
                // any status other than "200", close the screen.
                if (priceResponse.diagnostic.error_msgs != null) {
                    AppUtils.showLongToast(getApplicationContext(), priceResponse.diagnostic.error_msgs);
                    finish();

                } else if (priceResponse.diagnostic.status.equals("200")) {
                    // Stores the reply's currency in the shared AppConfig field before the amounts
                    // are formatted.
                    AppConfig.currency = priceResponse.result.currency;
                    discountText.setText(AppUtils.formatNegativePrice(priceResponse.result.payment_discount));
                    totalPriceText.setText(AppUtils.formatPrice(priceResponse.result.grand_total));
                    // The policy string is HTML, filled with the formatted grand total and the
                    // order id.
                    policyText.setText(Html.fromHtml(String
                            .format(getString(R.string.Tiket_PAYMENT_MANDIRI_CLICK_POLICY), AppUtils.formatPrice(priceResponse.result.grand_total),
                                    order.order_id)));

                    priceText.setText(AppUtils.formatPrice(priceResponse.result.grand_subtotal));
                    taxText.setText(AppUtils.formatPrice(priceResponse.result.payment_charge));

                    // The promo discount is what the subtotal exceeds grand total plus payment
                    // discount minus unique code. For example, subtotal 100000, grand total 93000,
                    // payment discount 5000 and unique code 0 give 100000 - 98000 = 2000, shown as
                    // a negative amount. A zero or negative result keeps the row hidden.
                    Double promoDiscount = priceResponse.result.grand_subtotal - (priceResponse.result.grand_total + priceResponse.result.payment_discount - priceResponse.result.unique_code);
                    if (promoDiscount > 0) {
                        promoDiscountLayout.setVisibility(View.VISIBLE);
                        promoDiscountText.setText(AppUtils.formatNegativePrice(promoDiscount));
                    }

                } else {
                    AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
                    finish();
                }
            }

            // Runs on every branch, including those that already called finish().
            progressDialog.hide();
        }
    }

    /**
     * Sends the booking with the user's card number and token response. As with the price check,
     * the parsed reply travels through the paymentResponse field.
     */
    class PaymentSubmitTask extends AsyncTask<String, Void, String> {

        gSOnPaymentBCAUsed paymentResponse;

        @Override
        protected String doInBackground(String... params) {
            return submitPayment(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            showPaymentResult(result);
        }

        protected String submitPayment(String... params) {
            try {
                HttpRequestClient requestClient = new HttpRequestClient(url, getApplicationContext());
                Map<String, String> getParams = new HashMap<String, String>();
                getParams.put("token", token);
                getParams.put("btn_booking", "1");
                getParams.put("card_no", params[0]);
                getParams.put("token_response", params[1]);
                getParams.put("output", "json");
                getParams.put("lang", getLanguageCode());
                getParams.put("currency", getCurrencyCode());

                String response = requestClient.getUrl("", getParams);
                Log.d("zz", response);
                paymentResponse = new Gson().fromJson(response, gSOnPaymentBCAUsed.class);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @SuppressLint("NewApi")
        protected void showPaymentResult(String result) {
            super.onPostExecute(result);
            // Failures here only toast and keep the form open, so the user can correct the input
            // and submit again. Unlike the price check, this task never finishes the screen.
            if (paymentResponse == null) {
                AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);

            } else {
                AppUtils.handleTokenResponse(paymentResponse.diagnostic, getApplicationContext());

                if (paymentResponse.diagnostic.error_msgs != null) {
                    AppUtils.showLongToast(getApplicationContext(), paymentResponse.diagnostic.error_msgs);

                } else if (paymentResponse.diagnostic.confirm != null) {
                    if (!paymentResponse.diagnostic.status.equals("200")) {
                        AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);

                    } else {
                        AppUtils.showDirectHotelDialog(PaymentMandiriActivity.this);
                        analytics.trackTransaction(order.order_id, order.total, order.total_tax, getCurrencyCode());

                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // Closes the keyboard left open by the card and token inputs.
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);

                        messageText.setText(paymentResponse.message);

                        // Each step gets two HTML breaks after it, so ["A", "B"] becomes
                        // "A<br/><br/>B<br/><br/>", which is then rendered as spanned text. With
                        // no steps, resultText keeps its layout text.
                        if (paymentResponse.steps.step != null) {
                            Iterator iterator = paymentResponse.steps.step.iterator();
                            String allSteps = "";
                            while (iterator.hasNext()) {
                                allSteps += iterator.next() + "<br/><br/>";
                            }

                            Spanned sp = Html.fromHtml(allSteps);
                            resultText.setText(sp, TextView.BufferType.SPANNABLE);
                        }

                        formKlikBcaLayout.setVisibility(View.GONE);
                        successLayout.setVisibility(View.VISIBLE);
                        paymentDone = true;


                        // Retires the token right after payment: its value goes to "OldToken" and
                        // "Token" is emptied. commit writes both synchronously, while the token
                        // field keeps its old value.
                        SharedPreferences prefs = getSharedPreferences(
                                getString(R.string.pref_key), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("OldToken", token);
                        editor.putString("Token", "");
                        editor.commit();
                    }

                } else {
                    AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
                }
            }

            // Reached on every branch, so the dialog never stays up after a reply.
            progressDialog.hide();
        }
    }
}
