package com.ralmeto.keretaapi.adapter;

import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * CheckOrderAdapter keeps these order row views in each row's tag, avoiding repeated lookups.
 */
class CheckOrderViewHolder {
	ImageView imageViewAirline;
	TextView textViewArrivalTime, textViewDate, textViewDepartureTime, textViewBookCode, textViewFlightName,
			textViewFlightNameSmall, textViewTotalPrice, textViewTotalPassenger, textViewSeatNumber, textViewClass;
	Button buttonResendTicket, buttonDownloadTicket;
	RecyclerView layoutPassenger;
}
