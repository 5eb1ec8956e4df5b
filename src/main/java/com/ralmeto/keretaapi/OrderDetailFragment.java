/*
 * Shows the order held for the stored token as a list of train items, with a header for the order
 * id, voucher notice and promo codes, plus a total and a discount, and runs checkout from it.
 * refreshOrders resets the views and rereads the token. loadOrders then starts LoadOrderTask,
 * which fetches and parses the order in the background into the shared orderDetail field and fills
 * the adapter and header on the UI thread. The checkout button runs CheckoutTask and opens
 * CheckoutActivity or PaymentActivity; promo rows run DeletePromoTask, and a delete message from
 * the adapter reloads the list. onCreateView must bind the views before onActivityCreated builds
 * the adapter and starts the first load.
 */
package com.ralmeto.keretaapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.adapter.OrderListAdapter;
import com.ralmeto.keretaapi.gson.gSOnOrderDetailUsed;
import com.ralmeto.keretaapi.gson.gSonCheckOutPageRequestUsed;
import com.ralmeto.keretaapi.gson.gSonData;
import com.ralmeto.keretaapi.gson.gSonDeleteOrderUsed;
import com.ralmeto.keretaapi.gson.gSonMyOrderPromo;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class OrderDetailFragment extends android.support.v4.app.Fragment {
	private TiketTabActivity activity;
	private OrderListAdapter adapter;
	/**
	 * Becomes true only once a load starts with a non-empty token, so later resumes refresh the
	 * list; before that, resumes do nothing.
	 */
	private boolean reloadOnResume=false;
	private LoadOrderTask loadTask;
	private CheckoutTask checkoutTask;
	/**
	 * Shared with CheckoutTask, which shows it before the request and hides it afterwards.
	 */
	private ProgressDialog progressDialog;
	private SharedPreferences prefs;
	private TextView discountText;
	private Button checkoutButton;
	private ListView listView;
	private Button errorButton;
	/**
	 * Empty means no login; loadOrders then shows the empty-order message instead of requesting.
	 */
	private String token="";
	/**
	 * Written by LoadOrderTask in the background and read later by the UI thread, the checkout
	 * click and CheckoutTask, so these always see the most recent load's result.
	 */
	private gSOnOrderDetailUsed orderDetail;
	private View headerView;
	private LinearLayout promoLayout, priceLayout;
	private TextView voucherText, totalPriceText;
	private TextView orderIdText;
	private TextView infoText;
	private ProgressBar progressBar;
	private ImageView errorImage;
	
	
	public OrderDetailFragment(){
		super();
	}
	
	private boolean navigated=false;
	
	
	@Override
	public void onResume() {
		super.onResume();
		if(reloadOnResume)
			refreshOrders();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(loadTask!=null)
			loadTask.cancelTask();
		loadTask=null;
		if(checkoutTask!=null)
			checkoutTask.cancelTask();
		checkoutTask = null;
		// A cancelled checkout never reaches its hide, so its dialog goes with the fragment.
		if(progressDialog!=null)
			progressDialog.dismiss();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so listView, progressBar and headerView are already bound when
		// used below.
		activity=(TiketTabActivity)getActivity();
		activity.analytics.trackScreen("/CartFragment");
		prefs=getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
		token=prefs.getString("Token", "");
		progressDialog=new ProgressDialog(getActivity());
		progressDialog.setMessage("Loading...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		// While the adapter holds no rows, the list shows the progress bar in its place.
		listView.setEmptyView(progressBar);
		// The handler given here lets the adapter ask this fragment to reload after an order is
		// deleted.
		adapter = new OrderListAdapter(getActivity(), R.layout.list_order_train_row, messageHandler, activity);
		listView.setAdapter(adapter);
		refreshOrders();
	}
	
	/**
	 * Cancels any load still running before starting a new one, so only the latest request updates
	 * the screen.
	 */
	private void loadOrders(){
		if(!token.equals("")){
			reloadOnResume=true;
			if(loadTask!=null)
				loadTask.cancelTask();
			loadTask = new LoadOrderTask();
			loadTask.execute("");
		}
		else{
			showMessage(getResources().getString(R.string.Tiket_DETAIL_ORDER_KOSONG), true);
		}
	}
	
	@Override
	public void onStart() {
		
		
		super.onStart();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_order_detail,
				container, false);
		bindViews(rootView);
		// The header is added here, before setAdapter runs in onActivityCreated; older ListView
		// versions reject headers added after an adapter is set.
		headerView =  inflater.inflate(R.layout.listview_order_detail_header, null);
		listView.addHeaderView(headerView);
		orderIdText = (TextView) headerView.findViewById(R.id.textView_orderId);
		voucherText = (TextView) headerView.findViewById(R.id.textView_sendVoucher);
		promoLayout = (LinearLayout) headerView.findViewById(R.id.linearLayoutPromo);
		return rootView;
	}

	private void bindViews(View rootView) {
		infoText = (TextView) rootView.findViewById(R.id.textViewInformation);
		checkoutButton = (Button) rootView.findViewById(R.id.buttonCheckout);
		listView = (ListView) rootView.findViewById(R.id.listViewDetail);
		progressBar = (ProgressBar) rootView.findViewById(android.R.id.empty);
		discountText= (TextView)rootView.findViewById(R.id.textViewDiscount);
		errorButton = (Button)rootView.findViewById(R.id.buttonError);
		errorImage = (ImageView) rootView.findViewById(R.id.imageViewError);
		totalPriceText = (TextView) rootView.findViewById(R.id.textViewTotalPrice);
		priceLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutHarga);
		
	}
	
	/**
	 * Connection-style errors pass false, which leaves the price layout and error image as
	 * LoadOrderTask.onPreExecute set them.
	 */
	private void showErrorResource(int resourceId){
		showMessage(getString(resourceId), false);
	}
	
	/**
	 * Switches the screen to a message state: the list and header are hidden, and the retry button
	 * reruns refreshOrders. Passing true also hides the price block and shows the error image for
	 * the no-orders case.
	 */
	private void showMessage(String message, boolean isNoOrders){
		if(isNoOrders){
			priceLayout.setVisibility(View.GONE);
			errorImage.setVisibility(View.VISIBLE);
		}
		
		errorButton.setVisibility(View.VISIBLE);
		infoText.setText(message);
		infoText.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		headerView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		// The listener is replaced on each call, so one tap starts one refresh.
		errorButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshOrders();
				
			}
		});
		
		
	}

	
	Handler messageHandler=new Handler(){
		public void handleMessage(Message msg) {
			// Only a message whose obj equals this string acts; it clears the list and disables
			// checkout, then reloads directly without the view resets in refreshOrders.
			if(msg.obj.equals("indonesia.flight.deleteOrder")){
				discountText.setText("");
				discountText.setVisibility(View.GONE);
				checkoutButton.setEnabled(false);
				adapter.clear();
				adapter.notifyDataSetChanged();
				// Kept in loadTask, so it replaces a running load and onDestroy cancels it.
				if(loadTask!=null)
					loadTask.cancelTask();
				loadTask = new LoadOrderTask();
				loadTask.execute("");
			}
		};
	};
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Before Honeycomb there is no action bar, so setShowAsAction, which those versions lack,
		// is only called from Honeycomb on.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
			menu.addSubMenu(Menu.NONE, 99, 1, "Refresh")
		        .setIcon(R.drawable.ic_refresh_inverse)
		        .getItem();
		}
		else{
			menu.addSubMenu(Menu.NONE, 99, 1, "Refresh")
	        .setIcon(R.drawable.ic_refresh_inverse)
	        .getItem()
	        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		
		// 99 is the id given to the Refresh item in onCreateOptionsMenu.
		case 99:
			refreshOrders();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	

	/**
	 * Stops at the first order whose expire is zero or less; for example, expires of 5, 0 and 3
	 * give true after two checks. An empty adapter gives false.
	 */
	public boolean hasExpiredOrders(){
		boolean result=false;
		for(int i=0;i<adapter.getCount();i++){
			gSonData order= adapter.getOrder(i);
			if(order.expire<=0){
				result=true;
				break;
			}
		}
		
		return result;
	}
	
	protected void refreshOrders(){
		adapter.clear();
		adapter.notifyDataSetChanged();
		headerView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		infoText.setVisibility(View.GONE);
		errorButton.setVisibility(View.GONE);
		// The token is reread on every refresh, so a login stored since the last load is used by
		// this request.
		prefs=getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
		token=prefs.getString("Token", "");
		discountText.setText("");
		discountText.setVisibility(View.GONE);
		// Checkout stays disabled until a successful load enables it again.
		checkoutButton.setEnabled(false);
		loadOrders();
	}
	/**
	 * Reports through the orderDetail field rather than its String result, which is always null.
	 */
	class LoadOrderTask extends AsyncTask<String, Void, String> {
		
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			headerView.setVisibility(View.GONE);
			errorImage.setVisibility(View.GONE);
			priceLayout.setVisibility(View.GONE);
		}
		
		@Override
		protected String doInBackground(String... args) {
			try{
				// A GET to the order endpoint with token, output and lang as parameters; the JSON
				// reply is parsed into gSOnOrderDetailUsed.
				String url = AppConfig.baseUrl+"/order";
				HttpRequestClient client = new HttpRequestClient(url, getActivity());
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", token);
				params.put("output", "json");
				params.put("lang", activity.getLanguageCode());
		
				String hasil = client.getUrl("", params);
				Log.d("zz",hasil);
				Gson gson = new Gson();
				orderDetail = gson.fromJson(hasil, gSOnOrderDetailUsed.class);
			}
			catch (Exception e) {
				// A failed reload must not leave the previous load's orders in place.
				orderDetail = null;
				e.printStackTrace();
			}
			
			return null;
		}
		
		public void cancelTask(){
			cancel(true);
		};
		
		/**
		 * Checks run in order: no result, a server error message, a missing confirm, a status
		 * other than "200", then the order data. Only the last case fills the list; any exception
		 * here is printed and the screen is left as it is.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if(orderDetail==null){
					showErrorResource(R.string.err_connectionError);
				} else{
					AppUtils.handleTokenResponse(orderDetail.diagnostic, getActivity());
					if(orderDetail.diagnostic.error_msgs!=null){
						Boolean isNoOrders=false;
						// Only this exact text, ignoring case, is shown in the empty-order style;
						// other server messages keep the error layout.
						if(orderDetail.diagnostic.error_msgs.equalsIgnoreCase("You don't have any orders yet"))
							isNoOrders=true;
						showMessage(orderDetail.diagnostic.error_msgs, isNoOrders);
					}else if(orderDetail.diagnostic.confirm==null){
						showErrorResource(R.string.err_connectionError);
					}
					else if(!orderDetail.diagnostic.status.equals("200")){
						showErrorResource(R.string.err_connectionError);
					}
					else if(orderDetail.myorder!=null && orderDetail.myorder.data!=null){
						// A successful reply with zero data items is shown the same way as having
						// no token.
						if(orderDetail.myorder.data.size()<=0){
							showMessage(getResources().getString(R.string.Tiket_DETAIL_ORDER_KOSONG), true);
						}
						else{
							if(orderDetail.myorder.total!=null){
								priceLayout.setVisibility(View.VISIBLE);
								totalPriceText.setVisibility(View.VISIBLE);
								totalPriceText.setText(AppUtils.formatPrice(orderDetail.myorder.total));
							}

							// The login email is saved for later use and shown in bold in place of
							// {email} in the voucher text, which Html.fromHtml renders.
							if(orderDetail.login_status==true && orderDetail.login_email!=null){
								SharedPreferences.Editor prefsEditor=prefs.edit();
								prefsEditor.putString("emailLoginAddress", orderDetail.login_email);
								prefsEditor.commit();
			
								voucherText.setText(Html.fromHtml(getResources().getString(R.string.hotel_voucher_send).replace("{email}", "<b>"+orderDetail.login_email+"</b>")));
								voucherText.setVisibility(View.VISIBLE);
							}
							orderIdText.setText(String.format(getString(R.string.order_id), orderDetail.myorder.order_id));
							
							listView.setVisibility(View.VISIBLE);
							headerView.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
							if(orderDetail.myorder.discount!=null){
								// An empty or "0" discount hides the line; for example "10%" shows
								// as "* 10%". A null discount leaves the line hidden, as
								// refreshOrders set it.
								if(orderDetail.myorder.discount.equals("")||orderDetail.myorder.discount.equalsIgnoreCase("0"))
									discountText.setVisibility(View.GONE);
								else{
									discountText.setText("* "+orderDetail.myorder.discount);
									discountText.setVisibility(View.VISIBLE);
								}
									
							}
							if(orderDetail.diagnostic!=null){
								// The server's currency is copied into a static setting that code
								// outside this fragment can read.
								AppConfig.currency = orderDetail.diagnostic.currency;
							}
							// Cleared again because the handler's reload may run while this load
							// is in flight.
							adapter.clear();
							adapter.notifyDataSetChanged();
							
							for (gSonData order : orderDetail.myorder.data) {
								// The type is compared in lower case, so "Train" and "TRAIN" are
								// added while any other type is skipped.
								if(order.order_type.toLowerCase().equals("train"))
									adapter.addOrder(order);
							}
							adapter.getFilter().filter("");
							checkoutButton.setEnabled(true);
							checkoutButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									activity.analytics.trackEvent("Click","Button", "Checkout");
									// A checkout still running is cancelled, so only the newest
									// request's result opens a screen. The URL is read from
									// orderDetail at click time.
									if(checkoutTask!=null)
										checkoutTask.cancelTask();
									checkoutTask= new CheckoutTask(getActivity());
									checkoutTask.execute(orderDetail.checkout);
								}
							});
							
							showPromoCodes();
						}
					}
					
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
	}
	
	
	/**
	 * Rebuilds the promo rows from the current orderDetail, one row per promo showing its name and
	 * formatted value, after removing the rows of the previous load.
	 */
	private void showPromoCodes() {
		promoLayout.removeAllViews();
		for (final gSonMyOrderPromo promo : orderDetail.myorder.promo) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.listview_order_promocode, null, false);
			((TextView)view.findViewById(R.id.textViewPromo)).setText((promo.name) + " (" + AppUtils.formatPrice(promo.value) + ")");
			
			((ImageView)view.findViewById(R.id.imageViewFlightPromoCode)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Unlike the load and checkout requests, the parameters are appended to
					// delete_uri as a query beginning with '&' and the request map stays empty.
					new DeletePromoTask().execute(promo.delete_uri+
							"&token="+token+"&output=json&lang="+activity.getLanguageCode());
					
				}
			});
			promoLayout.addView(view);
		}
		promoLayout.setVisibility(View.VISIBLE);
		
	}

	class DeletePromoTask extends AsyncTask<String, Void, String> {
		gSonDeleteOrderUsed result;
		/**
		 * A dialog of its own, separate from the fragment's shared progressDialog, so a delete
		 * does not disturb the checkout dialog.
		 */
		ProgressDialog progressDialog;

		protected void onPreExecute() {
			progressDialog=new ProgressDialog(getActivity());
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
		
		
		@Override
		protected String doInBackground(String... urls) {
			try{
				String url = urls[0];
				HttpRequestClient requestClient = new HttpRequestClient(url, getActivity());
				String hasil = requestClient.getUrl("", new HashMap<String, String>());
				
		
				Gson gson = new Gson();
				result = gson.fromJson(hasil, gSonDeleteOrderUsed.class);
				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			handleDeleteResult(result);
		}

		/**
		 * The parameter is the always-null task result; the parsed reply is the field reached
		 * through this.result. The list refreshes only when the reply carries a confirm; otherwise
		 * any updateStatus is only toasted.
		 */
		protected void handleDeleteResult(String result) {
			if(this.result==null || this.result.diagnostic==null){
				AppUtils.showLongToast(getActivity(), R.string.err_connectionError);
			}
			else{
				AppUtils.handleTokenResponse(this.result.diagnostic, getActivity());
				if(this.result.diagnostic.confirm==null){
					if(this.result.updateStatus!=null)
						AppUtils.showLongMessageToast(getActivity(), this.result.updateStatus);
				}
				else{
					AppUtils.showLongMessageToast(getActivity(), this.result.updateStatus);
					
					
					refreshOrders();
				}
			}
			
			// The task's own dialog is dismissed on every path through this method.
			this.progressDialog.dismiss();
			super.onPostExecute(result);
		}

	
	}
	
	/**
	 * Reports through its result field; doInBackground always returns null.
	 */
	class CheckoutTask extends AsyncTask<String, Void, String> {
		Context context;

		gSonCheckOutPageRequestUsed result;


		@Override
		protected String doInBackground(String... urls) {
			return requestCheckout(urls);
		}

		public void cancelTask(){
			cancel(true);
		}

		@Override
		protected void onPostExecute(String result) {
			handleCheckoutResult(result);
		}

		@Override
		protected void onPreExecute() {
			// Shows the fragment's shared dialog; handleCheckoutResult hides it on every path, and
			// onDestroy dismisses it.
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * Sends the same token, output and lang parameters as the order load, but to the checkout
		 * URL from the order reply.
		 */
		protected String requestCheckout(String... urls) {
			try{
				String url = urls[0];
				HttpRequestClient client = new HttpRequestClient(url, getActivity());
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", token);
				params.put("output", "json");
				params.put("lang", activity.getLanguageCode());

				String hasil = client.getUrl("", params);
				Log.d("zz",hasil);


				Gson gson = new Gson();
				result = gson.fromJson(hasil, gSonCheckOutPageRequestUsed.class);

			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * A reply with a server message warns about expiry when any listed order has expired and
		 * otherwise shows the message. A status other than "200" shows a connection error, and
		 * "200" opens the next screen.
		 */
		protected void handleCheckoutResult(String result) {
			super.onPostExecute(result);
			try {
				if(this.result==null){
					AppUtils.showLongToast(getActivity(), R.string.err_connectionError);
				}
				else{
					AppUtils.handleTokenResponse(this.result.diagnostic, getActivity());
					if(this.result.diagnostic.error_msgs!=null){
						if(hasExpiredOrders())
							AppUtils.showLongToast(getActivity(), R.string.Tiket_DETAIL_ORDER_EXP_WARNING);
						else
							AppUtils.showLongMessageToast(getActivity(), this.result.diagnostic.error_msgs);
					}else{
						if(this.result.diagnostic.status==null){
							AppUtils.showLongToast(getActivity(), R.string.err_connectionError);
						}
						else if(!this.result.diagnostic.status.equals("200")){
							if(this.result.diagnostic.error_msgs!=null){
								AppUtils.showLongToast(getActivity(), this.result.diagnostic.error_msgs);
							}else{
								AppUtils.showLongToast(getActivity(), R.string.err_connectionError);	
							}

						}else{
							// The currency comes from the order load, not from this checkout
							// reply.
							AppConfig.currency=orderDetail.diagnostic.currency;
							// A false login_status goes to CheckoutActivity with the next checkout
							// URI; a true one records the login and goes straight to
							// PaymentActivity, both carrying the current order.
							if(!this.result.login_status){
								navigated=true;
								Intent i = new Intent(context, CheckoutActivity.class);
								i.putExtra("checkoutUri", this.result.next_checkout_uri);
								i.putExtra("myorder", orderDetail.myorder);
								// context is the application context, and starting an activity
								// from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(i);
							}else{
								SharedPreferences.Editor prefsEditor = prefs.edit();
								prefsEditor.putBoolean("status_login", true);
								prefsEditor.commit();
								navigated=true;
								// user sudah ada akun
								Intent i = new Intent(context, PaymentActivity.class);
								i.putExtra("myorder", orderDetail.myorder);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(i);
							}

						}
					}

				}


			} catch (Exception e) {
				e.printStackTrace();
			}
			progressDialog.hide();
		}

		/**
		 * Keeps the application context, so the intents here do not depend on the activity that
		 * created the task.
		 */
		private CheckoutTask(Context context) {
			this.context = context.getApplicationContext();
		}
		
	}
	

}
