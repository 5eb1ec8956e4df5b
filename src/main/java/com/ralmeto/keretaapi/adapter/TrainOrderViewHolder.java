package com.ralmeto.keretaapi.adapter;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * OrderListAdapter keeps these cart row views in each row's tag, avoiding repeated lookups.
 */
class TrainOrderViewHolder {
	ImageView image, deleteButton;
	TextView arrivalTimeText, dateText, departureTimeText, destinationText, expiredInfoText, infoHeaderText,
			trainNameText, totalPriceText, totalPriceTaxText, seatNumberText, changeSeatButton, discountText,
			passengerCountText, classText;
	RecyclerView passengersList;
}
