/*
 * Holds one order line (route, times, price and passenger counts) and lets it pass between Android
 * components inside a Parcel. writeToParcel writes the thirteen fields in a fixed order. The
 * private Parcel constructor, reached only through CREATOR, reads them back in that same order.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSonPaymentBankJatisOrder implements Parcelable {

	public String order_detail_id;
	public String order_name;
	public String order_name_detail;
	public String currency;
	public double price;
	public String flight_date;
	public String departure_city;
	public String departure_time;
	public String arrival_city;
	public String arrival_time;
	public int adult;
	public int child;
	public int infant;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(order_detail_id);
		parcel.writeString(order_name);
		parcel.writeString(order_name_detail);
		parcel.writeString(currency);
		// price is a primitive double, so it is never null and holds 0.0 until set.
		parcel.writeDouble(price);
		parcel.writeString(flight_date);
		parcel.writeString(departure_city);
		parcel.writeString(departure_time);
		parcel.writeString(arrival_city);
		parcel.writeString(arrival_time);
		parcel.writeInt(adult);
		parcel.writeInt(child);
		parcel.writeInt(infant);
	}
	/**
	 * Reads strings, a double and ints by position. If two same-typed fields were swapped, each
	 * value would silently land in the other field.
	 */
	private gSonPaymentBankJatisOrder(Parcel parcel) {
		order_detail_id = parcel.readString();
		order_name = parcel.readString();
		order_name_detail = parcel.readString();
		currency = parcel.readString();
		price = parcel.readDouble();
		flight_date = parcel.readString();
		departure_city = parcel.readString();
		departure_time = parcel.readString();
		arrival_city = parcel.readString();
		arrival_time = parcel.readString();
		adult = parcel.readInt();
		child = parcel.readInt();
		infant = parcel.readInt();
	}
	public static final Creator<gSonPaymentBankJatisOrder> CREATOR = new Creator<gSonPaymentBankJatisOrder>() {
		@Override
		public gSonPaymentBankJatisOrder createFromParcel(Parcel in) {
			return new gSonPaymentBankJatisOrder(in);
		}

		@Override
		public gSonPaymentBankJatisOrder[] newArray(int size) {
			return new gSonPaymentBankJatisOrder[size];
		}
	};

}
