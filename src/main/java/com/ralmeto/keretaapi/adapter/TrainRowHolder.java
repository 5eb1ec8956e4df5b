/*
 * Holds the views of one train row, looked up once when TrainListAdapter inflates the row and
 * stored as the row's tag for reuse.
 */
package com.ralmeto.keretaapi.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class TrainRowHolder {
    TextView trainName, classType, priceAdult, departureTime, subclassName, duration, promoLabel;
    ImageView arrowIcon;
    TextView availableSeat;
}
