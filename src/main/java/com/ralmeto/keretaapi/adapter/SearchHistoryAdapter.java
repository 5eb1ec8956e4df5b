/*
 * Shows search-history routes in a filterable list; each row shows departure, an arrow and
 * arrival. Entries go into a full list, while getCount, getItem and getView read a separate
 * visible list that only the filter fills. After construction or addHistory, nothing new appears
 * until getFilter().filter(...) runs and publishResults swaps in the result. Rows reuse
 * convertView with a SearchHistoryRowHolder kept in its tag.
 */
package com.ralmeto.keretaapi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralmeto.keretaapi.R;
import com.ralmeto.keretaapi.gson.gSonSearchHistory;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryAdapter extends ArrayAdapter implements Filterable {

	private LayoutInflater inflater;
	private List<gSonSearchHistory> allHistory = new ArrayList<>();
	private List<gSonSearchHistory> visibleHistory = new ArrayList<>();;
	private Filter filter;

	public SearchHistoryAdapter(Context context, int textViewResourceId, List objects) {
		// The base ArrayAdapter gets no items; the overrides below answer from this adapter's own
		// lists. allHistory is the caller's list itself, so adding or clearing here also changes
		// that list.
		super(context, textViewResourceId);
		inflater = LayoutInflater.from(context);
		allHistory = objects;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SearchHistoryRowHolder holder = null;
		gSonSearchHistory searchHistory = getHistoryAt(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_search_history_row, null);
			holder = new SearchHistoryRowHolder();
			holder.arrowText = (TextView) convertView.findViewById(R.id.textViewArrow);
			holder.arrivalText = (TextView) convertView.findViewById(R.id.textViewArr);
			holder.departureText = (TextView) convertView.findViewById(R.id.textViewDept);
			convertView.setTag(holder);
		} else {
			holder = (SearchHistoryRowHolder) convertView.getTag();
		}

		// Each side shows the name, then the code in brackets, so a station named A with code B
		// reads "A(B)".
		holder.arrivalText.setText(searchHistory.arr_station_name + "(" + searchHistory.arr_station_code + ")");
		holder.departureText.setText(searchHistory.dept_station_name + "(" + searchHistory.dept_station_code + ")");
		holder.arrowText.setText("\u2192");
		return convertView;
	}

	@Override
	public void clear() {
		super.clear();
		// Empties the caller's list and the visible list, so the rows vanish without a filter run.
		allHistory.clear();
		visibleHistory.clear();
		notifyDataSetChanged();
	}

	@Override
	public void add(Object searchHistory) {
		this.addHistory((gSonSearchHistory) searchHistory);
	}

	public void addHistory(gSonSearchHistory searchHistory) {
		// Only the full list grows. The row count stays the same until the next filter run copies
		// the entry into the visible list.
		allHistory.add(searchHistory);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return visibleHistory.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getHistoryAt(position);
	}

	public gSonSearchHistory getHistoryAt(int position) {
		return visibleHistory.get(position);
	}

	@Override
	public Filter getFilter() {
		if(filter == null) {
			filter = new HistoryFilter();
		}
		return filter;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	private class HistoryFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			// Matches the text anywhere in the arrival code, ignoring case, so "bc" keeps an entry
			// with code "ABC". A null or empty prefix publishes a copy of the full list, so later
			// adds don't change what is shown.
			if(prefix != null && prefix.length() != 0) {
				ArrayList<gSonSearchHistory> filteredHistory = new ArrayList<>();
				for( int i=0; i<allHistory.size(); i++) {
					if( allHistory.get(i).arr_station_code.toLowerCase().contains(prefix.toString().toLowerCase()) )  {
						filteredHistory.add(allHistory.get(i));
					}
				}
				results.values = filteredHistory;
				results.count = filteredHistory.size();
			}
			else {
				ArrayList<gSonSearchHistory> allItems = new ArrayList<>(allHistory);
				results.values = allItems;
				results.count = allItems.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			visibleHistory = (List<gSonSearchHistory>) results.values;
			notifyDataSetChanged();
		}
	}
}
