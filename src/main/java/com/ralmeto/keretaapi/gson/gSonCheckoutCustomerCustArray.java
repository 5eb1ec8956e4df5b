/*
 * Holds one traveller's eleven string fields and passes them through an Android Parcel.
 * writeToParcel and the private Parcel constructor both walk the fields in declaration order.
 * CREATOR exposes that constructor to the platform, and the public no-argument constructor is for
 * callers that set the fields themselves.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSonCheckoutCustomerCustArray implements Parcelable {
	public String traveller_id;
	public String order_detail_id;
	public String profile_id;
	public String type;
	public String gender;
	public String full_name;
	public String salutation;
	public String birthdate;
	public String phone;
	public String id_card;
	public String last_update;
	
	/**
	 * Leaves every field null until the caller assigns it.
	 */
	public gSonCheckoutCustomerCustArray() {
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(traveller_id);
		dest.writeString(order_detail_id);
		dest.writeString(profile_id);
		dest.writeString(type);
		dest.writeString(gender);
		dest.writeString(full_name);
		dest.writeString(salutation);
		dest.writeString(birthdate);
		dest.writeString(phone);
		dest.writeString(id_card);
		dest.writeString(last_update);
	}

	/**
	 * Reading a field out of order would shift every later value. For example, swapping the reads
	 * of type and gender would put the gender string into type.
	 */
	private gSonCheckoutCustomerCustArray(Parcel in) {
		traveller_id = in.readString();
		order_detail_id = in.readString();
		profile_id = in.readString();
		type = in.readString();
		gender = in.readString();
		full_name = in.readString();
		salutation = in.readString();
		birthdate = in.readString();
		phone = in.readString();
		id_card = in.readString();
		last_update = in.readString();
	}

	/**
	 * Only path from a Parcel to a new instance, since the Parcel constructor is private.
	 */
	public static final Parcelable.Creator<gSonCheckoutCustomerCustArray> CREATOR = new Parcelable.Creator<gSonCheckoutCustomerCustArray>() {
		@Override
		public gSonCheckoutCustomerCustArray createFromParcel(Parcel in) {
			return new gSonCheckoutCustomerCustArray(in);
		}

		@Override
		public gSonCheckoutCustomerCustArray[] newArray(int size) {
			return new gSonCheckoutCustomerCustArray[size];
		}
	};
}
