/*
 * Shows the details of one stored booking, fetched from the server by the order id and email
 * passed in as fragment arguments. onActivityCreated reads the arguments and calls reloadDetail,
 * which starts a LoadOrderDetailTask. The task sends a check_order request in the background and
 * parses the JSON into the shared orderDetail field. On the UI thread, showResult reads that field
 * and either fills the views or shows an error, deleting the local record when the server sends an
 * error message. The Refresh menu item (id 99) runs the task again, and onDestroy cancels it.
 */
package com.ralmeto.keretaapi;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.adapter.CheckOrderAdapter;
import com.ralmeto.keretaapi.gson.Order;
import com.ralmeto.keretaapi.gson.gSonCheckOrder;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckOrderDetailFragment extends BaseFragment {
    CheckOrderDetailActivity detailActivity;
    private CheckOrderDetailActivity hostActivity;
    private LoadOrderDetailTask loadTask;
    private gSonCheckOrder orderDetail;
    private CheckOrderAdapter cartAdapter;
    private String orderId, email;
    private ScrollView scrollContainer;

    private ListView detailList;
    private LinearLayout detailContainer, errorContainer;
    private ProgressBar progressBar;
    private TextView orderIdText;
    private TextView statusText;
    private TextView errorText;
    private TextView totalPriceText;
    private List<Order> orders = new ArrayList<>();

    /**
     * Both strings go under the keys "orderid" and "email", which onActivityCreated reads back;
     * the Bundle size of 1 is only a capacity hint.
     */
    public static CheckOrderDetailFragment newInstance(String orderid, String email){
        CheckOrderDetailFragment f = new CheckOrderDetailFragment();
        Bundle args = new Bundle(1);
        args.putString("orderid", orderid);
        args.putString("email", email);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(
                R.layout.fragment_checkorderdetail, container, false);
        bindViews(rootView);
        setupToolbarTitle(rootView, getString(R.string.page_check_order));
        return rootView;
    }

    private void bindViews(View view) {
        scrollContainer = (ScrollView) view
                .findViewById(R.id.scrollView);
        detailList = (ListView) view
                .findViewById(R.id.listView1);
        statusText = (TextView) view
                .findViewById(R.id.textViewStatus);
        errorText = (TextView) view
                .findViewById(R.id.textViewError);
        errorContainer = (LinearLayout) view
                .findViewById(R.id.linearDetailError);
        orderIdText = (TextView) view
                .findViewById(R.id.tvIdPesanan);
        detailContainer = (LinearLayout) view
                .findViewById(R.id.linearDetail);
        totalPriceText = (TextView) view
                .findViewById(R.id.tvHargaTotal);
        // The progress bar uses the platform empty id from the layout.
        progressBar = (ProgressBar) view
                .findViewById(android.R.id.empty);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hostActivity = (CheckOrderDetailActivity) getActivity();

        // Keys match those written by newInstance.
        orderId = getArguments().getString("orderid");
        email = getArguments().getString("email");

        // Holds the same host activity as hostActivity; this one supplies the language and
        // currency codes to the task, and hostActivity is handed to the adapter.
        detailActivity = (CheckOrderDetailActivity) getActivity();

        // Loading starts only after orderId and email are set, because the task reads both.
        reloadDetail();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Without this, onCreateOptionsMenu is not called and the Refresh item never appears.
            setHasOptionsMenu(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An AsyncTask cancelled this way gets onCancelled instead of onPostExecute, so showResult
        // does not touch the views of a destroyed fragment.
        if (loadTask != null) {
            loadTask.cancelTask();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void showErrorResource(int resourceId) {
        showError(getString(resourceId));
    }

    private void showError(String errorString) {
        // detailContainer is left hidden, as onPreExecute set it, and the spinner is replaced by
        // the message.
        errorContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        errorText.setText(errorString);
    }

    private void reloadDetail() {
        if (loadTask != null) {
            loadTask.cancelTask();
        }
        // An AsyncTask instance can execute only once, so each reload needs a new task; the
        // previous one is cancelled first so its result is not delivered.
        loadTask = new LoadOrderDetailTask();
        loadTask.execute();
    }

    private void removeOrder(String orderid) {
        try {
            // An empty id deletes nothing; a null id throws, and the exception is only printed.
            if(!orderid.equals("")) {
                AppUtils.deleteRecord(getActivity(), orderid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Before Honeycomb there is no action bar, so show-as-action is set only from API 11
        // onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Item id 99 is the one onOptionsItemSelected treats as Refresh.
            menu.addSubMenu(Menu.NONE, 99, 1, "Refresh").setIcon(R.drawable.ic_refresh_white)
                    .getItem();
        } else {
            menu.addSubMenu(Menu.NONE, 99, 1, "Refresh").setIcon(R.drawable.ic_refresh_white)
                    .getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Matches the id given to Refresh in onCreateOptionsMenu; any other item goes to the
            // superclass.
            case 99:
                reloadDetail();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The parameters are unused and the returned result is always null; the real output is the
     * fragment's orderDetail field, which doInBackground writes and showResult reads.
     */
    class LoadOrderDetailTask extends AsyncTask<String, String, String> {
        String orderId;
        String responseBody;

        @Override
        protected String doInBackground(String... param) {
            String result = null;
            try {
                // Requests baseUrl plus "/check_order"; getUrl is called with an empty path, so
                // everything else travels in the args map.
                HttpRequestClient client = new HttpRequestClient(AppConfig.baseUrl
                        + "/check_order", getActivity());
                Map<String, String> args = new HashMap<>();

                // / Set common data
                args.put("output", "json");
                args.put("lang", detailActivity.getLanguageCode());
                args.put("currency", detailActivity.getCurrencyCode());

                // For example, "#12345" is sent as "12345"; the stripped value stays in the task's
                // orderId for removeOrder and logInsertResult.
                orderId = CheckOrderDetailFragment.this.orderId.replace("#", "");
                args.put("order_id", orderId);
                args.put("email", CheckOrderDetailFragment.this.email);

                args.put("secretkey", AppConfig.secretKey);

                // Gson returns null for a null body and throws on malformed JSON; either way
                // showResult ends in its catch and shows the connection error.
                responseBody = client.getUrl("", args);
                Gson gson = new Gson();
                orderDetail =
                        gson.fromJson(responseBody, gSonCheckOrder.class);

            }catch (Exception ex) {
                // On failure orderDetail is cleared, also after an earlier load, so showResult
                // falls into its catch and shows the connection error.
                orderDetail = null;
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        public void cancelTask() {
            cancel(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // While loading, details are hidden, the error area shows the spinner, and any earlier
            // message is cleared.
            detailContainer.setVisibility(View.GONE);
            errorContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            errorText.setText("");
        }

        protected void showResult(String result) {
            super.onPostExecute(result);
            try {
                AppUtils.handleTokenResponse(orderDetail.diagnostic, getActivity());
                // There are three outcomes: error_msgs set (delete the local record and show the
                // server text), confirm set (check the status), or neither (connection error).
                if(orderDetail.diagnostic.error_msgs != null) {
                    // The task's id, with "#" stripped, as the order is stored.
                    removeOrder(orderId);
                    showError(orderDetail.diagnostic.error_msgs);
                } else if (orderDetail.diagnostic.confirm != null) {
                    // Compared as a string: "200" fills the details, any other value shows the
                    // connection error, and a null status throws into the catch.
                    if (!orderDetail.diagnostic.status.equals("200")) {
                        showErrorResource(R.string.err_connectionError);
                    } else {
                        orderIdText.setText("#"+orderDetail.result.order_id);
                        // total_customer_price is parsed with Double.valueOf; a non-numeric value
                        // throws before the details are shown, so the connection error appears
                        // instead.
                        totalPriceText.setText(AppUtils.formatPrice(Double.valueOf(orderDetail.result.total_customer_price)));
                        detailContainer.setVisibility(View.VISIBLE);
                        errorContainer.setVisibility(View.GONE);

                        if (orderDetail.diagnostic != null) {
                            // Overwrites the app-wide currency with the one the server answered
                            // in.
                            AppConfig.currency = orderDetail.diagnostic.currency;
                        }

                        if (orderDetail.result != null) {

                            if (orderDetail.diagnostic != null) {
                                AppConfig.currency = orderDetail.diagnostic.currency;
                            }

                            // The adapter is given a null list and the whole response, then
                            // cleared, and only cart items whose order_type is "train" are added;
                            // a cart with a train item and a hotel item lists only the train.
                            cartAdapter =
                                    new CheckOrderAdapter(getActivity(), R.layout.activity_check_order, null, orderDetail, hostActivity);
                            cartAdapter.clear();
                            for (gSonCheckOrder.OrderCartDetail ordercart : orderDetail.result.order__cart_detail) {
                                if(ordercart.order_type.equals("train")) {
                                    cartAdapter.addOrder(ordercart);
                                }
                            }
                            cartAdapter.getFilter().filter("");

                            detailList.setAdapter(cartAdapter);

                            // The match is exact and case-sensitive: "paid" is shown green,
                            // anything else red, in upper case; a null payment_status throws into
                            // the catch.
                            if(orderDetail.result.payment_status.equals("paid")) {
                                statusText.setTextColor(
                                        Color.parseColor("#218c29"));
                            } else {
                                statusText.setTextColor(
                                        Color.RED);
                            }
                            statusText.setText(orderDetail.result.payment_status.toUpperCase());
                        }
                        // The raw response is saved under the stripped id only when the status was
                        // "200".
                        AppUtils.logInsertResult(getActivity(), orderId, responseBody);
                    }
                } else {
                    showErrorResource(R.string.err_connectionError);
                }
            } catch (Exception ex) {
                showErrorResource(R.string.err_connectionError);
                ex.printStackTrace();
            }
            // Runs after every outcome, error paths included.
            scrollContainer.smoothScrollTo(0, detailList.getBottom());
        }

    }

}
