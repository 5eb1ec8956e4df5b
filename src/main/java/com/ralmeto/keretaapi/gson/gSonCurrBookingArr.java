/*
 * Holds booking summary strings plus adult and child counts, and parcels them. Both parcel methods
 * put the eight strings first and the two ints last, unlike the declaration order, so the two
 * methods must change together.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSonCurrBookingArr implements Parcelable {
	/**
	 * Primitive counts default to 0 when never set and are always written, so they cannot be null
	 * after a round trip.
	 */
	public int adult;
	public int child;
	public String detail_id;
	public String type;
	public String master_name;
	public String detail_name;
	public String contact_person;
	public String order_type;
	public String file_name;
	public String master_id;
	
	public gSonCurrBookingArr() {
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(detail_id);
		dest.writeString(type);
		dest.writeString(master_name);
		dest.writeString(detail_name);
		dest.writeString(contact_person);
		dest.writeString(order_type);
		dest.writeString(file_name);
		dest.writeString(master_id);
		dest.writeInt(adult);
		dest.writeInt(child);
	}

	/**
	 * Example: a booking with adult 2 and child 1 has those values read back by the last two
	 * readInt calls, after the eight strings.
	 */
	private gSonCurrBookingArr(Parcel in) {
		detail_id = in.readString();
		type = in.readString();
		master_name = in.readString();
		detail_name = in.readString();
		contact_person = in.readString();
		order_type = in.readString();
		file_name = in.readString();
		master_id = in.readString();
		adult = in.readInt();
		child = in.readInt();
	}

	public static final Parcelable.Creator<gSonCurrBookingArr> CREATOR = new Parcelable.Creator<gSonCurrBookingArr>() {
		@Override
		public gSonCurrBookingArr createFromParcel(Parcel in) {
			return new gSonCurrBookingArr(in);
		}

		@Override
		public gSonCurrBookingArr[] newArray(int size) {
			return new gSonCurrBookingArr[size];
		}
	};
}
