/*
 * Holds one passenger's name, identifier, type, title, identity, birthdate and passport strings,
 * and makes them parcelable. The parcel order differs from the declaration order: first_name and
 * last_name are written right after type. The private constructor reads in that same written
 * order, so the two methods must be edited together.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSonPassengerData implements Parcelable {

	public String full_name;
	public String order_passenger_id;
	public String order_detail_id;
	public String type;
	public String title;
	public String salutation;
	/**
	 * These four fields start as "-" on instances made with the public constructor. The Parcel
	 * constructor overwrites them with whatever was written, including null.
	 */
	public String id_card = "-";
	public String birthdate = "-";
	public String first_name = "-";
	public String last_name = "-";
	public String adult_index;
	public String passport_no;
	public String passport_expiry;
	public String passport_issuing_country;
	public String passport_nationality;
	public gSonPassengerData(){
		super();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(full_name);
		out.writeString(order_passenger_id);
		out.writeString(order_detail_id);
		out.writeString(type);
		out.writeString(first_name);
		out.writeString(last_name);
		out.writeString(title);
		out.writeString(salutation);
		out.writeString(id_card);
		out.writeString(birthdate);
		out.writeString(adult_index);
		out.writeString(passport_no);
		out.writeString(passport_expiry);
		out.writeString(passport_issuing_country);
		out.writeString(passport_nationality);
	}

	public static final Creator<gSonPassengerData> CREATOR = new Creator<gSonPassengerData>() {
		public gSonPassengerData createFromParcel(Parcel in) {
			return new gSonPassengerData(in);
		}

		public gSonPassengerData[] newArray(int size) {
			return new gSonPassengerData[size];
		}
	};

	/**
	 * Reached only through CREATOR; it assigns all fifteen fields from the parcel in the order
	 * writeToParcel wrote them.
	 */
	private gSonPassengerData(Parcel in) {
		full_name = in.readString();
		order_passenger_id = in.readString();
		order_detail_id = in.readString();
		type = in.readString();
		first_name = in.readString();
		last_name = in.readString();
		title = in.readString();
		salutation = in.readString();
		id_card = in.readString();
		birthdate = in.readString();
		adult_index = in.readString();
		passport_no = in.readString();
		passport_expiry = in.readString();
		passport_issuing_country = in.readString();
		passport_nationality = in.readString();
	}

}
