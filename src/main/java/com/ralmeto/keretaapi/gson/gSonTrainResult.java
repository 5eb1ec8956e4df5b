/*
 * One train schedule result with ids, times, stations, class names, prices and display flags, able
 * to move between components in a Parcel. The protected Parcel constructor, reached through
 * CREATOR, reads each field in exactly the order writeToParcel writes it. The three boxed Double
 * prices get a one-byte presence marker ahead of their value. gSonResultArray relies on CREATOR to
 * rebuild each element of its list.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSonTrainResult  implements Parcelable {

	public String id;

	public int detail_availability;

	public String train_id;

	public String train_name;

	public String departure_time;

	public String arrival_time;

	public String class_name;

	public String subclass_name;

	public int is_promo;

	public int schedule_id;

	public String timestamp;

	/**
	 * price_adult, price_child and price_infant are boxed Doubles, so they can be null. The Parcel
	 * code therefore puts a marker byte before each one.
	 */
	public Double price_adult;

	public Double price_child;

	public Double price_infant;

	public String duration;

	public String departure_station;

	public int departure_timestamp;

	public String arrival_station;

	public int arrival_timestamp;

	public String price_total;

	public boolean selected_schedule;

	public String class_name_lang;

	public String detail_class_name;

	public boolean can_be_shown;

	public boolean is_closing;

	public String formatted_schedule_date;

	/**
	 * These are primitive doubles, unlike the boxed prices above. They are always written and read
	 * without a marker and are 0.0 when unset.
	 */
	public double price_adult_clean;
	public double price_child_clean;
	public double price_infant_clean;
	public double price_total_clean;



	/**
	 * Reads by position, so this sequence must mirror writeToParcel one for one. A mismatch shifts
	 * every later value onto the wrong field or type.
	 */
	protected gSonTrainResult(Parcel in) {
		id = in.readString();
		detail_availability = in.readInt();
		train_id = in.readString();
		train_name = in.readString();
		departure_time = in.readString();
		arrival_time = in.readString();
		class_name = in.readString();
		subclass_name = in.readString();
		is_promo = in.readInt();
		schedule_id = in.readInt();
		timestamp = in.readString();
		// Marker byte 0 means the writer saw null, so no double follows; any other byte means a
		// double follows. For example, a null price_adult is written as a lone 0. Reading that 0
		// here leaves price_adult null and consumes no eight-byte double.
		if (in.readByte() == 0) {
			price_adult = null;
		} else {
			price_adult = in.readDouble();
		}
		if (in.readByte() == 0) {
			price_child = null;
		} else {
			price_child = in.readDouble();
		}
		if (in.readByte() == 0) {
			price_infant = null;
		} else {
			price_infant = in.readDouble();
		}
		duration = in.readString();
		departure_station = in.readString();
		departure_timestamp = in.readInt();
		arrival_station = in.readString();
		arrival_timestamp = in.readInt();
		price_total = in.readString();
		// Booleans come back from one byte, where any nonzero value is true. This matches the 1 or
		// 0 the writer emits.
		selected_schedule = in.readByte() != 0;
		class_name_lang = in.readString();
		detail_class_name = in.readString();
		can_be_shown = in.readByte() != 0;
		is_closing = in.readByte() != 0;
		formatted_schedule_date = in.readString();
		price_adult_clean = in.readDouble();
		price_child_clean = in.readDouble();
		price_infant_clean = in.readDouble();
		price_total_clean = in.readDouble();
	}

	public static final Creator<gSonTrainResult> CREATOR = new Creator<gSonTrainResult>() {
		@Override
		public gSonTrainResult createFromParcel(Parcel in) {
			return new gSonTrainResult(in);
		}

		@Override
		public gSonTrainResult[] newArray(int size) {
			return new gSonTrainResult[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(detail_availability);
		dest.writeString(train_id);
		dest.writeString(train_name);
		dest.writeString(departure_time);
		dest.writeString(arrival_time);
		dest.writeString(class_name);
		dest.writeString(subclass_name);
		dest.writeInt(is_promo);
		dest.writeInt(schedule_id);
		dest.writeString(timestamp);
		// Passing a null Double to writeDouble would throw on unboxing. So null is sent as a lone
		// 0 byte, and a value as 1 followed by the double.
		if (price_adult == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeDouble(price_adult);
		}
		if (price_child == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeDouble(price_child);
		}
		if (price_infant == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeDouble(price_infant);
		}
		dest.writeString(duration);
		dest.writeString(departure_station);
		dest.writeInt(departure_timestamp);
		dest.writeString(arrival_station);
		dest.writeInt(arrival_timestamp);
		dest.writeString(price_total);
		dest.writeByte((byte) (selected_schedule ? 1 : 0));
		dest.writeString(class_name_lang);
		dest.writeString(detail_class_name);
		dest.writeByte((byte) (can_be_shown ? 1 : 0));
		dest.writeByte((byte) (is_closing ? 1 : 0));
		dest.writeString(formatted_schedule_date);
		dest.writeDouble(price_adult_clean);
		dest.writeDouble(price_child_clean);
		dest.writeDouble(price_infant_clean);
		dest.writeDouble(price_total_clean);
	}

}
