/*
 * Holds a search-history row's text views, kept in the row's tag.
 */
package com.ralmeto.keretaapi.adapter;

import android.widget.TextView;

class SearchHistoryRowHolder {
	TextView arrowText;
	TextView arrivalText;
	TextView departureText;
}
