/*
 * Shows a bank-transfer payment screen for the order passed in the "myorder" extra. It first
 * fetches the price figures from the "url" extra, then, once the user ticks the confirm box, sends
 * a booking request to the same url. Both requests run as AsyncTasks that send the stored token
 * with output, lang and currency parameters and parse the JSON reply with Gson, and both show the
 * shared progress dialog before starting and hide it afterwards. The price check starts from
 * onCreate and closes the screen on any failure. A successful booking clears the stored token and
 * opens PaymentJatisConfirm with the parsed reply and the order.
 */
package com.ralmeto.keretaapi;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.gson.gSOnPaymentBankJatisUsed;
import com.ralmeto.keretaapi.gson.gSOnPaymentCheckPrice;
import com.ralmeto.keretaapi.gson.gSonMyOrder;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.HtmlTagHandler;
import com.ralmeto.keretaapi.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class PaymentJatis extends BaseActivity {

    /**
     * Filled from preferences in onCreate and sent unchanged as the "token" parameter by both
     * tasks.
     */
    private String token = "";
    /**
     * Endpoint taken from the launching intent; the price check and the booking both call it with
     * an empty path.
     */
    private String url = "";
    private SharedPreferences prefs;
    private TextView totalPriceText, orderIdText, discountText, detailFirstText, detailSecondText, headerText, priceText, taxText,promoDiscountText;
    private CheckBox confirmCheckBox;
    private Button payButton;
    /**
     * Read for its order_id on screen and for the analytics transaction, then passed on to the
     * confirm screen.
     */
    private gSonMyOrder myOrder;
    private ProgressDialog progressDialog;
    private LinearLayout promoLayout;

    /**
     * Only the home (up) item is handled: it finishes the screen on Honeycomb and later, and
     * reports the item as consumed on every version. Any other item goes to the base class, as
     * does an exception thrown while handling home.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                default:
                    break;
                case android.R.id.home:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        finish();
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onDestroy() {
        // Hiding it after finish() leaves its window attached; dismissing it here releases it.
        this.progressDialog.dismiss();
        super.onDestroy();
    }

    @SuppressLint({"NewApi"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_jatis);
        this.analytics.trackScreen("/PaymentJatis");
        resetTitle();
        // The token read here is sent with both the price check and the booking request.
        this.prefs = getSharedPreferences(getString(R.string.pref_key), MODE_PRIVATE);
        this.token = this.prefs.getString("Token", "");
        Intent intent = getIntent();
        // order_id is read from this object later in onCreate, so the screen cannot start without
        // this extra.
        this.myOrder = intent.getParcelableExtra("myorder");
        this.url = intent.getStringExtra("url");
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Loading...");
        this.progressDialog.setIndeterminate(true);
        // Not cancelable, so the pay button stays covered while the booking runs and books once.
        this.progressDialog.setCancelable(false);
        this.totalPriceText = ((TextView) findViewById(R.id.tvHargaTotal));
        this.orderIdText = ((TextView) findViewById(R.id.tvIdPesanan));
        this.discountText = ((TextView) findViewById(R.id.textViewDiskon));
        this.payButton = ((Button) findViewById(R.id.buttonSelesaikanPemesanan));
        this.detailFirstText = ((TextView) findViewById(R.id.textViewDetilFisrt));
        this.detailSecondText = ((TextView) findViewById(R.id.textViewDetilSecond));
        this.headerText = ((TextView) findViewById(R.id.textViewHeader));
        this.confirmCheckBox = ((CheckBox) findViewById(R.id.checkBoxConfirm));
        this.taxText = ((TextView) findViewById(R.id.textViewPajak));
        this.priceText = ((TextView) findViewById(R.id.textViewPrice));
        this.promoDiscountText = ((TextView) findViewById(R.id.textViewDiskonPromo));
        promoLayout = ((LinearLayout) findViewById(R.id.layout_promodiskon));
        // Stays hidden unless the price check works out a promo discount above zero.
        promoLayout.setVisibility(View.GONE);
        // Pay is enabled only while the box is ticked, and unticking disables it again.
        this.confirmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked)
                    PaymentJatis.this.payButton.setEnabled(true);
                else
                    PaymentJatis.this.payButton.setEnabled(false);
            }
        });
        this.detailFirstText.setText(Html.fromHtml(getResources().getString(R.string.Tiket_PAYMENT_JATIS_Detil_First), null, new HtmlTagHandler()));
        this.detailSecondText.setText(Html.fromHtml(getResources().getString(R.string.Tiket_PAYMENT_JATIS_Detil_Second), null, new HtmlTagHandler()));
        this.orderIdText.setText(getString(R.string.Tiket_PAYMENT_BCA_ID_PESANAN) + " " + this.myOrder.order_id);
        // The price check starts as soon as the screen is built; fetchPrice never reads the
        // empty-string argument.
        new PriceCheckTask().execute(new String[]{""});
        this.payButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PaymentJatis.this.analytics.trackEvent("Click", "Button", "Transfer Bank Submit");
                // Each click starts a new BookingTask, which sends its own booking request.
                new PaymentJatis.BookingTask().execute(new String[]{""});
            }
        });
    }

    /**
     * Sends the booking request off the main thread and keeps the parsed reply in bookingResult,
     * which onBookingResult then reads on the main thread.
     */
    class BookingTask extends AsyncTask {
        gSOnPaymentBankJatisUsed bookingResult;

        protected Object doInBackground(Object[] params) {
            return requestBooking((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onBookingResult((String) result);
        }

        /**
         * Works through four outcomes in order: no parsed reply, then error_msgs, then a present
         * confirm with status "200", and otherwise a generic connection error. Only the "200" case
         * leaves the screen.
         */
        protected void onBookingResult(String result) {
            super.onPostExecute(result);
            if (this.bookingResult == null) {
                AppUtils.showLongToast(PaymentJatis.this.getApplicationContext(), R.string.err_connectionError);
            }
            else {
                // Runs for every parsed reply, before any of the outcome checks.
                AppUtils.handleTokenResponse(this.bookingResult.diagnostic, PaymentJatis.this.getApplicationContext());
                if (this.bookingResult.diagnostic.error_msgs != null) {
                    AppUtils.showLongToast(PaymentJatis.this.getApplicationContext(), this.bookingResult.diagnostic.error_msgs);
                }
                else if (this.bookingResult.diagnostic.confirm != null) {
                    // A confirm with any status other than "200" is still treated as a connection
                    // error.
                    if (!this.bookingResult.diagnostic.status.equals("200")) {
                        AppUtils.showLongToast(PaymentJatis.this.getApplicationContext(), R.string.err_connectionError);
                    } else {
                        // The sale is recorded with the order's total and tax before the stored
                        // token is cleared.
                        PaymentJatis.this.analytics.trackTransaction(PaymentJatis.this.myOrder.order_id, PaymentJatis.this.myOrder.total, PaymentJatis.this.myOrder.total_tax, PaymentJatis.this.getCurrencyCode());
                        AppConfig.currency = this.bookingResult.diagnostic.currency;
                        // The token is used up by the booking; keep it as the old one
                        SharedPreferences.Editor editor = PaymentJatis.this.getSharedPreferences(PaymentJatis.this.getString(R.string.pref_key), MODE_PRIVATE).edit();
                        editor.putString("OldToken", PaymentJatis.this.token);
                        editor.putString("Token", "");
                        editor.commit();
                        // The whole parsed reply goes on as "data"; PaymentJatisConfirm builds its
                        // screen from it.
                        Intent intent = new Intent(PaymentJatis.this.getApplicationContext(), PaymentJatisConfirm.class);
                        intent.putExtra("data", this.bookingResult);
                        intent.putExtra("myorder", PaymentJatis.this.myOrder);
                        PaymentJatis.this.startActivity(intent);
                        // Finishing here takes the payment screen off the back stack, so Back on
                        // the confirm screen cannot return to it.
                        PaymentJatis.this.finish();
                    }
                } else {
                    AppUtils.showLongToast(PaymentJatis.this.getApplicationContext(), R.string.err_connectionError);
                }
            }
            // Also runs after finish(); onDestroy then dismisses the dialog.
            PaymentJatis.this.progressDialog.hide();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            PaymentJatis.this.progressDialog.show();
        }

        /**
         * Sends the same parameters as the price check plus btn_booking=1. A network or parse
         * exception is caught and leaves bookingResult null, which onBookingResult reports as a
         * connection error.
         */
        protected String requestBooking(String... params) {
            try {
                HttpRequestClient client = new HttpRequestClient(PaymentJatis.this.url, PaymentJatis.this.getApplicationContext());
                Map<String, String> requestParams = new HashMap<>();
                requestParams.put("token", PaymentJatis.this.token);
                requestParams.put("btn_booking", "1");
                requestParams.put("output", "json");
                requestParams.put("lang", PaymentJatis.this.getLanguageCode());
                requestParams.put("currency", PaymentJatis.this.getCurrencyCode());
                String response = client.getUrl("", requestParams);
                Logger.debug("zz", response);
                this.bookingResult = new Gson().fromJson(response, gSOnPaymentBankJatisUsed.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Fetches the price breakdown when the screen opens and fills the price rows from it on the
     * main thread.
     */
    class PriceCheckTask extends AsyncTask {
        gSOnPaymentCheckPrice checkPrice;

        protected Object doInBackground(Object[] params) {
            return fetchPrice((String[]) params);
        }

        /**
         * Sends the token, output, lang and currency parameters without btn_booking; that flag
         * marks the booking request.
         */
        protected String fetchPrice(String... params) {
            try {
                HttpRequestClient client = new HttpRequestClient(PaymentJatis.this.url, PaymentJatis.this.getApplicationContext());
                Map<String, String> requestParams = new HashMap<>();
                requestParams.put("token", PaymentJatis.this.token);
                requestParams.put("output", "json");
                requestParams.put("lang", PaymentJatis.this.getLanguageCode());
                requestParams.put("currency", PaymentJatis.this.getCurrencyCode());
                String response = client.getUrl("", requestParams);
                Logger.debug("zz", response);
                this.checkPrice = new Gson().fromJson(response, gSOnPaymentCheckPrice.class);
                Logger.debug("zz", "" + this.checkPrice.result.grand_subtotal);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Object result) {
            showPriceResult((String) result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            PaymentJatis.this.progressDialog.show();
        }

        /**
         * Every failure path (no reply, error messages, or a status other than "200") shows a
         * toast and finishes the screen.
         */
        protected void showPriceResult(String result) {
            super.onPostExecute(result);
            if (this.checkPrice == null) {
                AppUtils.showLongToast(PaymentJatis.this.getApplicationContext(), R.string.err_connectionError);
                PaymentJatis.this.finish();
            } else {
                AppUtils.handleTokenResponse(this.checkPrice.diagnostic, PaymentJatis.this.getApplicationContext());
                if (this.checkPrice.diagnostic.error_msgs != null) {
                    AppUtils.showLongToast(PaymentJatis.this.getApplicationContext(), this.checkPrice.diagnostic.error_msgs);
                    PaymentJatis.this.finish();
                }
                else if (this.checkPrice.diagnostic.status.equals("200")) {
                    // The currency is stored app-wide before the prices are formatted, so the
                    // figures here and later screens use the reply's currency.
                    AppConfig.currency = this.checkPrice.result.currency;
                    // The payment discount is formatted as a negative amount, while charge,
                    // subtotal and total are formatted as plain prices.
                    PaymentJatis.this.discountText.setText(AppUtils.formatNegativePrice(this.checkPrice.result.payment_discount));
                    PaymentJatis.this.totalPriceText.setText(AppUtils.formatPrice(this.checkPrice.result.grand_total));
                    PaymentJatis.this.priceText.setText(AppUtils.formatPrice(this.checkPrice.result.grand_subtotal));
                    PaymentJatis.this.taxText.setText(AppUtils.formatPrice(this.checkPrice.result.payment_charge));

                    // Promo discount: what the subtotal exceeds the paid total by, after payment discount and unique code
                    Double discount = this.checkPrice.result.grand_subtotal - ((this.checkPrice.result.grand_total + this.checkPrice.result.payment_discount) - this.checkPrice.result.unique_code);
                    // A zero or negative result keeps the promo row hidden.
                    if (discount > 0){
                        promoLayout.setVisibility(View.VISIBLE);
                        promoDiscountText.setText(AppUtils.formatNegativePrice(discount));
                    }
                } else {
                    AppUtils.showLongToast(PaymentJatis.this.getApplicationContext(), R.string.err_connectionError);
                    PaymentJatis.this.finish();
                }
            }
            PaymentJatis.this.progressDialog.hide();
        }
    }
}
