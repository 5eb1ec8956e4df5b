/*
 * Lists one kind of order, flight, train or hotel as named by checkOrder.result.all_order_type,
 * with a row layout that differs for each kind. It keeps two lists of its own instead of
 * ArrayAdapter's storage. add and addOrder fill allOrders. getCount, getItem and getView read
 * visibleOrders, which only the filter's publishResults replaces, so added orders appear only
 * after getFilter().filter(...) runs. Each row can resend its e-ticket through ResendTicketTask,
 * which uses the token read from preferences at construction, behind a shared progress dialog. It
 * can also queue the ticket PDF with DownloadManager once storage write permission is held.
 */
package com.ralmeto.keretaapi.adapter;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmeto.keretaapi.CheckOrderDetailActivity;
import com.ralmeto.keretaapi.R;
import com.ralmeto.keretaapi.gson.gSonCheckOrder;
import com.ralmeto.keretaapi.gson.gSonManageOrderPaid;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CheckOrderAdapter extends ArrayAdapter implements Filterable {
	private LayoutInflater inflater;
	/**
	 * The most recently started resend task; cancelling the progress dialog cancels only this one.
	 */
	private ResendTicketTask resendTask;
	/**
	 * Read once in the constructor, so a token saved later is not used until a new adapter is
	 * built.
	 */
	private String token = "";
	/**
	 * One dialog shared by every resend; its cancel listener reaches the task in resendTask.
	 */
	private ProgressDialog progressDialog;
	private Handler handler;
	private Context context;
	private SharedPreferences preferences;
	private String lastSearchText = "";
	private String sortOrder = "";
	private Filter filter;
	private String selectedFilter = "";
	private int selectedPosition = 0;
	private CheckOrderDetailActivity activity;

	private gSonCheckOrder checkOrder;

	/**
	 * Casts to OrderCartDetail, so any other type throws ClassCastException; the order lands in
	 * allOrders only.
	 */
	@Override
	public void add(Object o) {
		addOrder((gSonCheckOrder.OrderCartDetail)o);

	}

	/**
	 * Reads the filtered list, so positions follow visibleOrders and not allOrders.
	 */
	@Override
	public Object getItem(int pos) { return getOrder(pos); }

	/**
	 * Every order ever added. Access is guarded by this list's own monitor, because the filter
	 * copies it on a background thread.
	 */
	private List<gSonCheckOrder.OrderCartDetail> allOrders;

	/**
	 * What the list shows. publishResults swaps in the filter's result list whole, and clear
	 * empties it.
	 */
	private List<gSonCheckOrder.OrderCartDetail> visibleOrders;

	private String[] bankNames;

	public CheckOrderAdapter(Context context, int textViewResourceId,
			Handler handler, gSonCheckOrder checkOrder, CheckOrderDetailActivity activity) {
		super(context, textViewResourceId);
		inflater = LayoutInflater.from(context);
		pendingRequestUrl = "";
		bankNames = new String[4];
		bankNames[0] = "mandiritransfer";
		bankNames[1] = "bcatransfer";
		bankNames[2] = "bnitransfer";
		bankNames[3] = "britransfer";
		allOrders = new ArrayList<gSonCheckOrder.OrderCartDetail>();
		visibleOrders = new ArrayList<gSonCheckOrder.OrderCartDetail>();
		this.activity = activity;
		this.handler = handler;
		this.context = context;
		this.checkOrder = checkOrder;
		preferences = context.getSharedPreferences(
				context.getString(R.string.pref_key), Context.MODE_PRIVATE);
		// Missing token gives "", which is still appended as "&token=" to request and download
		// URLs.
		token = preferences.getString("Token", "");
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Loading...");
		progressDialog.setIndeterminate(true);
		// Back cancels the dialog and, through the listener below, the running resend; touches
		// outside it do not.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						if (resendTask != null) {
							resendTask.cancelRequest();
						}
					}
				});
	}

	/**
	 * The comparator must accept OrderCartDetail. The next filter run replaces the list with an
	 * unsorted copy of allOrders in insertion order.
	 */
	@Override
	public void sort(Comparator comparator) {
		// The shown orders are sorted; ArrayAdapter's own storage holds none.
		Collections.sort(visibleOrders, comparator);
		notifyDataSetChanged();
	}

	/**
	 * Overwritten on every getView call, so click listeners capture their own final local instead
	 * of reading this field.
	 */
	private gSonCheckOrder.OrderCartDetail currentOrder;

	private String pendingRequestUrl = "";
	
	private String errorMessage = "";

	/**
	 * Row views are reused through the holder kept in the view tag, so every branch below must
	 * overwrite what an older order left behind.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		currentOrder = getOrder(position);
		CheckOrderViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_check_order, null);
			holder = new CheckOrderViewHolder();
			holder.imageViewAirline = (ImageView) convertView
					.findViewById(R.id.imageViewMaskapai);
			holder.textViewArrivalTime = (TextView) convertView
					.findViewById(R.id.textViewArrivalTime);
			holder.textViewDate = (TextView) convertView
					.findViewById(R.id.textViewDate);
			holder.textViewDepartureTime = (TextView) convertView
					.findViewById(R.id.textViewDepatureTime);

            holder.textViewBookCode = (TextView) convertView
                    .findViewById(R.id.textViewBookCode);

			holder.textViewFlightName = (TextView) convertView
					.findViewById(R.id.textViewFlightName);
			holder.textViewFlightNameSmall = (TextView) convertView
					.findViewById(R.id.textViewFlightNameSmall);
			holder.textViewTotalPrice = (TextView) convertView
					.findViewById(R.id.textViewFlightTotalPrice);
			holder.buttonResendTicket = (Button) convertView
					.findViewById(R.id.buttonResendTicket);
			holder.buttonDownloadTicket = (Button) convertView
					.findViewById(R.id.buttonDownloadTicket);
			holder.layoutPassenger = (RecyclerView) convertView
					.findViewById(R.id.layoutPassenger);
			holder.textViewTotalPassenger = (TextView) convertView
					.findViewById(R.id.textViewTotalPasangger);
			holder.textViewSeatNumber = (TextView) convertView.findViewById(R.id.textViewSeatNumber);
			holder.textViewClass = (TextView) convertView.findViewById(R.id.tvClass);
			convertView.setTag(holder);
		} else {
			holder = (CheckOrderViewHolder) convertView
					.getTag();
		}

        // A null or empty booking code shows "-"; a null detail throws inside the try and leaves
        // the old text.
        try{
            if(currentOrder.detail.booking_code == null) holder.textViewBookCode.setText("-");
            else if(currentOrder.detail.booking_code.equals("")) holder.textViewBookCode.setText("-");
            else holder.textViewBookCode.setText(currentOrder.detail.booking_code);
        } catch (Exception e){
            e.printStackTrace();
        }


        holder.textViewFlightName.setText(currentOrder.order_name_detail);
		// The type comes from the response as a whole, so every row in one list takes the same
		// branch.
		if(checkOrder.result.all_order_type.equals("flight")) {
			holder.textViewFlightNameSmall.setText(currentOrder.detail.airlines_name);
			try {
				holder.textViewDate.setText(AppUtils.toFullDateString(currentOrder.detail.departure_time));
				holder.textViewDepartureTime.setText(AppUtils.toTimeOnly(currentOrder.detail.departure_time));
				holder.textViewArrivalTime.setText(AppUtils.toTimeOnly(currentOrder.detail.arrival_time));
			} catch (Exception e){
				e.printStackTrace();
			}
		} else if(checkOrder.result.all_order_type.equals("train")) {
			holder.textViewFlightNameSmall.setText(currentOrder.order_name);
			try {
				// Only the first ten characters of departure_datetime go to toShortDate; the full
				// values go to toTimeOnly for the two times.
				holder.textViewDate.setText(AppUtils.toShortDate(currentOrder.detail.departure_datetime.substring(0,10)));
				holder.textViewDepartureTime.setText(AppUtils.toTimeOnly(currentOrder.detail.departure_datetime));
				holder.textViewArrivalTime.setText(AppUtils.toTimeOnly(currentOrder.detail.arrival_datetime));
				// Builds the seat label. For example, "EKO-1-10A,EKO-1-10B" becomes "EKO 1 10A"
				// and "EKO 1 10B". The text before the second space, "EKO 1", opens the label, and
				// each part after it is appended, giving "EKO 1 (10A,10B)". A part with fewer than
				// two spaces makes substring throw, and the outer catch then skips the rest of
				// this branch.
				String[] seats = currentOrder.detail.tiket_seating.replace("-", " ").split(",");
				String seat = seats[0].substring(0, seats[0].indexOf(" ", seats[0].indexOf(" ")+1))+" (";
				for(int i=0; i<seats.length; i++){
					String carrSeat = seats[i].substring(seats[i].indexOf(" ", seats[i].indexOf(" ")+1), seats[i].length()).replace(" ", "");
					if(i==seats.length-1) seat = seat + carrSeat + ")";
					else seat = seat + carrSeat + ",";
				}
                // Adult text first, then child text with no separator, then " & " and infant text.
                // For example, 2 adults and 1 infant give "<adult plural> & <infant plural>".
                String passengerText = "";
                try{
                    if(currentOrder.detail.count_adult != null && currentOrder.detail.count_adult > 0){
						passengerText = getContext().getResources().getQuantityString(R.plurals.Tiket_DETAIL_ORDER_DEWASA, currentOrder.detail.count_adult, currentOrder.detail.count_adult);
					}
                    if(currentOrder.detail.count_child != null && currentOrder.detail.count_child > 0){
                        passengerText += (currentOrder.detail.count_child == 0? "" : getContext().getResources().getQuantityString(R.plurals.Tiket_DETAIL_ORDER_ANAK, currentOrder.detail.count_child, currentOrder.detail.count_child));
					}
                    if(currentOrder.detail.count_infant != null && currentOrder.detail.count_infant > 0){
                        passengerText += " & " + (currentOrder.detail.count_infant == 0? "" : getContext().getResources().getQuantityString(R.plurals.Tiket_DETAIL_ORDER_BAYI, currentOrder.detail.count_infant, currentOrder.detail.count_infant));
					}
                } catch (Exception e){
                    // keep the text built so far
                }

                holder.textViewTotalPassenger.setText(passengerText);
				holder.textViewSeatNumber.setText(seat);
				holder.textViewClass.setText(currentOrder.detail.train_class);
				if(currentOrder.passanger != null && currentOrder.passanger.size()>0){
					// Passengers get a new nested adapter on each bind; with no passengers, no
					// adapter is set.
					CheckOrderPassengerAdapter adapter = new CheckOrderPassengerAdapter(context, currentOrder.passanger);
					holder.layoutPassenger.setAdapter(adapter);
				}
			} catch (Exception e){
				e.printStackTrace();
			}


		} else if(checkOrder.result.all_order_type.equals("hotel")) {

			try {
				// Hotels show the check-in date with a label and leave both time fields blank.
				holder.textViewDate.setText(context.getText(R.string.Tiket_DETAIL_ORDER_TANGGAL)+" : "+AppUtils.toFullDateString(currentOrder.detail.checkin));
				holder.textViewDepartureTime.setText("");
				holder.textViewArrivalTime.setText("");
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		// tombol untuk kirim ulang e-ticket
		if (currentOrder.send_uri != null) {
			holder.buttonResendTicket.setVisibility(View.VISIBLE);
			// Captured as final so the click uses this row's order even after currentOrder moves
			// on.
			final gSonCheckOrder.OrderCartDetail order = getOrder(position);
			holder.buttonResendTicket
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// A fresh task per click, because an AsyncTask can be executed only
							// once; it replaces resendTask.
							resendTask = new ResendTicketTask();
							resendTask.execute(new String[] { order.send_uri });

						}
					});
		} else {
			holder.buttonResendTicket.setVisibility(View.GONE);
		}
		
		//tombol untuk men-download PDF
		if (currentOrder.print_uri != null) {
			// DownloadManager arrived in API 9 (Gingerbread), so older devices never see the
			// download button.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				holder.buttonDownloadTicket.setVisibility(View.VISIBLE);
			} else {
				holder.buttonDownloadTicket.setVisibility(View.GONE);
			}
			final gSonCheckOrder.OrderCartDetail order = getOrder(position);
			holder.buttonDownloadTicket
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Without permission, the click only starts the permission request and
							// downloads nothing; the user must tap again after granting.
							if (checkWritePermission()) {
								// Parameters are appended with "&", so print_uri is taken to
								// already carry a query string.
								String uri = order.print_uri + "&output=json&token="
										+ token;
								Logger.debug("zz", order.print_uri);
								DownloadManager.Request request = new DownloadManager.Request(
										Uri.parse(uri));
                                request.setDescription(order.order_name + " (" + order.detail.order_detail_id + ")\n"
                                        + order.detail.train_from + " - "
                                        + order.detail.train_to + " #" + order.detail.train_name);
                                request.setTitle(order.order_name + " (" + order.detail.order_detail_id + ")\n"
                                        + order.detail.train_from
                                        + " - " + order.detail.train_to + " #" + order.detail.train_name);
								// allowScanningByMediaScanner and setNotificationVisibility need
								// API 11.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									request.allowScanningByMediaScanner();
									request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
								}
								// The file name is built from the order name, detail id, the route
								// and ".pdf", on one line; a path separator, control or other
								// character that storage refuses in the order text becomes "_", so
								// the file stays in Downloads.
								request.setDestinationInExternalPublicDir(
										Environment.DIRECTORY_DOWNLOADS, (order.order_name + " (" + order.detail.order_detail_id + ") " +
										order.detail.train_from + " - " + order.detail.train_to).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_") + ".pdf");
								// get download service and enqueue file
								DownloadManager manager = (DownloadManager) context
										.getSystemService(Context.DOWNLOAD_SERVICE);
								// The returned download id is not kept; the system service carries
								// out the download and posts the completion notification.
								manager.enqueue(request);
							}
						}	
					});
		} else {
			holder.buttonDownloadTicket.setVisibility(View.GONE);
		}
		return convertView;
	}
	/**
	 * Returns true at once below API 23 or when already granted; otherwise it starts a request and
	 * returns false.
	 */
	public boolean checkWritePermission() {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int check_writePermission = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (check_writePermission == PackageManager.PERMISSION_GRANTED) {
				Logger.info("zz","Permission is granted");
				result = true;
			} else {
				result = requestWritePermission();
			}
		} else { //permission is automatically granted on sdk<23 upon installation
			Logger.info("zz","Permission is granted");
			result = true;
		}
		return result;
	}
	/**
	 * Always returns false. The answer arrives in the activity's onRequestPermissionsResult under
	 * request code 1, after a rationale dialog when Android asks for one.
	 */
	private boolean requestWritePermission() {
		Logger.info("zz","Permission is revoked");
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			AppUtils.showDialog(this.activity, context.getString(R.string.Tiket_CHECKOUT_REQUEST_PERMISSION), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(CheckOrderAdapter.this.activity,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							1);
				}
			});
		} else {
			ActivityCompat.requestPermissions(this.activity,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					1);
		}
		return false;
	}


	/**
	 * Empties both lists; super.clear empties ArrayAdapter's own storage, which these methods
	 * never fill.
	 */
	@Override
	public void clear() {
		synchronized (allOrders) {
			allOrders.clear();
		}
		visibleOrders.clear();
		this.notifyDataSetChanged();
		super.clear();
	}

	/**
	 * Not shown until the filter runs again, because getCount reads visibleOrders.
	 */
	public void addOrder(gSonCheckOrder.OrderCartDetail item) {
		synchronized (allOrders) {
			allOrders.add(item);
		}
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return visibleOrders.size();
	}

	public gSonCheckOrder.OrderCartDetail getOrder(int position) {
		return visibleOrders.get(position);
	}

	/**
	 * onPreExecute shows the dialog, doInBackground sends the request, and onPostExecute hands off
	 * to showResult. The outcome travels in the response field, not in the returned String.
	 */
	class ResendTicketTask extends
			AsyncTask<String, Void, String> {

		String requestUrl;
		gSonManageOrderPaid response;
		
		public ResendTicketTask() {

		}


		@Override
		protected String doInBackground(String... params) {
			return sendRequest(params);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		protected String sendRequest(String... params) {
			try {
				// The resend URI is taken to carry a query already, and the token and JSON output
				// flags are appended to it.
				requestUrl = params[0] + "&token=" + token
						+ "&output=json";
				HttpRequestClient request = new HttpRequestClient(requestUrl, context);
				String result = request.getUrl("", new HashMap<String, String>());
				Logger.debug("zz", result);
				com.google.gson.Gson gson = new com.google.gson.Gson();
				response = gson.fromJson(result,
						gSonManageOrderPaid.class);
				// Always null; showResult decides the outcome from response alone.
				return null;
			} catch (Exception e) {
				// Any network or parse failure leaves response null, which showResult reports as a
				// connection error.
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so showResult
		 * never runs for a cancelled task.
		 */
		public void cancelRequest() {
			this.cancel(true);
		}

		/**
		 * Checks run in order: no response gives a connection error, error_msgs are shown as they
		 * are, confirm with status "200" gives the success message, and anything else gives a
		 * connection error.
		 */
		protected void showResult(String result) {
			super.onPostExecute(result);
			progressDialog.hide();
			if(response == null){
				AppUtils.showLongToast(context, R.string.err_connectionError);
			} else if(response.diagnostic.error_msgs != null) {

				AppUtils.showLongToast(context, response.diagnostic.error_msgs);
			} else if (response.diagnostic.confirm != null) {
				if(response.diagnostic.status.equals("200")) {
					AppUtils.showLongToast(context, R.string.suc_resend_Success);
				} else {
					AppUtils.showLongToast(context, R.string.err_connectionError);
				}
			} else {
				AppUtils.showLongToast(context, R.string.err_connectionError);
			}

		}
	}

	/**
	 * Matches the constraint as a case-insensitive substring of order_detail_id; a null or empty
	 * constraint keeps every order.
	 */
	private class OrderFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResult = new FilterResults();
			// Reads a copy taken under the lock that clear and addOrder hold on the UI thread.
			List<gSonCheckOrder.OrderCartDetail> allOrders;
			synchronized (CheckOrderAdapter.this.allOrders) {
				allOrders = new ArrayList<gSonCheckOrder.OrderCartDetail>(CheckOrderAdapter.this.allOrders);
			}
			if (constraint == null || constraint.length() == 0) {
				ArrayList<gSonCheckOrder.OrderCartDetail> tempList = new ArrayList<gSonCheckOrder.OrderCartDetail>(
						allOrders);
				filterResult.values = tempList;
				filterResult.count = tempList.size();
			} else {
				ArrayList<gSonCheckOrder.OrderCartDetail> filteredOrders = new ArrayList<gSonCheckOrder.OrderCartDetail>();
				for (int i = 0; i < allOrders.size(); i++) {
					if (allOrders.get(i).order_detail_id
							.toLowerCase()
							.contains(
									constraint.toString().toLowerCase()))
						filteredOrders.add(allOrders.get(i));
				}
				filterResult.values = filteredOrders;
				filterResult.count = filteredOrders.size();
			}
			return filterResult;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Runs on the UI thread and swaps in the result list directly, so getCount and getView
			// read it from then on.
			visibleOrders = (List<gSonCheckOrder.OrderCartDetail>)results.values;
			notifyDataSetChanged();
		}
	}

	@Override
	public Filter getFilter() {
		// Created once and reused, so every search runs through the same Filter and its work
		// queue.
		if (filter == null)
			filter = new OrderFilter();
		return filter;
	}

	@Override
	public void notifyDataSetChanged() {

		super.notifyDataSetChanged();
	}
}
