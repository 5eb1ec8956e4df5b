/*
 * Holds the three row views that getView looks up once per inflated station row.
 */
package com.ralmeto.keretaapi.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class TrainStationViewHolder {
	TextView stationCodeText;
	ImageView checkedIcon;
	TextView stationNameText;
}
