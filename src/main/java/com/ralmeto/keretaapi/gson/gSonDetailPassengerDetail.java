/*
 * Holds one passenger's details as eleven strings and flattens them into an Android Parcel and
 * back. writeToParcel and the Parcel constructor use the same field order, and that order is the
 * whole wire contract: a field added to one side must be added at the same position on the other.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSonDetailPassengerDetail implements Parcelable {

	public String traveller_id;
	public String order_detail_id;
	public String profile_id;
	public String type;
	public String full_name;
	public String gender;
	public String salutation;
	public String birthdate;
	public String phone;
	public String id_card;
	public String last_update;

	public int describeContents() {
		return 0;
	}

	/**
	 * writeString accepts null, so any of these fields may be unset and will come back as null.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(traveller_id);
		out.writeString(order_detail_id);
		out.writeString(profile_id);
		out.writeString(type);
		out.writeString(full_name);
		out.writeString(gender);
		out.writeString(salutation);
		out.writeString(birthdate);
		out.writeString(phone);
		out.writeString(id_card);
		out.writeString(last_update);
	}

	public static final Creator<gSonDetailPassengerDetail> CREATOR = new Creator<gSonDetailPassengerDetail>() {
		public gSonDetailPassengerDetail createFromParcel(Parcel in) {
			return new gSonDetailPassengerDetail(in);
		}

		public gSonDetailPassengerDetail[] newArray(int size) {
			return new gSonDetailPassengerDetail[size];
		}
	};

	/**
	 * Public, so code outside CREATOR can also read one directly. The Parcel must be positioned at
	 * the first of the eleven strings.
	 */
	public gSonDetailPassengerDetail(Parcel in) {
		super();
		traveller_id = in.readString();
		order_detail_id = in.readString();
		profile_id = in.readString();
		type = in.readString();
		full_name = in.readString();
		gender = in.readString();
		salutation = in.readString();
		birthdate = in.readString();
		phone = in.readString();
		id_card = in.readString();
		last_update = in.readString();
	}

}
