/*
 * Full list of stored bookings, hosted by CheckOrderListActivity and reached from the check-order
 * tab's more link. onActivityCreated creates the adapter and loads once, and onResume reloads.
 * refreshOrders applies the same rules as the tab: unpaid orders older than 72 hours are deleted
 * from storage, and paid ones are flagged through the shared hasPaidOrder field that
 * shouldShowOrder sets. Unlike the tab, it has no form, no history label and no more link.
 */
package com.ralmeto.keretaapi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class CheckOrderListFragment extends BaseFragment {
    CheckOrderListActivity activity;
    private List<Order> orders = new ArrayList<>();
    /**
     * Written by shouldShowOrder and reset before each order.
     */
    boolean hasPaidOrder = false;
    private CustomAutoFitRecyclerView orderListView;
    private OrderRecyclerAdapter orderAdapter;
    private AppDatabase orderDb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_list_order, container, false);
        bindViews(rootView);
        // Uses the same toolbar title as the order detail screen.
        setupToolbarTitle(rootView, getString(R.string.page_check_order));
        return rootView;
    }

    private void bindViews(View view) {
        orderListView = (CustomAutoFitRecyclerView) view.findViewById(R.id.recyclerViewOrder);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (CheckOrderListActivity) getActivity();

        orderDb = new AppDatabase(getContext());
        // Passes false where the check-order tab passes true.
        orderAdapter = new OrderRecyclerAdapter(getActivity(), activity.analytics, false);
        orderListView.setAdapter(orderAdapter);
        refreshOrders();

    }

    /**
     * Cleared first so repeated calls from onResume() do not duplicate entries. Expired unpaid orders are
     * deleted from storage here too.
     */
    private void refreshOrders() {
        orderAdapter.clearOrders();
        Logger.debug("zz", "masuk get data");
        orders = orderDb.getOrders();
        if (orders != null && orders.size() > 0) {
            for (Order order : orders) {
                hasPaidOrder = false;
                if (shouldShowOrder(order.email, order.order_id, order.output_json, order.add_time)) {
                    // Copies the paid flag set by shouldShowOrder just before.
                    order.isPaid = hasPaidOrder;
                    orderAdapter.addOrder(order);
                } else {
                    // Expired unpaid orders are deleted from storage, so they are also gone from
                    // the tab's list.
                    AppUtils.deleteRecord(getActivity(), order.order_id);
                }
            }
        }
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

        // "" when parsing failed or result is missing, null when result has no payment status,
        // which makes the order count as unpaid.
        String status = "";
        try {
            status = detail.result.payment_status;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if("paid".equalsIgnoreCase(status)) {
            hasPaidOrder = true;
        } else {
            // Only orders with both an id and an email can expire.
            if(!itemOrderID.isEmpty() && !itemEmail.isEmpty()) {
                // For example, an order stored 73 hours ago gives 73 > 72 and is dropped, while
                // one stored 72 hours ago is kept.
                int diff = AppUtils.hoursBetween(itemTime, Calendar.getInstance().getTime());
                Logger.debug("zz", "Item Time Diff : " + diff);
                if (diff > 72)
                    return false;
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Any failure during reload is ignored without logging, and the list keeps whatever it
            // already held.
            refreshOrders();
        } catch (Exception ex) {}
    }

}
