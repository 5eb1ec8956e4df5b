/*
 * Builds the spinner rows for station choices. The closed spinner shows only the item's text. Each
 * drop-down row also shows a category heading where a group begins. The headings depend on each
 * item's favorite flag and on the flag of the item before it, so favorites are expected to come
 * first in the list.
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

public class AirportSpinnerAdapter extends ArrayAdapter<TrainStationSpinnerData> {

	private LayoutInflater inflater;
	private Context context;

	public AirportSpinnerAdapter(Context context, int textViewResourceId, List<TrainStationSpinnerData> objects) {
		super(context, textViewResourceId, objects);
		inflater=LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public View getDropDownView(final int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row and ignores convertView, so a heading's visibility never
		// carries over from an earlier row.
		View row = inflater.inflate(R.layout.spinner_flight_row_drop_down_item, parent, false);
		TextView airport = (TextView) row.findViewById(R.id.textViewAirport);
		TextView category = (TextView) row.findViewById(R.id.textViewCategory);
		airport.setText(getItem(position).toString());

		if (position == 0 && !getItem(position).isFav())
		{
			category.setVisibility(View.VISIBLE);
			category.setText(context.getString(R.string.Tiket_All_Airport));
		}
		if (position == 0 && getItem(position).isFav())
		{
			category.setVisibility(View.VISIBLE);
			category.setText(context.getString(R.string.Tiket_Popular_Airport));

		}
		// This marks the boundary between the groups. With items [fav, fav, other, other],
		// headings go on position 0 (popular) and position 2 (all), and on no other row.
		if ( position > 0 && !getItem(position).isFav() && getItem(position-1).isFav() )
		{
			category.setVisibility(View.VISIBLE);
			category.setText(context.getString(R.string.Tiket_All_Airport));

		}
		return row;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row=inflater.inflate(R.layout.spinner_flight_row, parent, false);
		TextView label=(TextView) row.findViewById(R.id.textViewAirport);
		label.setText(getItem(position).toString());

		return row;
	}
}
