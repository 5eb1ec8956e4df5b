/*
 * Shows train search results as one ListView row per train and opens the next booking screen when
 * a train with seats is tapped. Results are appended to trainResults through add or addResult,
 * reordered in place by the sortBy methods and copied into filteredResults by TrainFilter.
 * getCount, getItem and getView read only filteredResults, so nothing added or reordered shows
 * until getFilter().filter(...) runs again. The constructor taking a DataTrain serves the outbound
 * leg; the one taking a chosen train and its queries serves the return leg of a round trip.
 * setSearch must be called before a row with seats is tapped, since the click handler reads
 * searchParams.
 */
package com.ralmeto.keretaapi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmeto.keretaapi.AddOrderActivity;
import com.ralmeto.keretaapi.ListTrainPagerTitleStrip;
import com.ralmeto.keretaapi.R;
import com.ralmeto.keretaapi.data.DataTrain;
import com.ralmeto.keretaapi.gson.gSonSearchTrainUsed;
import com.ralmeto.keretaapi.gson.gSonSearch_queries;
import com.ralmeto.keretaapi.gson.gSonTrainResult;
import com.ralmeto.keretaapi.util.AnalyticsTracker;
import com.ralmeto.keretaapi.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TrainListAdapter extends ArrayAdapter implements Filterable {

    private LayoutInflater inflater;
    private AnalyticsTracker analytics;
    private Filter filter;
    private Context context;
    /**
     * Set by setSearch; the click handler reads its round_trip flag and its search_queries.
     */
    private gSonSearchTrainUsed searchParams;
    /**
     * Given only by the outbound constructor, and forwarded as the "train" extra when an outbound
     * row opens the return list.
     */
    private DataTrain train;
    /**
     * Outbound train already chosen, passed unchanged to AddOrderActivity together with the return
     * train tapped here.
     */
    private gSonTrainResult returnTrain;
    private gSonSearch_queries returnQueries;
    private boolean loaded = false;
    /**
     * True only through the return-leg constructor; it picks which screen a tap opens.
     */
    private boolean isRoundTrip = false;
    /**
     * Only stored, then forwarded as the "plusDay" extra when an outbound round-trip row opens the
     * return list.
     */
    private int plusDay = 0;

    /**
     * Every added train, in the order set by the last sort.
     */
    private List<gSonTrainResult> trainResults = new ArrayList<>();
    /**
     * What the list shows; replaced whole by each filter pass, and empty until the first one runs.
     */
    private List<gSonTrainResult> filteredResults = new ArrayList<>();

    public TrainListAdapter(Context context, int textViewResourceId, AnalyticsTracker analytics, DataTrain train) {
        super(context, textViewResourceId);

        inflater = LayoutInflater.from(context);
        this.train = train;
        this.analytics = analytics;
        this.context = context;
    }

    public TrainListAdapter(Context context, int textViewResourceId, AnalyticsTracker analytics, gSonTrainResult train, gSonSearch_queries queries) {
        super(context, textViewResourceId);

        inflater = LayoutInflater.from(context);
        this.returnTrain = train;
        this.returnQueries = queries;
        this.isRoundTrip = true;
        this.analytics = analytics;
        this.context = context;
    }

    public void setSearch(gSonSearchTrainUsed searchParams, int plusDay) {
        this.searchParams = searchParams;
        this.plusDay = plusDay;
    }

    @Override
    public void sort(Comparator comparator) {
        // Sorts only the base class's own item list, which add here never fills; trainResults is
        // reordered by the sortBy methods instead.
        super.sort(comparator);
    }

    public void addResult(gSonTrainResult gSonTrainResult) {
        // Appends to trainResults only; the notification redraws the old filteredResults, so the
        // new train appears after the next filter pass.
        trainResults.add(gSonTrainResult);
        this.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void add(Object object) {
        // Routes ArrayAdapter's add into trainResults; any object that is not a gSonTrainResult
        // throws ClassCastException.
        addResult((gSonTrainResult) object);
    }

    @Override
    public Object getItem(int i) {
        // The position counts within the filtered list, not within trainResults.
        return getTrainAt(i);
    }

    @Override
    public int getCount() {
        return filteredResults.size();
    }

    public gSonTrainResult getTrainAt(int position) {
        return filteredResults.get(position);
    }

    @Override
    public Filter getFilter() {
        // Created on first use and reused for every later call.
        if (filter == null) filter = new TrainFilter();
        return filter;
    }

    /**
     * Trains with detail_availability 0 are placed after trains with seats, in the order they had.
     * Trains with seats are ordered by price_adult. This reorders trainResults, so the filter must
     * run again before the new order shows.
     */
    public void sortByPrice() {
        Collections.sort(trainResults, new Comparator() {
            private int compareTrains(gSonTrainResult o1, gSonTrainResult o2) {
                // Only an availability of exactly 0 counts as sold out here; a negative value
                // falls through to the price comparison, like a train with seats.
                if (o1.detail_availability == 0 && o2.detail_availability == 0) return 0;
                if (o1.detail_availability == 0 && o2.detail_availability > 0) return 1;
                if (o1.detail_availability > 0 && o2.detail_availability == 0) return -1;

                // Example: with availabilities 5, 0 and 3, the two trains with seats come first in
                // price order and the sold-out one goes last.
                return o1.price_adult.compareTo(o2.price_adult);
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareTrains((gSonTrainResult) lhs, (gSonTrainResult) rhs);
            }
        });
    }

    /**
     * Same sold-out-last rule as sortByPrice, then ascending departure_time; the filter must run
     * again before the new order shows.
     */
    public void sortByDepartureTime() {
        Collections.sort(trainResults, new Comparator() {
            private int compareTrains(gSonTrainResult o1, gSonTrainResult o2) {
                if (o1.detail_availability == 0 && o2.detail_availability == 0) return 0;
                if (o1.detail_availability == 0 && o2.detail_availability > 0) return 1;
                if (o1.detail_availability > 0 && o2.detail_availability == 0) return -1;

                return o1.departure_time.compareTo(o2.departure_time);
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareTrains((gSonTrainResult) lhs, (gSonTrainResult) rhs);
            }
        });
    }

    public void sortByDepartureTimeDesc() {
        Collections.sort(trainResults, new Comparator() {
            private int compareTrains(gSonTrainResult o1, gSonTrainResult o2) {
                if (o1.detail_availability == 0 && o2.detail_availability == 0) return 0;
                if (o1.detail_availability == 0 && o2.detail_availability > 0) return 1;
                if (o1.detail_availability > 0 && o2.detail_availability == 0) return -1;

                // Operands are swapped for descending time, while sold-out trains still stay last
                // rather than first.
                return o2.departure_time.compareTo(o1.departure_time);
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareTrains((gSonTrainResult) lhs, (gSonTrainResult) rhs);
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The position indexes filteredResults.
        final gSonTrainResult result = getTrainAt(position);

        TrainRowHolder holder;

        // A new row looks up its views once into a TrainRowHolder kept as the row's tag; a
        // recycled row reuses that holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_train_row, null);
            holder = new TrainRowHolder();

            holder.promoLabel = (TextView) convertView.findViewById(R.id.textViewPromo);
            holder.trainName = (TextView) convertView.findViewById(R.id.textViewTrainName);
            holder.classType = (TextView) convertView.findViewById(R.id.textViewClass);
            holder.priceAdult = (TextView) convertView.findViewById(R.id.textViewPriceAdult);
            holder.departureTime = (TextView) convertView.findViewById(R.id.textViewDepatureTime);
            holder.subclassName = (TextView) convertView.findViewById(R.id.textViewTrainSubClassName);
            holder.arrowIcon = (ImageView) convertView.findViewById(R.id.imageArrow);
            holder.duration = (TextView) convertView.findViewById(R.id.textViewTime);
            holder.availableSeat = (TextView) convertView.findViewById(R.id.textViewAvailableSeat);

            // set the holder as tag
            convertView.setTag(holder);
        } else {
            // holder already inflated, just retrieve
            holder = (TrainRowHolder) convertView.getTag();
        }

        // Every text is set on each call because a recycled row still holds the previous train's
        // values.
        holder.trainName.setText(result.train_name + " " + result.train_id);
        holder.subclassName.setText("Subclass " + result.subclass_name);
        holder.classType.setText(AppUtils.getTicketClassName(result.class_name, getContext()));
        holder.duration.setText("(" + result.duration + ")");
        holder.departureTime.setText(result.departure_time + " - " + result.arrival_time);
        // Shows price_adult_clean, while sortByPrice orders by price_adult.
        holder.priceAdult.setText(AppUtils.formatPrice(result.price_adult_clean));

        // Visibility is set in both cases so a recycled row does not keep another train's promo
        // label.
        if (result.is_promo == 1) holder.promoLabel.setVisibility(View.VISIBLE);
        else holder.promoLabel.setVisibility(View.GONE);

        if (result.detail_availability <= 0) {
            //No seat left
            holder.availableSeat.setVisibility(View.INVISIBLE);
            // INVISIBLE rather than GONE keeps the row's layout the same as rows with seats.
            holder.arrowIcon.setVisibility(View.INVISIBLE);
            holder.priceAdult.setText(getContext().getString(R.string.Tiket_DETAIL_ORDER_FULL_BOOKED));
            holder.priceAdult.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
            holder.priceAdult.setTypeface(null, Typeface.NORMAL);
        } else {
            //Show seat availability
            if (result.detail_availability > 25) {
                holder.availableSeat.setVisibility(View.INVISIBLE);
            } else {
                holder.availableSeat.setVisibility(View.VISIBLE);
                holder.availableSeat.setText(context.getResources().getQuantityString(R.plurals.Tiket_SEAT_AVAILABLE, result.detail_availability, result.detail_availability));
            }
            // Colour, weight and visibility are reset because a recycled row may have been drawn
            // as full-booked.
            holder.priceAdult.setVisibility(View.VISIBLE);
            holder.arrowIcon.setVisibility(View.VISIBLE);
            holder.priceAdult.setTextColor(getContext().getResources().getColor(R.color.orange));
            holder.priceAdult.setTypeface(null, Typeface.BOLD);
        }

        // A new listener on each bind replaces the recycled row's one and captures this row's
        // train.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps on sold-out rows do nothing.
                if (result.detail_availability > 0) {
                    if (isRoundTrip) {
                        // Return leg: both legs go to AddOrderActivity, the outbound one under the
                        // plain keys and this train under the ret_ keys.
                        Intent intent = new Intent(v.getContext(), AddOrderActivity.class);
                        intent.putExtra("round_trip", isRoundTrip);
                        intent.putExtra("gSonTrainResult", returnTrain);
                        intent.putExtra("gSonSearch_queries", returnQueries);
                        intent.putExtra("ret_gSonTrainResult", result);
                        intent.putExtra("ret_gSonSearch_queries", searchParams.search_queries);
                        v.getContext().startActivity(intent);
                    } else {
                        if (searchParams.round_trip) {
                            // Outbound leg of a round trip: reopens the train list in return mode
                            // with this train, the queries, the DataTrain and plusDay.
                            Intent intent = new Intent(v.getContext(), ListTrainPagerTitleStrip.class);
                            intent.putExtra("gSonTrainResult", result);
                            intent.putExtra("gSonSearch_queries", searchParams.search_queries);
                            intent.putExtra("train", train);
                            intent.putExtra("isReturn", true);
                            intent.putExtra("plusDay", plusDay);
                            v.getContext().startActivity(intent);
                        } else {
                            // One-way trip: goes straight to ordering with this train and its
                            // queries.
                            Intent intent = new Intent(v.getContext(), AddOrderActivity.class);
                            intent.putExtra("gSonTrainResult", result);
                            intent.putExtra("gSonSearch_queries", searchParams.search_queries);
                            v.getContext().startActivity(intent);
                        }
                    }
                }
            }
        });

        return convertView;
    }

    private class TrainFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();
            // A null or empty constraint keeps every train, copied so later sorts of trainResults
            // do not reorder the shown list before the next filter pass.
            if (constraint != null && constraint.length() != 0) {

                List<gSonTrainResult> tempList = new ArrayList<>();

                // keep trains whose name contains the constraint
                for (int i = 0; i < trainResults.size(); i++) {
                    // Case-insensitive substring match on train_name only: the constraint "ex"
                    // keeps a train named "Express A".
                    if (trainResults.get(i).train_name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        tempList.add(trainResults.get(i));
                    }
                }

                filterResults.values = tempList;
                filterResults.count = tempList.size();

            } else {
                ArrayList<gSonTrainResult> list = new ArrayList<>(trainResults);
                filterResults.values = list;
                filterResults.count = list.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; the cast holds because performFiltering always stores an
            // ArrayList of gSonTrainResult.
            filteredResults = (List<gSonTrainResult>) results.values;
            notifyDataSetChanged();
        }
    }

}
