/*
 * Spinner rows of stations, where favourites are expected to come first in the list. Each row is
 * inflated fresh, showing the item's toString. A header appears above row 0, "popular" when it is
 * a favourite and "all" otherwise, and an "all" header appears above the first non-favourite that
 * follows a favourite.
 */
package com.ralmeto.keretaapi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralmeto.keretaapi.R;
import com.ralmeto.keretaapi.data.TrainStationSpinnerData;

import java.util.List;

public class StationSpinnerAdapter extends ArrayAdapter<TrainStationSpinnerData> {

	private LayoutInflater inflater;
	private Context context;


	public StationSpinnerAdapter(Context context, int resource, List<TrainStationSpinnerData> dataList) {
		super(context, resource,dataList);
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textViewCategory, textViewStation;
		// Inflates a new row every call and ignores convertView, so header visibility never
		// carries over from another row.
		View mainView = inflater.inflate(R.layout.spinner_flight_row_drop_down_item, parent, false);
		textViewCategory = (TextView)mainView.findViewById(R.id.textViewCategory);
		textViewStation = (TextView)mainView.findViewById(R.id.textViewAirport);
		textViewStation.setText(getItem(position).toString());

		// Exactly one of these first two checks can match at row 0, so row 0 always gets a header.
		if(position == 0 && !getItem(position).isFav())	{
			textViewCategory.setVisibility(View.VISIBLE);
			textViewCategory.setText(context.getString(R.string.Tiket_All_Airport));
		}

		if(position == 0 && getItem(position).isFav()) {
			textViewCategory.setVisibility(View.VISIBLE);
			textViewCategory.setText(context.getString(R.string.Tiket_Popular_Airport));
		}

		// Marks the first non-favourite after a favourite.
		if(position > 0 && !getItem(position).isFav() && getItem(position-1).isFav()) {
			textViewCategory.setVisibility(View.VISIBLE);
			textViewCategory.setText(context.getString(R.string.Tiket_All_Airport));
		}

		return mainView;
	}
}
