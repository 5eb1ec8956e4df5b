/*
 * Represents one order row with thirteen string fields and an integer payment_status_id, and makes
 * it parcelable. writeToParcel writes the strings in declaration order followed by the int. The
 * private constructor, reached through CREATOR, reads them back identically.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSonManageOrderOrders implements Parcelable {

	public String order_detail_id;
	public String order_id;
	public String order_name;
	public String order_name_detail;
	public String order_type;
	public String order_detail_status;
	public String is_hidden;
	public String payment_status;
	public String order_time;
	public String account_created;
	public String myaccount_View;
	public String myaccount_Cancel;
	public String confirm_uri;
	/**
	 * The only primitive field, so unlike the strings it cannot be null; a fresh instance holds 0.
	 */
	public int payment_status_id;

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(order_detail_id);
		out.writeString(order_id);
		out.writeString(order_name);
		out.writeString(order_name_detail);
		out.writeString(order_type);
		out.writeString(order_detail_status);
		out.writeString(is_hidden);
		out.writeString(payment_status);
		out.writeString(order_time);
		out.writeString(account_created);
		out.writeString(myaccount_View);
		out.writeString(myaccount_Cancel);
		out.writeString(confirm_uri);
		out.writeInt(payment_status_id);
	}

	public static final Creator<gSonManageOrderOrders> CREATOR = new Creator<gSonManageOrderOrders>() {
		public gSonManageOrderOrders createFromParcel(Parcel in) {
			return new gSonManageOrderOrders(in);
		}

		public gSonManageOrderOrders[] newArray(int size) {
			return new gSonManageOrderOrders[size];
		}
	};

	/**
	 * Private, so Parcel-built instances come only from CREATOR. The final readInt must stay
	 * paired with the final writeInt, since reading a string in that position would misread the
	 * parcel.
	 */
	private gSonManageOrderOrders(Parcel in) {
		order_detail_id = in.readString();
		order_id = in.readString();
		order_name = in.readString();
		order_name_detail = in.readString();
		order_type = in.readString();
		order_detail_status = in.readString();
		is_hidden = in.readString();
		payment_status = in.readString();
		order_time = in.readString();
		account_created = in.readString();
		myaccount_View = in.readString();
		myaccount_Cancel = in.readString();
		confirm_uri = in.readString();
		payment_status_id = in.readInt();
	}
}
