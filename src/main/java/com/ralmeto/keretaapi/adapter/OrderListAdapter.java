/*
 * Backs a list of train orders. Orders are gathered into a full list, and an order-id filter
 * copies the matching ones into a visible list that getCount, getItem and getView read. Each row
 * shows the route, expiry, passengers, seats, prices and a photo. The delete action runs
 * DeleteOrderTask, which calls the order's delete URI off the UI thread, shows the result as a
 * toast and, on success, posts a message to the supplied handler. The change-seat action starts
 * ChangeSeatActivity with the order's booking fields. An added order shows only after a filter
 * pass publishes, so adding must be followed by filtering.
 */
package com.ralmeto.keretaapi.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralmeto.keretaapi.ChangeSeatActivity;
import com.ralmeto.keretaapi.R;
import com.ralmeto.keretaapi.TiketTabActivity;
import com.ralmeto.keretaapi.gson.gSonData;
import com.ralmeto.keretaapi.gson.gSonDeleteOrderUsed;
import com.ralmeto.keretaapi.gson.gSonDetailPassengerDetail;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class OrderListAdapter extends ArrayAdapter implements Filterable {

	private LayoutInflater inflater;
	private DisplayImageOptions displayOptions;
	private Handler handler;

	private Filter filter;
	/**
	 * Full set of orders as added. Every access in this class takes this list's own monitor,
	 * because the filter copies it on a worker thread.
	 */
	private List<gSonData> orders;
	/**
	 * Orders currently displayed, which row positions index into. publishResults swaps in a new
	 * list object rather than changing this one.
	 */
	private List<gSonData> visibleOrders;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Session token, read once at construction and appended to every delete request, so a later
	 * change in preferences is not seen by this instance.
	 */
	private String token="";
	private SharedPreferences prefs;
	/**
	 * Supplies the language code that decides whether the minute label takes a plural "s".
	 */
	private TiketTabActivity activity;

	private Context context;


	// Items go to the full list; the visible list is filled by the filter
	@Override
	public void add(Object object) {
		addOrder((gSonData) object);
	}

	@Override
	public Object getItem(int pos) {
		return getOrder(pos);
	}

	public OrderListAdapter(Context context, int textViewResourceId,
			Handler handler, TiketTabActivity activity) {
		super(context, textViewResourceId);
		orders = new ArrayList<gSonData>();
		visibleOrders = new ArrayList<gSonData>();
		inflater = LayoutInflater.from(context);
		// Initialises the shared ImageLoader singleton with a default configuration so that
		// displayImage in getView can run.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));

		// A loading, empty or failed photo always shows the train icon. RGB_565 stores two bytes
		// per pixel instead of ARGB_8888's four for the cached bitmaps.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_train)
				.showImageForEmptyUri(R.drawable.ic_train)
				.showImageOnFail(R.drawable.ic_train)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		this.handler = handler;
		this.context = context;
		this.activity = activity;
		// The token comes from the private preferences file named by pref_key and defaults to an
		// empty string.
		prefs = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
		token=prefs.getString("Token", "");
	}

	@Override
	public void sort(Comparator comparator) {
		// The shown orders are sorted; ArrayAdapter's own storage holds none.
		Collections.sort(visibleOrders, comparator);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reads from the visible list, so position must be below getCount().
		final gSonData order =  getOrder(position);

		TrainOrderViewHolder holder;
		// Holder pattern: view lookups run once per inflated row, and recycled rows reuse the
		// holder from the tag. Each field below must be set on every bind so a recycled row drops
		// the previous order's values.
		if (convertView == null) {			
			convertView = inflater.inflate(R.layout.list_order_train_row, null);
			holder = new TrainOrderViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.imageViewKereta);
			holder.deleteButton=(ImageView) convertView.findViewById(R.id.imageViewTrainDelete);
			holder.arrivalTimeText=(TextView) convertView.findViewById(R.id.textViewArrivalTime);
			holder.dateText=(TextView) convertView.findViewById(R.id.textViewDate);
			holder.departureTimeText=(TextView) convertView.findViewById(R.id.textViewDepatureTime);
			holder.destinationText=(TextView) convertView.findViewById(R.id.textViewTrainDestination);
			holder.expiredInfoText=(TextView) convertView.findViewById(R.id.textViewTrainExpiredInfo);
			holder.infoHeaderText=(TextView) convertView.findViewById(R.id.textViewTrainInfoHeader);
			holder.trainNameText=(TextView) convertView.findViewById(R.id.textViewTrainName);
			holder.totalPriceText=(TextView) convertView.findViewById(R.id.textViewTrainTotalPrice);
			holder.totalPriceTaxText=(TextView) convertView.findViewById(R.id.textViewTrainTotalPriceTAX);
			holder.seatNumberText=(TextView) convertView.findViewById(R.id.textViewSeatNumber);	
			holder.changeSeatButton = (TextView) convertView.findViewById(R.id.buttonChangeSeat);	
			holder.discountText = (TextView) convertView.findViewById(R.id.textViewTrainTotalPriceDiskon);
			holder.passengerCountText = (TextView) convertView.findViewById(R.id.textViewTotalPasangger);
			holder.classText = (TextView) convertView.findViewById(R.id.tvClass);
			holder.passengersList = (RecyclerView) convertView.findViewById(R.id.layoutPassenger);

			convertView.setTag(holder);
		}else {
			holder = (TrainOrderViewHolder) convertView.getTag();
		}	


		holder.infoHeaderText.setText((order.detail.train_from + "(" + order.detail.train_from_station + ")" + " - " + order.detail.train_to + "(" + order.detail.train_to_station + ")" ).toUpperCase());
		holder.trainNameText.setText(order.detail.train_name + " (" + order.detail.class_name.toUpperCase() + ")");

		// Show the minutes left before the order expires
		String minuteLabel = context.getString(R.string.Tiket_UTIL_MENIT);
		// Example: with expire 5 and language "en", the text is "(<expiry label> 5 <minute label>s
		// )". With expire 1, or any other language, the label stays singular.
		int expiredTime=  order.expire;
		if (expiredTime> 0) {

			if(activity.getLanguageCode().equalsIgnoreCase("en") && (expiredTime> 1))
			{
				minuteLabel= context.getString(R.string.Tiket_UTIL_MENIT) + "s";
			}


			holder.expiredInfoText.setText("(" + getContext().getString(R.string.Tiket_DETAIL_ORDER_KADALUARSA)
					+ " " + expiredTime +
					" " +  minuteLabel + " )");
			holder.expiredInfoText.setTextColor(Color.RED);
		} else {
			// Order already expired
			holder.expiredInfoText.setText(getContext().getString(R.string.err_OrderExpired));
			holder.expiredInfoText.setTextColor(Color.RED);
			holder.expiredInfoText.setTypeface(null, Typeface.BOLD);
		}
		String passenger = "";
		Integer sum_passengers = 0;
		// Collects adults, then children, then infants for the nested passenger list. Each group
		// is read only when its count is positive, and its passengers list must then be non-null.
		ArrayList<gSonDetailPassengerDetail> list_of_passengers = new ArrayList<gSonDetailPassengerDetail>();

		if(order.detail.count_adult>0){
			sum_passengers += order.detail.count_adult;
			// getQuantityString picks the plural form for the count and also formats the count
			// into the text.
			passenger = getContext().getResources()
					.getQuantityString(R.plurals.Tiket_DETAIL_ORDER_DEWASA, order.detail.count_adult, order.detail.count_adult);
			for(gSonDetailPassengerDetail adult : order.detail.passengers.adult){
				list_of_passengers.add(adult);
			}
		}if(order.detail.count_child>0){
			String child = order.detail.count_child==0?
					""
					:getContext().getResources()
					.getQuantityString(R.plurals.Tiket_DETAIL_ORDER_ANAK, order.detail.count_child, order.detail.count_child);
			passenger += child;
			for(gSonDetailPassengerDetail childPassenger : order.detail.passengers.child){
				list_of_passengers.add(childPassenger);
			}
		}if(order.detail.count_infant>0){
			String infant =  order.detail.count_infant==0?
					""
					:getContext().getResources().
					getQuantityString(R.plurals.Tiket_DETAIL_ORDER_BAYI, order.detail.count_infant, order.detail.count_infant);
			passenger+= " & " + infant;
			for(gSonDetailPassengerDetail infantPassenger : order.detail.passengers.infant){
				list_of_passengers.add(infantPassenger);
			}
		}
		// A fresh adapter is built on each bind, so a recycled row never keeps the previous
		// order's passengers.
		PassengerDetailAdapter adapter = new PassengerDetailAdapter(context, list_of_passengers);
		holder.passengersList.setAdapter(adapter);

		holder.passengerCountText.setText(passenger);
		holder.destinationText.setText(AppUtils.capitalize(order.detail.train_from_station) + "(" + order.detail.train_from + ")"
				+ " - "
				+ AppUtils.capitalize(order.detail.train_to_station) + "(" + order.detail.train_to + ")");
		// The first ten characters give the date part. The time fields keep the text from index 11
		// up to the last three characters, so a 19-character value yields indexes 11 to 15.
		holder.dateText.setText(AppUtils.toShortDate(order.detail.departure_datetime.substring(0, 10)));
		holder.departureTimeText.setText(order.detail.departure_datetime.substring(11,order.detail.departure_datetime.length()-3));
		holder.arrivalTimeText.setText(order.detail.arrival_datetime.substring(11,order.detail.arrival_datetime.length()-3));
		String seatString = "";
		// tiket_seating is a comma-separated list of entries, each with at least four
		// dash-separated fields; fewer fields throw ArrayIndexOutOfBoundsException. Example:
		// "A-1-B-2,C-3-D-4" becomes "A 1 (B2), C 3 (D4)".
		if(!order.detail.tiket_seating.equals("")){
			String[] seats = order.detail.tiket_seating.split(",");
			int i = 0;
			for (String seat : seats) {
				String[] fields = seat.split("-");
				seatString += fields[0] + " " + fields[1] + " (" + fields[2] +fields[3] + ")";
				i++;
				// The counter puts a separator between entries but not after the last one.
				if (i!=seats.length) {
					seatString += ", ";
				}
			}
		}
		holder.classText.setText(order.detail.class_name);
		holder.seatNumberText.setText(seatString);
		holder.totalPriceText.setText(AppUtils.formatPrice(Double.valueOf(order.detail.price)));		
		holder.totalPriceTaxText.setText(AppUtils.formatPrice(Double.valueOf(order.tax_and_charge)));
		// Loads asynchronously into the holder's ImageView, so a recycled row gets the new order's
		// photo.
		imageLoader.displayImage(order.order_photo, holder.image, displayOptions);
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// A live order needs confirmation before it is deleted. An expired one is deleted
				// at once, and that request carries no lang parameter.
				if(order.expire>0){
					//DELETE ORDER
					new AlertDialog.Builder(v.getContext())
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM)
					.setMessage(R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM_DELETE)
					.setPositiveButton(R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM_DELETE_YES, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							DeleteOrderTask deleteTask = new DeleteOrderTask();
							if(order.delete_uri.contains("https://") == false)
							{
								//To assure the request for cancel uses https protocol...
								order.delete_uri = order.delete_uri.replace("http://", "https://");
							}
							// Parameters are joined with '&', which expects delete_uri to already
							// hold a query part.
							deleteTask.execute(new String[]{order.delete_uri + "&token=" + token + "&output=json&lang=" + getLanguage()});
						}})
						.setNegativeButton(R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM_DELETE_NO, null).show();
				}else{
					//DELETE ORDER
					DeleteOrderTask deleteTask = new DeleteOrderTask();
					if(order.delete_uri.contains("https://") == false)
					{
						//To assure the request for cancel uses https protocol...
						order.delete_uri = order.delete_uri.replace("http://", "https://");
					}
					deleteTask.execute(new String[]{order.delete_uri + "&token=" + token + "&output=json"});
				}
			}
		});
		
		/*
		 * Change seat button
		 */
		if (order.expire<=0) {
			holder.changeSeatButton.setVisibility(View.GONE);
		}
		else
		{
			holder.changeSeatButton.setVisibility(View.VISIBLE);
		}
		// count_people counts only adults and children; infants are not passed.
		holder.changeSeatButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ChangeSeatActivity.class);
				// Only the first ten characters, the date part, are passed.
				intent.putExtra("date", order.detail.departure_datetime.substring(0, 10));
				intent.putExtra("train_id", order.detail.train_no);		
				intent.putExtra("subclass", order.detail.train_subclass);	
				intent.putExtra("booking_code", order.detail.book_code);		
				intent.putExtra("org", order.detail.train_from);
				intent.putExtra("dest", order.detail.train_to);
				intent.putExtra("selected_seat", order.detail.tiket_seating);
				intent.putExtra("order_detail_id", order.order_detail_id);
				intent.putExtra("count_people", order.detail.count_adult + order.detail.count_child);
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	public String getLanguage() {
		// Reads the default preferences, not the pref_key file used for the token. It falls back
		// to "id" and always returns lower case.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String langCode = sharedPrefs.getString("language", "id");
		
		if (langCode == null) {
			langCode = "id";
		}
		
		return langCode.toLowerCase();
	}
	
	@Override
	public void clear() {
		// Same lock as addOrder and the filter's copy. The visible list is emptied as well, so
		// rows disappear right away without a filter pass.
		synchronized (orders) {
			orders.clear();
		}
		visibleOrders.clear();
		notifyDataSetChanged();
		super.clear();
	}

	public void addOrder(gSonData order) {
		synchronized (orders) {
			orders.add(order);
		}
		// The notify leaves the visible list unchanged; the order appears only once the filter
		// publishes.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return visibleOrders.size();
	}

	public gSonData getOrder(int index) {
		return visibleOrders.get(index);
	}

	@Override
	public Filter getFilter() {
		// Built on first use and then reused.
		if (filter == null) {
			filter = new OrderFilter();
		}
		return filter;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * Runs one delete request. onPreExecute shows a blocking progress dialog, doInBackground
	 * stores the parsed reply in response, and onPostExecute reports it and dismisses the dialog.
	 */
	class DeleteOrderTask extends AsyncTask
	{
		gSonDeleteOrderUsed response;
		ProgressDialog progressDialog;

		@Override
		protected Object doInBackground(Object... params) {
			// execute is given a String[], which Java passes as the varargs array itself, so this
			// cast succeeds.
			return requestDeleteOrder((String[]) params);
		}

		@Override
		protected void  onPostExecute(Object  result) {
			handleDeleteResult((String) result);			
		}

		protected String requestDeleteOrder(String... deleteURI){

			HttpRequestClient requestClient;
			String url;

			url = deleteURI[0];
	
			try {
				// Any exception is printed and leaves response null, which handleDeleteResult
				// reports as a connection error.
				requestClient = new HttpRequestClient(url ,getContext() );
				HashMap<String, String> params = new HashMap<String, String>();
				String responseData = requestClient.getUrl("",params);
				// Gson returns null for a null or empty body, which also leads to the
				// connection-error path.
				response = new com.google.gson.Gson().fromJson(responseData, gSonDeleteOrderUsed.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the user stays blocked until handleDeleteResult dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();

		}

		protected void handleDeleteResult(String result) {
			// Token state in the diagnostic is handled first. Then error_msgs, when present, is
			// shown instead of the success status.
			if (response != null && response.diagnostic != null) {
				AppUtils.handleTokenResponse(response.diagnostic, getContext());

				if (response.diagnostic.confirm == null) {
				}

				if(response.diagnostic.error_msgs != null){
					AppUtils.showLongToast(context, response.diagnostic.error_msgs);
				} else {
					AppUtils.showLongToast(getContext(), response.updateStatus);
					if(handler!=null){
						// Only a reply without error messages posts this message, with this string
						// as its obj.
						Message message= new Message();
						message.obj="indonesia.flight.deleteOrder";
						handler.sendMessage(message);
					}
				}
			} else {
				AppUtils.showLongToast(getContext(), R.string.err_connectionError);
			}
			// The task's own progress dialog is dismissed on every path.
			progressDialog.dismiss();

			super.onPostExecute(result);

		}

	}


	private class OrderFilter extends Filter{

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Keeps orders whose order_detail_id contains the constraint anywhere, ignoring case;
			// order_detail_id must be non-null. Example: "ab" matches "xABy" and "ab1" but not
			// "a-b".
			FilterResults results = new FilterResults();
			// Reads a copy taken under the lock that clear and addOrder hold on the UI thread.
			List<gSonData> orders;
			synchronized (OrderListAdapter.this.orders) {
				orders = new ArrayList<gSonData>(OrderListAdapter.this.orders);
			}
			// we have filter text
			if (constraint != null && constraint.length() != 0) {

				ArrayList<gSonData> filteredItems = new ArrayList<gSonData>();
				for (int i = 0; i < orders.size(); i++) {
					String itemOrderId = orders.get(i).order_detail_id.toLowerCase();
					if (itemOrderId.toLowerCase().contains(constraint.toString().toLowerCase())) {
						filteredItems.add(orders.get(i));
					}
				}

				results.values = filteredItems;
				results.count = filteredItems.size();
			}
			// no filter, reset to all orders
			else {
				// A null or empty constraint yields a copy of every order.
				ArrayList<gSonData> allItems = new ArrayList<gSonData>(orders);
				results.values = allItems;
				results.count = allItems.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
				// publishResults runs on the UI thread, and swapping the reference here is what
				// makes added or removed orders appear.
				visibleOrders = (List<gSonData>) results.values;
				notifyDataSetChanged();

		}

	}
}
