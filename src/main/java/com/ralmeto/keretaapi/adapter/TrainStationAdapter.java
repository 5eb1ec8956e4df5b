/*
 * Lists train stations for a searchable picker under sticky headers and marks the selected
 * station. Stations passed to addStations form a master list. The filter matches against that list
 * and publishes by refilling ArrayAdapter's own items, which getView, getHeaderView and
 * getHeaderId read by position. No rows show until a filter pass has run, even one with an empty
 * constraint.
 */
package com.ralmeto.keretaapi.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmeto.keretaapi.R;
import com.ralmeto.keretaapi.data.TrainStationSpinnerData;
import com.ralmeto.keretaapi.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TrainStationAdapter extends ArrayAdapter<TrainStationSpinnerData>
		implements StickyListHeadersAdapter {
	class HeaderViewHolder {
		TextView categoryText;
	}

	private Context context;
	/**
	 * Master list for filtering, kept apart from ArrayAdapter's storage, which holds only the
	 * current matches.
	 */
	private List<TrainStationSpinnerData> stations;
	private LayoutInflater inflater;
	private ArrayList<String> cityNames = new ArrayList<String>();
	/**
	 * Compared ignoring case to each row's station_code to decide whether the check icon shows.
	 */
	private String selectedStationCode = "";

	private Filter filter;

	public TrainStationAdapter(Context context,
			int resource, String selectedStationCode) {
		super(context, resource);
		this.context = context;
		this.stations = new ArrayList<TrainStationSpinnerData>();
		this.selectedStationCode = selectedStationCode;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Appends without notifying or filtering; rows update only when the filter next publishes.
	 */
	public void addStations(List<TrainStationSpinnerData> staitons) {
		stations.addAll(staitons);
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new TrainStationFilter();
		}
		return filter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		TrainStationViewHolder holder;
		TrainStationSpinnerData item = getItem(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_train_station, null);			

			holder = new TrainStationViewHolder();
			holder.stationCodeText = (TextView) convertView.findViewById(R.id.textViewAirport);
			holder.checkedIcon = (ImageView) convertView.findViewById(R.id.imageViewChecked);
			holder.stationNameText = (TextView) convertView.findViewById(R.id.textViewAirportName);
			convertView.setTag(holder);
		} else {
			holder = (TrainStationViewHolder) convertView.getTag();
		}

		// change color of the row based on position
		if (position % 2 == 0) {
			convertView
					.setBackgroundColor(ContextCompat.getColor(
							getContext(), android.R.color.white));
		} else {
			convertView
					.setBackgroundColor(ContextCompat.getColor(
							getContext(), R.color.airport_row_odd));
		}
		// set sign to selected station
		if (selectedStationCode.equalsIgnoreCase(item.station_code)) {
			holder.checkedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.checkedIcon.setVisibility(View.INVISIBLE);
		}
		// set station name
		if (item.station_name != null && !item.station_name.isEmpty()) {
			holder.stationNameText.setText(AppUtils.toTitleCase(item.station_name));
		} else {
			holder.stationNameText.setText("");
		}

		// The code line is rendered from the HTML markup that toStringHTML returns.
		holder.stationCodeText.setText(Html.fromHtml(item.toStringHTML()));

		return convertView;
	}
	
	// Method ini untuk find header view
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = inflater.inflate(
						R.layout.row_train_stasion_header, parent, false);
				holder.categoryText = (TextView) convertView
						.findViewById(R.id.textViewCategory);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}	
			
			// With no rows, the header is blanked instead of calling getItem.
			if(this.getCount()>0){
				String city_name= getItem(position).city_name;
				holder.categoryText.setText(city_name);
				}else{
					String city_name="";
					holder.categoryText.setText(city_name);
				}

			return convertView;
		}
		
		@Override
		public long getHeaderId(int position) {
			// Rows with the same header id share one sticky header. Any failed lookup, such as a
			// position out of range, falls back to id 0.
			long country_pos = 0;
			try{
				country_pos = getItem(position).country_pos;
			}catch(Exception e){}
			return country_pos;		
		}

	private class TrainStationFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			// we have filter text
			if (constraint != null && constraint.length() != 0) {

				ArrayList<TrainStationSpinnerData> filteredItems = new ArrayList<TrainStationSpinnerData>();
				// Prefix match, ignoring case, on code, city or name; station_code must be
				// non-null. Example: "ba" keeps a station whose code, city or name starts with
				// "ba" or "BA", but not one where it appears only mid-word.
				for (int i = 0; i < stations.size(); i++) {
					// A missing city or name matches nothing, as getView shows none for it.
					String itemCode = stations.get(i).station_code.toLowerCase();
					String itemCity = stations.get(i).city_name == null ? "" : stations.get(i).city_name.toLowerCase();
					String itemAirport = stations.get(i).station_name == null ? "" : stations.get(i).station_name.toLowerCase();

					if (itemCode.toLowerCase().startsWith(constraint.toString().toLowerCase())  || itemCity.toLowerCase().startsWith(constraint.toString().toLowerCase())  ||
							itemAirport.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
						filteredItems.add(stations.get(i));
					}
				}

				results.values = filteredItems;
				results.count = filteredItems.size();
			}

			// no filter, reset to all stations data
			else {
				// A null or empty constraint copies the whole master list.
				ArrayList<TrainStationSpinnerData> allItems = new ArrayList<TrainStationSpinnerData>(stations);
				results.values = allItems;
				results.count = allItems.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// ArrayAdapter notifies on each clear and add by default, so the list is rebuilt item
			// by item before the final notify.
			TrainStationAdapter.this.clear();
			for (TrainStationSpinnerData station : (List<TrainStationSpinnerData>) results.values) {
				TrainStationAdapter.this.add(station);
			}
			notifyDataSetChanged();
		}
		
	}

	
}
