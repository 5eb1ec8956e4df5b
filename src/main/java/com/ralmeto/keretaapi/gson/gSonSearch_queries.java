/*
 * Holds the search parameters and carries them through a Parcel: stations, raw and formatted
 * dates, class, passenger counts by age group, and cities. writeToParcel and the private Parcel
 * constructor handle the twelve fields in one shared order. CREATOR is the only path to that
 * constructor.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSonSearch_queries implements Parcelable{

	public String dep_station;
	public String arr_station;
	public String date;
	public String formatted_date;
	public String formatted_ret_date;
	public String return_date;
	public String train_class;
	public int count_adult;
	public int count_child;
	public int count_infant;
	public String dep_city;
	public String arr_city;

	/**
	 * This public no-argument constructor lets other code build an empty instance. The Parcel
	 * constructor stays private.
	 */
	public gSonSearch_queries() {
		super();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(dep_station);
		parcel.writeString(arr_station);
		parcel.writeString(date);
		parcel.writeString(formatted_date);
		parcel.writeString(formatted_ret_date);
		parcel.writeString(return_date);
		parcel.writeString(train_class);
		// The counts are primitive ints, so an unset count is sent as 0.
		parcel.writeInt(count_adult);
		parcel.writeInt(count_child);
		parcel.writeInt(count_infant);
		parcel.writeString(dep_city);
		parcel.writeString(arr_city);
	}

	/**
	 * Must list the same seven strings, three ints and two strings in the same sequence as
	 * writeToParcel.
	 */
	private gSonSearch_queries(Parcel in) {
		dep_station = in.readString();
		arr_station = in.readString();
		date = in.readString();
		formatted_date = in.readString();
		formatted_ret_date = in.readString();
		return_date = in.readString();
		train_class = in.readString();
		count_adult = in.readInt();
		count_child = in.readInt();
		count_infant = in.readInt();
		dep_city = in.readString();
		arr_city = in.readString();
	}
	public static final Creator<gSonSearch_queries> CREATOR = new Creator<gSonSearch_queries>() {
		@Override
		public gSonSearch_queries createFromParcel(Parcel in) {
			return new gSonSearch_queries(in);
		}

		@Override
		public gSonSearch_queries[] newArray(int size) {
			return new gSonSearch_queries[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
