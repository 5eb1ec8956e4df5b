/*
 * Shows saved orders in a RecyclerView as order id, date and email, newest first, optionally
 * capped at five rows. The constructor installs a listener that opens CheckOrderDetailActivity for
 * the tapped order with its order id and email. Each view holder forwards taps to whatever
 * listener is set at that moment. addOrder and clearOrders do not notify, so callers must notify
 * the adapter themselves.
 */
package com.ralmeto.keretaapi.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmeto.keretaapi.CheckOrderDetailActivity;
import com.ralmeto.keretaapi.R;
import com.ralmeto.keretaapi.gson.Order;
import com.ralmeto.keretaapi.util.AnalyticsTracker;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class OrderRecyclerAdapter extends RecyclerView.Adapter<OrderRecyclerAdapter.OrderViewHolder> {
	private LayoutInflater inflater;
	private List<Order> orders = new ArrayList<Order>();;
	private boolean expandable = false;
	private AnalyticsTracker analytics;
	private Activity activity;
	private Boolean limitToFive;
	
	public OrderRecyclerAdapter(Activity activity,AnalyticsTracker analytics ,Boolean limitToFive) {
		inflater = LayoutInflater.from(activity);
		
		this.analytics = analytics;
		this.activity = activity;
		this.limitToFive = limitToFive;
		
		setupClickListener();
	}
    
    private void setupClickListener(){
    	setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(View view, int position) {
				Logger.debug("zz","masuk click");
				// getAdapterPosition is -1 while a layout update is pending, and get would then
				// throw.
				Order order = orders.get(position);
				Intent intent = new Intent(activity, CheckOrderDetailActivity.class);
				intent.putExtra("orderid", order.order_id);
				intent.putExtra("email", order.email);
				activity.startActivity(intent);
			}
		});
    }
    

	public interface OnItemClickListener {
        void onItemClick(View view , int position);
    }

    private OnItemClickListener listener;

    /**
     * Replaces the single listener; null makes taps do nothing.
     */
    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.listener = listener;
    }
    
	@Override
	public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated against the parent with attachToRoot false, so the row gets the parent's layout
		// params without being attached twice.
		View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_order_row, parent, false);
				
		return new OrderViewHolder(itemView);
	}

	public class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		TextView orderIdText;
		TextView dateText;
		TextView emailText;
		
		public OrderViewHolder(View itemView) {
			super(itemView);
			orderIdText = (TextView) itemView.findViewById(R.id.order_id);
			dateText	= (TextView) itemView.findViewById(R.id.textViewDatePemesan);
			emailText	= (TextView) itemView.findViewById(R.id.textViewEmail);
			
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onItemClick(v, getAdapterPosition());
			}
		}

	}
	
	
	@Override
	public void onBindViewHolder(final OrderViewHolder holder, int position) {
		final Order order = orders.get(position);
		
		// Any exception is printed; fields after the failing one keep their values from the row's
		// previous binding.
		try {
          	holder.orderIdText.setText("#"+order.order_id);
          	holder.dateText.setText(AppUtils.toShortDate(AppUtils.formatDate(order.add_time)));
          	holder.emailText.setText(order.email);
      	} catch (Exception e) {
 			e.printStackTrace();
 		}
	}

	// Shows at most five orders when limited
	@Override
	public int getItemCount() {
		// Example: with eight orders and the cap on, five rows show; with it off, eight. A null
		// limitToFive throws on unboxing once there are more than five orders.
		if(orders.size() > 5 && limitToFive){
			return 5;
		}
		return orders.size();
	}

	public void addOrder(Order order)
	{
		// Removes an equal order first, so adding it again moves it to the top instead of
		// duplicating it.
		if(orders!=null){
			orders.remove(order);
		}
		orders.add(0, order);
	}
	
	public void clearOrders()
	{
		orders.clear();
	}

	

}
