/*
 * Runs the bank transfer payment screen for the order in the "myorder" extra. onCreate starts
 * PriceCheckTask, which fetches the price breakdown, including the unique code, with the stored
 * session token; the screen closes if that fails. The confirm button starts PaymentSubmitTask,
 * which books at the "url" extra. On confirmation it retires the token in preferences, hands the
 * reply and the order to PaymentTransferConfirm and finishes this screen. Both tasks share the
 * non-cancellable progress dialog.
 */
package com.ralmeto.keretaapi;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.gson.gSOnPaymentBankTransferUsed;
import com.ralmeto.keretaapi.gson.gSOnPaymentCheckPrice;
import com.ralmeto.keretaapi.gson.gSonMyOrder;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class PaymentTransfer extends BaseActivity {

    /**
     * Read from the "myorder" extra in onCreate and forwarded unchanged to PaymentTransferConfirm
     * after a successful booking.
     */
    private gSonMyOrder order;
    private TextView priceText, orderIdText, discountText, totalText, taxText, uniqueCodeText, promoDiscountText;
    private Button confirmButton;
    private LinearLayout promoDiscountLayout;
    private ProgressDialog progressDialog;
    /**
     * Session token from the "Token" preference, sent with both requests. After a successful
     * booking it is saved as "OldToken".
     */
    private String token = "";
    /**
     * Booking endpoint from the "url" extra, used only by the submit task.
     */
    private String url = "";
    private SharedPreferences prefs;

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Below Honeycomb the home item is consumed without finishing. Other items
                    // fall through to the superclass after the switch.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                        finish();
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Hiding it after finish() leaves its window attached; dismissing it here releases it.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_bank_transfer);
        analytics.trackScreen("/PaymentTransfer");
        resetTitle();

        prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        this.token = prefs.getString("Token", "");
        this.url = getIntent().getStringExtra("url");

        // Must be present, because the order id label below reads its order_id.
        order = getIntent().getParcelableExtra("myorder");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setIndeterminate(true);
        // As on the Mandiri screen, this dialog cannot be cancelled, so the booking runs once.
        progressDialog.setCancelable(false);

        totalText = (TextView) findViewById(R.id.tvHargaTotal);
        orderIdText = (TextView) findViewById(R.id.tvIdPesanan);
        discountText = (TextView) findViewById(R.id.textViewDiskon);
        confirmButton = (Button) findViewById(R.id.buttonSelesaikanPemesanan);
        taxText = (TextView) findViewById(R.id.textViewPajak);
        priceText = (TextView) findViewById(R.id.textViewPrice);
        uniqueCodeText = (TextView) findViewById(R.id.textViewUniqueCode);
        promoDiscountText = (TextView) findViewById(R.id.textViewDiskonPromo);
        promoDiscountLayout = (LinearLayout) findViewById(R.id.layout_promodiskon);
        promoDiscountLayout.setVisibility(View.GONE);

        orderIdText.setText(getString(R.string.Tiket_PAYMENT_BCA_ID_PESANAN) + " " + order.order_id);

        // No state is restored here, so every creation, rotation included, sends a new price
        // check.
        new PriceCheckTask().execute("");

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.trackEvent("Click", "Button", "Transfer Bank Submit");
                // The argument is unused. Unlike the Mandiri screen, no user input is sent, only
                // the token and the locale parameters.
                new PaymentSubmitTask().execute("");
            }
        });
    }

    /**
     * Same flow as the Mandiri price check, but against the path ending in 2, and the unique code
     * gets its own row.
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
                HttpRequestClient requestClient = new HttpRequestClient(AppConfig.baseUrl + "/checkout/checkout_payment/2", getApplicationContext());
                Map<String, String> getParams = new HashMap<String, String>();
                getParams.put("token", token);
                getParams.put("output", "json");
                getParams.put("lang", getLanguageCode());
                getParams.put("currency", getCurrencyCode());

                // Exceptions are caught below. If parsing did not complete, priceResponse stays
                // null and the screen closes.
                String response = requestClient.getUrl("", getParams);
                Logger.debug("zz", response);
                priceResponse = new Gson().fromJson(response, gSOnPaymentCheckPrice.class);
                Logger.debug("zz", String.valueOf(priceResponse.result.grand_subtotal));

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void showPrice(String result) {
            super.onPostExecute(result);
            if (priceResponse == null) {
                AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
                finish();

            } else {
                AppUtils.handleTokenResponse(priceResponse.diagnostic, getApplicationContext());

                // Server error messages, or any status other than "200", close the screen after a
                // toast.
                if (priceResponse.diagnostic.error_msgs != null) {
                    AppUtils.showLongToast(getApplicationContext(), priceResponse.diagnostic.error_msgs);
                    finish();

                } else if (priceResponse.diagnostic.status.equals("200")) {
                    AppConfig.currency = priceResponse.result.currency;
                    discountText.setText(AppUtils.formatNegativePrice(priceResponse.result.payment_discount));
                    totalText.setText(AppUtils.formatPrice(priceResponse.result.grand_total));
                    priceText.setText(AppUtils.formatPrice(priceResponse.result.grand_subtotal));
                    // The unique code is shown here as a price and also enters the promo
                    // calculation below.
                    uniqueCodeText.setText(AppUtils.formatPrice(priceResponse.result.unique_code));
                    taxText.setText(AppUtils.formatPrice(priceResponse.result.payment_charge));

                    // Promo discount = subtotal - (grand total + payment discount - unique code).
                    // For example, subtotal 50000, grand total 48123, payment discount 0 and
                    // unique code 123 give 50000 - 48000 = 2000. A result of zero or less leaves
                    // the row hidden.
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
     * Books the transfer and, on confirmation, moves to the confirmation screen. The reply is
     * passed through the paymentResponse field.
     */
    class PaymentSubmitTask extends AsyncTask<String, Void, String> {

        gSOnPaymentBankTransferUsed paymentResponse;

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
                getParams.put("output", "json");
                getParams.put("lang", getLanguageCode());
                getParams.put("currency", getCurrencyCode());

                String response = requestClient.getUrl("", getParams);
                Logger.debug("zz", response);
                paymentResponse = new Gson().fromJson(response, gSOnPaymentBankTransferUsed.class);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void showPaymentResult(String result) {
            super.onPostExecute(result);
            // Failures toast and keep the screen open, so the button can be pressed again.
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
                        analytics.trackTransaction(order.order_id, order.total, order.total_tax, getCurrencyCode());
                        // Unlike the price check, the currency here comes from the booking result.
                        AppConfig.currency = paymentResponse.result.currency;

                        SharedPreferences prefs = getSharedPreferences(
                                getString(R.string.pref_key), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Retires the token before leaving, so a screen that later reads "Token"
                        // gets an empty string. commit writes synchronously.
                        editor.putString("OldToken", token);
                        editor.putString("Token", "");
                        editor.commit();

                        Intent intent = new Intent(getApplicationContext(), PaymentTransferConfirm.class);
                        // putExtra accepts this reply object, so gSOnPaymentBankTransferUsed must
                        // be Parcelable or Serializable. It goes under "data", with the order
                        // under "myorder".
                        intent.putExtra("data", paymentResponse);
                        intent.putExtra("myorder", order);
                        startActivity(intent);
                        // Finishing removes this screen from the stack, so back from the
                        // confirmation screen does not return to the booking form.
                        finish();
                    }

                } else {
                    AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
                }
            }

            // Runs on every branch. After the success branch it hides the dialog of a finishing
            // screen, which onDestroy then dismisses.
            progressDialog.hide();
        }
    }
}
