/*
 * Holds trip details, prices, passenger counts and a nested gSonDetailPassenger. It is parcelled
 * on its own or inside gSonData, which writes it with writeParcelable. The Parcel constructor and
 * writeToParcel use one fixed order: thirteen strings, price, three counts, passengers, train_no,
 * then discount_price. As a result, train_no and discount_price sit after the nested object rather
 * than beside the other strings and doubles.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSonDetail implements Parcelable {
public String arrival_datetime;
public String departure_datetime;
public String book_code;
public String train_subclass;
public String tiket_seating;
public String num_code;
public String train_from;
public String train_to;
public String train_name;
public String subclass_type;
public String class_name;
public String train_from_station;
public String train_to_station;
/**
 * Prices are doubles and counts are ints, so unset values read as 0 rather than null.
 */
public double price;
public int count_adult;
public int count_child;
public int count_infant;
public gSonDetailPassenger passengers;
public String train_no;
public double discount_price;

	public gSonDetail(Parcel in) {
		arrival_datetime = in.readString();
		departure_datetime = in.readString();
		book_code = in.readString();
		train_subclass = in.readString();
		tiket_seating = in.readString();
		num_code = in.readString();
		train_from = in.readString();
		train_to = in.readString();
		train_name = in.readString();
		subclass_type = in.readString();
		class_name = in.readString();
		train_from_station = in.readString();
		train_to_station = in.readString();
		price = in.readDouble();
		count_adult = in.readInt();
		count_child = in.readInt();
		count_infant = in.readInt();
		// readParcelable restores a null that writeParcelable wrote as null. The class loader lets
		// it find gSonDetailPassenger.CREATOR.
		passengers = in.readParcelable(gSonDetailPassenger.class.getClassLoader());
		// These two fields follow the nested object in both methods. Inserting a field before them
		// in only one method would shift where they are read.
		train_no = in.readString();
		discount_price = in.readDouble();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(arrival_datetime);
		dest.writeString(departure_datetime);
		dest.writeString(book_code);
		dest.writeString(train_subclass);
		dest.writeString(tiket_seating);
		dest.writeString(num_code);
		dest.writeString(train_from);
		dest.writeString(train_to);
		dest.writeString(train_name);
		dest.writeString(subclass_type);
		dest.writeString(class_name);
		dest.writeString(train_from_station);
		dest.writeString(train_to_station);
		dest.writeDouble(price);
		dest.writeInt(count_adult);
		dest.writeInt(count_child);
		dest.writeInt(count_infant);
		dest.writeParcelable(passengers, flags);
		dest.writeString(train_no);
		dest.writeDouble(discount_price);
	}

	public static final Parcelable.Creator<gSonDetail> CREATOR = new Parcelable.Creator<gSonDetail>() {
		@Override
		public gSonDetail createFromParcel(Parcel in) {
			return new gSonDetail(in);
		}

		@Override
		public gSonDetail[] newArray(int size) {
			return new gSonDetail[size];
		}
	};
}
