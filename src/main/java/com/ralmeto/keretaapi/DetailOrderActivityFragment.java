/*
 * Loads the signed-in user's order from the server, shows its train items in a list with a header
 * and promo-code rows, and lets the user remove promos or start checkout. onCreateView must run
 * first to bind the views, then onActivityCreated reads the token, builds the shared dialog and
 * adapter, and calls reloadOrders, which resets the UI and starts OrderTask through fetchOrders.
 * OrderTask leaves the parsed response in the orderDetail field, and showOrder reads it back on
 * the UI thread to fill the list and wire the checkout button. That button runs CheckoutTask on
 * orderDetail.checkout, and promo rows run DeleteOrderTask; both read the shared token, and a
 * confirmed delete reloads everything.
 */
package com.ralmeto.keretaapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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

/**
 * Must be hosted by TiketTabActivity, because onActivityCreated(Bundle) casts getActivity() to it
 * and would throw ClassCastException under any other activity.
 */
public class DetailOrderActivityFragment extends Fragment {
    private ListView listView;
    private Button checkoutButton;
    private TextView infoText;
    private View headerView;

	private ProgressBar emptyProgress;
	private OrderListAdapter adapter;
	private ProgressDialog progressDialog;
    private TextView discountText;
    private TextView orderIdView;
	private TiketTabActivity activity;

	/**
	 * Written on OrderTask's background thread and read on the UI thread by showOrder,
	 * showPromoCodes and CheckoutTask, so the checkout button always uses the latest load's data.
	 */
	private gSOnOrderDetailUsed orderDetail;
	private LinearLayout promoLayout;
	private boolean checkoutStarted = false;
	/**
	 * Read from shared preferences under "Token"; while it is empty, fetchOrders sends no request
	 * and shows the Tiket_DETAIL_ORDER_KOSONG message instead.
	 */
	private String token = "";
	private SharedPreferences prefs;
	private boolean reloadPending = false;
    /**
     * Starting a new task cancels the one held here first, and onDestroy cancels both.
     */
    private OrderTask orderTask;
    private CheckoutTask checkoutTask;
    private Button errorButton;

    @Override
    public void onResume() {
        super.onResume();


        // Because onActivityCreated already set the flag when a token exists, the first onResume
        // also reloads, cancelling that first OrderTask and starting another.
        if(reloadPending){
            reloadOrders();
        }
    }

    @Override
	public void onDestroy() {
		super.onDestroy();

        // A cancelled AsyncTask skips onPostExecute, so showOrder and handleCheckoutResult never
        // run against the destroyed views.
        if(orderTask != null) {orderTask.cancelTask();}
        if(checkoutTask != null) {checkoutTask.cancelTask();}
        orderTask = null;
        checkoutTask = null;
        // A cancelled checkout never reaches its hide, so its dialog goes with the fragment.
        if(progressDialog != null) {progressDialog.dismiss();}
	}
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = (TiketTabActivity) getActivity();
		activity.analytics.trackScreen("/CartFragment");

        // reloadOrders reads the token again on each reload, so a login or logout made after this
        // point is picked up.
        prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        token = prefs.getString("Token", "");

		// Shared by every CheckoutTask, which shows it and hides it again; DeleteOrderTask builds
		// its own. It cannot be cancelled, so the user waits for the request to finish.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Loading...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		// The ProgressBar is also the list's empty view, so it appears whenever the adapter has no
		// rows, such as right after reloadOrders clears it.
		listView.setEmptyView(emptyProgress);

		// messageHandler is handed to the adapter; sending it the deleteOrder string reloads the
		// order.
		adapter = new OrderListAdapter(getActivity(), R.layout.list_order_train_row, messageHandler, activity);
		listView.setAdapter(adapter);

        reloadOrders();
	}

    private void fetchOrders(){
        // Without a token no request is made, and reloadPending keeps its previous value.
        if(! token.equals("")) {
            // Once any request has started, this flag stays set, so every later onResume() call reloads
            // the orders.
            reloadPending = true;
            // Cancelling the previous load keeps its onPostExecute from running over the new
            // load's result.
            if(orderTask != null) {
                orderTask.cancelTask();
            }

            orderTask = new OrderTask();
            // The empty-string argument is ignored, because fetchOrder builds all of its
            // parameters itself.
            orderTask.execute(new String[]{""});

        }else{
            showErrorRes(R.string.Tiket_DETAIL_ORDER_KOSONG);
        }
    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.activity_order_detail, container, false);
        bindViews(rootView);

        // Inflated with no parent, since it becomes a ListView header rather than part of the
        // fragment's own layout.
        headerView = inflater.inflate(R.layout.listview_order_detail_header, null);
        // On older Android versions, addHeaderView must run before listView.setAdapter, which is
        // called in onActivityCreated.
        listView.addHeaderView(headerView);
        // The header's children are looked up on headerView, because it is not inside rootView.
        orderIdView = (TextView) headerView.findViewById(R.id.textView_orderId);
        promoLayout = (LinearLayout) headerView.findViewById(R.id.linearLayoutPromo);

		return rootView;
    }

	/**
	 * Must run before onActivityCreated, which uses listView and emptyProgress directly.
	 */
	private void bindViews(View rootView) {
        infoText = (TextView) rootView.findViewById(R.id.textViewInformation);
        checkoutButton = (Button) rootView.findViewById(R.id.buttonCheckout);
        listView = (ListView) rootView.findViewById(R.id.listViewDetail);
        emptyProgress = (ProgressBar) rootView.findViewById(android.R.id.empty);
        discountText = (TextView) rootView.findViewById(R.id.textViewDiscount);
        errorButton = (Button) rootView.findViewById(R.id.buttonError);

	}

    private void showErrorRes(int errMsg){
        showError(getString(errMsg));
    }
    /**
     * Hides the list, header and spinner behind the message and a retry button. reloadOrders
     * undoes all of this except listView, which only the success path in showOrder makes visible
     * again.
     */
    private void showError(String error){
        infoText.setText(error);
        infoText.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        headerView.setVisibility(View.GONE);
        emptyProgress.setVisibility(View.GONE);
        errorButton.setVisibility(View.VISIBLE);

        // A new listener replaces the old one on each call, so repeated errors do not stack
        // retries.
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadOrders();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // MenuItem.setShowAsAction exists only from Honeycomb on, so older versions add the item
        // without the always-in-action-bar hint.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            menu.addSubMenu(Menu.NONE, 99, 1, "Refresh").setIcon(R.drawable.ic_refresh_inverse).getItem();
        } else {
            menu.addSubMenu(Menu.NONE, 99, 1, "Refresh").setIcon(R.drawable.ic_refresh_inverse).getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 99 is the id given to the Refresh item in onCreateOptionsMenu(Menu, MenuInflater).
            case 99:
                reloadOrders();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Scans the adapter's rows through getCount and getOrder, and stops at the first row whose
     * expire is zero or below. It returns false when there are no rows. handleCheckoutResult uses
     * it to choose between an expiry warning and the server's message.
     */
    public boolean hasExpiredOrder(){
        boolean res = false;
        for(int i = 0; i < adapter.getCount(); i++){
            gSonData order = adapter.getOrder(i);
            if(order.expire <= 0){
                res = true;
                break;
            }
        }

        return res;
    }
	/**
	 * Raw AsyncTask, so params and result are Object; doInBackground casts params to String[],
	 * which is what fetchOrders and messageHandler pass.
	 */
	class OrderTask extends AsyncTask {

		
		@Override
		protected Object doInBackground(Object[] params) {
			return fetchOrder((String[]) params);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread, so it can show the spinner before the request
			// starts.
			emptyProgress.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Object result) {
			showOrder((String) result);
		}

        public void cancelTask(){
            this.cancel(true);
        }
		/**
		 * Always returns null; the parsed response reaches showOrder only through the shared
		 * orderDetail field, which is set to null when the request or parsing throws.
		 */
		protected String fetchOrder(String... params) {
			try {
				HttpRequestClient client = new HttpRequestClient(AppConfig.baseUrl + "/order", getActivity());

				// Token, JSON output and the activity's language code are the only request
				// parameters.
				Map<String,String> map = new HashMap<String, String>();
				map.put("token", token);
                map.put("output", "json");
				map.put("lang", activity.getLanguageCode());
				
				
				String res = client.request("", map);
				Log.d("zz",res);

				orderDetail = new com.google.gson.Gson().fromJson(res, gSOnOrderDetailUsed.class);
			} catch (Exception e) {
				orderDetail = null;
				e.printStackTrace();
			}
			
			return null;
		}

		/**
		 * Outcomes, checked in order: no parsed detail shows a connection error; server error_msgs
		 * are shown verbatim; a confirm with a status other than "200" shows a connection error; a
		 * confirm with "200" and at least one data row shows the list; a confirm with "200" and an
		 * empty data list shows Tiket_DETAIL_ORDER_KOSONG; no confirm at all shows a connection
		 * error.
		 */
		protected void showOrder(String result) {
			super.onPostExecute(result);

			try {
				if(orderDetail == null){//error
					showErrorRes(R.string.err_connectionError);
				}else {
					// Runs for every parsed response, before any of the error checks below.
					AppUtils.handleTokenResponse(orderDetail.diagnostic, getActivity());

					if(orderDetail.diagnostic.error_msgs != null) {
	                    showError(orderDetail.diagnostic.error_msgs);
					}else if(orderDetail.diagnostic.confirm != null) { //success
	                    if(! orderDetail.diagnostic.status.equals("200")){
	                        //error
	                        showErrorRes(R.string.err_connectionError);
	                    }else if(orderDetail.myorder != null && orderDetail.myorder.data != null){
	                        if(orderDetail.myorder.data.size() > 0){
	                            // R.string.order_id is used as a format string, with order_id
	                            // filling its placeholder.
	                            orderIdView.setText(String.format(getString(R.string.order_id), orderDetail.myorder.order_id));
	                            listView.setVisibility(View.VISIBLE);
	                            headerView.setVisibility(View.VISIBLE);
	                            emptyProgress.setVisibility(View.GONE);

	                            if(orderDetail.myorder.discount != null && ! orderDetail.myorder.discount.equals("")){
	                                discountText.setText("* " + orderDetail.myorder.discount);
	                                discountText.setVisibility(View.VISIBLE);
	                            }

	                            if(orderDetail.diagnostic != null){
	                                // Kept globally in AppConfig; handleCheckoutResult sets it
	                                // again from this same response on a successful checkout.
	                                AppConfig.currency =  orderDetail.diagnostic.currency;
	                            }

	                            adapter.clear();
	                            adapter.notifyDataSetChanged();

	                            // The match ignores case, so "Train" and "TRAIN" are kept while
	                            // any other type, such as "flight", is dropped; if none match, the
	                            // header still shows over an empty list.
	                            for(gSonData data: orderDetail.myorder.data){
	                                if(data.order_type.toLowerCase().equals("train")){
	                                    adapter.addOrder(data);
	                                }
	                            }
	                            adapter.getFilter().filter("");

	                            checkoutButton.setEnabled(true);
	                            // Set again on every successful load. It reads orderDetail only
	                            // when clicked, so it posts the checkout URL from the most recent
	                            // response.
	                            checkoutButton.setOnClickListener(new View.OnClickListener() {
	                                @Override
	                                public void onClick(View view) {
	                                    activity.analytics.trackEvent("Click", "Button", "Checkout");

	                                    if(checkoutTask != null){
	                                        checkoutTask.cancelTask();
	                                    }

	                                    checkoutTask = new CheckoutTask(getActivity());
	                                    // orderDetail.checkout becomes params[0], the URL that
	                                    // requestCheckout calls.
	                                    checkoutTask.execute(orderDetail.checkout);
	                                }
	                            });
	                            showPromoCodes();
	                        }else{
	                            //cart kosong
	                            showErrorRes(R.string.Tiket_DETAIL_ORDER_KOSONG);
	                        }
	                    }
	                }else{
	                    showErrorRes(R.string.err_connectionError);
	                }
			
				}

				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
	}
	/**
	 * Resets every view that showOrder or showError changes and re-reads the token before
	 * fetching. It is called from the lifecycle, the Refresh item, the retry button and a
	 * confirmed promo delete.
	 */
	protected void reloadOrders(){
        adapter.clear();
        adapter.notifyDataSetChanged();
        headerView.setVisibility(View.GONE);
        emptyProgress.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.GONE);
        errorButton.setVisibility(View.GONE);
        prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        token = prefs.getString("Token", "");
        discountText.setText("");
        discountText.setVisibility(View.GONE);
        checkoutButton.setEnabled(false);

        fetchOrders();
    }

	/**
	 * Acts only when msg.obj equals the string "indonesia.flight.deleteOrder". It clears the list
	 * and starts a fresh OrderTask without going through reloadOrders, so the header, error views
	 * and token are left as they were.
	 */
	Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if(msg.obj.equals("indonesia.flight.deleteOrder")){
                discountText.setText("");
                discountText.setVisibility(View.GONE);
                checkoutButton.setEnabled(false);

                adapter.clear();
                adapter.notifyDataSetChanged();
				// Stored in orderTask, so it replaces a running load and onDestroy cancels it.
				if(orderTask != null) {orderTask.cancelTask();}
				orderTask = new OrderTask();
				orderTask.execute(new String[]{""});
			}
		};
	};

    /**
     * Rebuilds the promo rows from scratch on every successful load, so earlier rows are not
     * duplicated. Because this runs inside showOrder's try block, a null promo list throws here
     * and is only printed, after the list is already shown.
     */
    private void showPromoCodes(){
        promoLayout.removeAllViews();
        for(final gSonMyOrderPromo promo : orderDetail.myorder.promo){
            View view = getActivity().getLayoutInflater().inflate(R.layout.listview_order_promocode, null, false);
            ((TextView)view.findViewById(R.id.textViewPromo)).setText(promo.name + " (" + AppUtils.formatPrice(promo.value) + ")");
            ((ImageView)view.findViewById(R.id.imageViewFlightPromoCode)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Assumes delete_uri already has a query string, since the parameters are
                    // joined with '&'; for example "x?id=5" becomes
                    // "x?id=5&token=T&output=json&lang=L".
                    new DeleteOrderTask().execute(promo.delete_uri + "&token=" + token + "&output=json&lang=" + activity.getLanguageCode());
                }
            });
            promoLayout.addView(view);
        }
        promoLayout.setVisibility(View.VISIBLE);
    }
	/**
	 * Its own progressDialog field shadows the fragment's, so a delete never shows or hides the
	 * dialog that checkout uses.
	 */
	class DeleteOrderTask extends AsyncTask<String, Void, String>{
		gSonDeleteOrderUsed deleteResult;
		ProgressDialog progressDialog;
			
		@Override
		protected String doInBackground(String... params) {
			return deleteOrder(params);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			showDeleteResult(result);
		}
				
		protected String deleteOrder (String ...params) {
			try {
				String url = params[0];
				// The whole request is in the URL's query string, so the parameter map stays
				// empty.
				HttpRequestClient client = new HttpRequestClient(url, getActivity());
				
				Map<String,String> map = new HashMap<String, String>();
				
				String res = client.request("", map);
				deleteResult = new com.google.gson.Gson().fromJson(res, gSonDeleteOrderUsed.class);
			} catch (Exception e) {
				e.printStackTrace();				
			}		
			// The parsed response is handed over through deleteResult; it stays null if the
			// request or parsing throws.
			return null;
		}
		
		/**
		 * A missing or unparsed response only shows a toast. Without a confirm, updateStatus is
		 * shown if the server sent one. With a confirm, updateStatus is shown and the whole order
		 * is reloaded, which rebuilds the promo rows.
		 */
		protected void showDeleteResult(String result) {
			
			if(deleteResult == null || deleteResult.diagnostic == null) {
				AppUtils.showLongToast(getActivity(), R.string.err_connectionError);
			}else {
				
				AppUtils.handleTokenResponse(deleteResult.diagnostic, getActivity());
				
				if(deleteResult.diagnostic.confirm == null){
					if(deleteResult.updateStatus != null){
						AppUtils.showOkDialog(getActivity(), deleteResult.updateStatus);
					}
				}else{
					AppUtils.showOkDialog(getActivity(), deleteResult.updateStatus);
					reloadOrders();
				}
				
				
			}

			progressDialog.dismiss();
			super.onPostExecute(result);
		}		
	}
	
	/**
	 * Holds the application context, so the activities it starts need FLAG_ACTIVITY_NEW_TASK,
	 * which Android requires when starting from a context that is not an activity.
	 */
	class CheckoutTask extends AsyncTask<String, Void, String> {
		Context context;
        gSonCheckOutPageRequestUsed checkoutResponse;

		private CheckoutTask(Context context) {
			this.context = context.getApplicationContext();
		}

		@Override
		protected String doInBackground(String... params) {
			return requestCheckout(params);
		}

        @Override
        protected void onPreExecute() {
            // Uses the fragment's shared dialog, which handleCheckoutResult hides afterwards.
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
		protected void onPostExecute(String result) {
            handleCheckoutResult(result);
		}

        public void cancelTask(){
            this.cancel(true);
        }
        /**
         * Sends the same token, output and language parameters as fetchOrder, to the checkout URL
         * from the order response.
         */
        protected String requestCheckout(String... params) {
            try {
                String url = params[0];
                HttpRequestClient client = new HttpRequestClient(url, getActivity());

                Map<String,String> map = new HashMap<String, String>();
                map.put("token", token);
                map.put("output", "json");
                map.put("lang", activity.getLanguageCode());

                String res = client.request("", map);
                Log.d("zz", res);

                checkoutResponse = new com.google.gson.Gson().fromJson(res, gSonCheckOutPageRequestUsed.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

		/**
		 * Server error_msgs come first: if any row has expired, a fixed expiry warning replaces
		 * the server's text. Otherwise a "200" status opens the next screen based on login_status:
		 * false opens CheckoutActivity with next_checkout_uri, and true saves status_login and
		 * opens PaymentActivity. Any other status shows the server message or a connection error.
		 */
		protected void handleCheckoutResult(String result) {
			super.onPostExecute(result);

                try {
                    if(checkoutResponse == null) {
                        AppUtils.showLongToast(getActivity(), R.string.err_connectionError);
                    }else {

                        AppUtils.handleTokenResponse(checkoutResponse.diagnostic, getActivity());

                        if(checkoutResponse.diagnostic.error_msgs != null){
                            if(hasExpiredOrder()){
                                AppUtils.showLongToast(getActivity(), R.string.Tiket_DETAIL_ORDER_EXP_WARNING);
                            }else{
                                AppUtils.showOkDialog(getActivity(), checkoutResponse.diagnostic.error_msgs);
                            }
                        }else if(checkoutResponse.diagnostic.status != null) {
                            if(checkoutResponse.diagnostic.status.equals("200")){
                                // The currency comes from the earlier order response, not from the
                                // checkout response.
                                AppConfig.currency = orderDetail.diagnostic.currency; //currency
                                if(! checkoutResponse.login_status){

                                    checkoutStarted = true;
                                    Intent i = new Intent(context, CheckoutActivity.class);
                                    i.putExtra("checkoutUri", checkoutResponse.next_checkout_uri);
                                    i.putExtra("myorder", orderDetail.myorder);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);
                                }else {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("status_login", true);
                                    // commit() writes synchronously, so the saved flag is on disk
                                    // before PaymentActivity starts.
                                    editor.commit();

                                    checkoutStarted = true;
                                    Intent i = new Intent(context, PaymentActivity.class);
                                    i.putExtra("myorder", orderDetail.myorder);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);

                                }
                            }else{
                                if(checkoutResponse.diagnostic.error_msgs != null){
                                    AppUtils.showLongToast(getActivity(), checkoutResponse.diagnostic.error_msgs);
                                }else{
                                    AppUtils.showLongToast(getActivity(), R.string.err_connectionError);
                                }
                            }
                        }else{
                            AppUtils.showLongToast(getActivity(), R.string.err_connectionError);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The shared dialog is hidden whatever happened above, an exception included.
                progressDialog.hide();




		}
	}
}
