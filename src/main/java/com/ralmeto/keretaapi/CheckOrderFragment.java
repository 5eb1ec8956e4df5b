/*
 * Check-order tab of TiketTabActivity: a form for email and order id, prefilled from shared
 * preferences, above a list of bookings stored in AppDatabase. A valid submit opens
 * CheckOrderDetailActivity with the two values as extras. refreshOrders runs from
 * onActivityCreated and again on each onResume. It reloads the stored orders, deletes unpaid ones
 * older than 72 hours, and flags paid ones. shouldShowOrder reports paid status through the
 * hasPaidOrder field, which refreshOrders resets before each call.
 */
package com.ralmeto.keretaapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.adapter.OrderRecyclerAdapter;
import com.ralmeto.keretaapi.database.AppDatabase;
import com.ralmeto.keretaapi.gson.Order;
import com.ralmeto.keretaapi.gson.gSonCheckOrder;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.CustomAutoFitRecyclerView;
import com.ralmeto.keretaapi.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CheckOrderFragment extends Fragment {

    private SharedPreferences prefs;
    private List<Order> orders = new ArrayList<>();
    /**
     * Side output of shouldShowOrder, read right after each call and reset to false before the
     * next one.
     */
    boolean hasPaidOrder = false;
    private EditText emailField;
    private EditText orderIdField;
    private Button checkButton;
    private TiketTabActivity tabActivity;
    private ScrollView scrollContainer;
    private CustomAutoFitRecyclerView orderListView;
    private OrderRecyclerAdapter orderAdapter;
    private AppDatabase orderDb;
    TextView moreOrdersText;
    TextView historyLabel;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tabActivity = (TiketTabActivity) getActivity();

        // The views are bound in onCreateView, which runs before this method, so checkButton is
        // already set.
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCheckOrder();
            }
        });


        // Must be loaded before the fields below are prefilled and before onResume() reads prefs again.
        prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

        emailField.setText(prefs.getString("emailLoginAddress", ""));
        // Puts the cursor at the end of the prefilled text.
        emailField.setSelection(emailField.getText().toString().length());

        orderIdField.setText(prefs.getString("orderID", ""));
        orderIdField.setSelection(orderIdField.getText().toString().length());

        orderDb = new AppDatabase(getContext());
        // Passes true where the full list screen passes false.
        orderAdapter = new OrderRecyclerAdapter(getActivity(), tabActivity.analytics, true);
        orderListView.setAdapter(orderAdapter);
        refreshOrders();
    }

    /**
     * The adapter is cleared first, so repeated calls (from onActivityCreated and onResume) do not add the same orders
     * twice.
     */
    private void refreshOrders() {
        orderAdapter.clearOrders();
        Logger.debug("zz", "masuk get data");
        orders = orderDb.getOrders();
        if (orders != null && orders.size() > 0) {
            for (Order order : orders) {
                hasPaidOrder = false;
                if (shouldShowOrder(order.email, order.order_id, order.output_json, order.add_time)) {
                    // Copies the paid flag that shouldShowOrder just set.
                    order.isPaid = hasPaidOrder;
                    orderAdapter.addOrder(order);
                } else {
                    // Removed from storage but still counted in orders; with six stored orders,
                    // one of them expired, the more link below still appears.
                    AppUtils.deleteRecord(getActivity(), order.order_id);
                }
            }

            if (orders.size() > 0)
                historyLabel.setVisibility(View.VISIBLE);

            // Display See More Bookings button if there are more
            // than 5 bookings
            if (orders.size() > 5) {
                moreOrdersText.setVisibility(View.VISIBLE);
                moreOrdersText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the screen that lists every stored order.
                        CheckOrderFragment.this.startActivity(new Intent(getActivity(), CheckOrderListActivity.class));
                    }
                });
            }
        } else {
            // With nothing stored, the fields are emptied. In onResume() this overwrites the values just
            // taken from prefs.
            emailField.setText("");
            orderIdField.setText("");
            moreOrdersText.setVisibility(View.GONE);
            historyLabel.setVisibility(View.GONE);
        }
        // Called once, after all the adds.
        orderAdapter.notifyDataSetChanged();
    }

    private boolean shouldShowOrder(String itemEmail, String itemOrderID, String itemOutput, Date itemTime){
        Logger.debug("zz", "masuk getDetail || output : " + itemOutput);
        gSonCheckOrder detail = null;
        try {
            Gson gson = new Gson();
            detail = gson.fromJson(itemOutput, gSonCheckOrder.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Stays "" when parsing failed or result is missing, and is null when result has no
        // payment status; such orders are treated as unpaid.
        String status = "";
        try {
            status = detail.result.payment_status;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // equalsIgnoreCase returns false for a null status, and "PAID" also counts as paid.
        if("paid".equalsIgnoreCase(status)) {
            hasPaidOrder = true;
        } else {
            // An order with an empty id or email never expires here.
            if(!itemOrderID.isEmpty() && !itemEmail.isEmpty()) {
                // Counts hours from the time the order was stored until now; stored 80 hours ago
                // gives 80 > 72, so the order is dropped, while exactly 72 hours keeps it.
                int diff = AppUtils.hoursBetween(itemTime, Calendar.getInstance().getTime());
                Logger.debug("zz", "Item Time Diff : " + diff);
                if (diff > 72)
                    return false;
            }
        }

        return true;
    }

    private void submitCheckOrder() {
        // Email is checked first, so when both fields are empty only the email error shows; in the
        // else-if the email is filled, so the order id must be the empty one.
        if (orderIdField.getText().toString().isEmpty() ||
                emailField.getText().toString().isEmpty()) {
            if (emailField.getText().toString().isEmpty())
                emailField.setError(getResources().getString(R.string.err_email_empty));
            else if (orderIdField.getText().toString().isEmpty())
                orderIdField.setError(getResources().getString(R.string.err_orderid_empty));
        } else {
            // The activity opens only for a well-formed email; otherwise the error is set on the
            // email field.
            if (AppUtils.isValidEmail(emailField.getText().toString())) {
                Intent intent = new Intent(getActivity(), CheckOrderDetailActivity.class);
                // Same extra keys ("orderid", "email") that CheckOrderDetailFragment.newInstance
                // stores.
                intent.putExtra("orderid", orderIdField.getText().toString());
                intent.putExtra("email", emailField.getText().toString());
                startActivity(intent);
            } else
                emailField.setError(getResources().getString(R.string.err_email_wrong));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any failure here is only logged, so onResume() never throws.
        try {
            // The null checks cover the case where onCreateView has not bound the fields yet.
            if (emailField != null) {
                emailField.setText(prefs.getString("emailLoginAddress", ""));
                emailField.setSelection(emailField.getText().toString().length());
            }

            if (orderIdField != null) {
                orderIdField.setText(prefs.getString("orderID", ""));
                orderIdField.setSelection(orderIdField.getText().toString().length());
            }

            refreshOrders();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view.
        final View rootView = inflater.inflate(R.layout.activity_check_order,
                container, false);
        // Fills every view field that onActivityCreated and refreshOrders use.
        bindViews(rootView);

        return rootView;
    }

    private void bindViews(View view) {
        emailField = (EditText) view.findViewById(R.id.editTextEmail);
        orderIdField = (EditText) view.findViewById(R.id.editTextOrderId);
        checkButton = (Button) view.findViewById(R.id.buttonCheckOrder);
        scrollContainer = (ScrollView) view.findViewById(R.id.scrollView);
        orderListView = (CustomAutoFitRecyclerView) view.findViewById(R.id.recyclerViewOrder);
        moreOrdersText = (TextView) view.findViewById(R.id.textViewHistoryOrder);
        historyLabel = (TextView) view.findViewById(R.id.tvHistoryOrder);
    }

}
