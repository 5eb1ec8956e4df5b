/*
 * Holds one promo applied to an order: a Double value, currency, order detail id, name and delete
 * URI. It parcels them as one double followed by four strings, and the protected constructor that
 * CREATOR calls reads them back in the same order.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSonMyOrderPromo implements Parcelable {

	public Double value;
	public String currency;
	public String order_detail_id;
	public String name;
	public String delete_uri;

	public int describeContents() {
		return 0;
	}

	/**
	 * value is unboxed by writeDouble, so it must be set before parceling.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(value);
		out.writeString(currency);
		out.writeString(order_detail_id);
		out.writeString(name);
		out.writeString(delete_uri);
	}

	public static final Creator<gSonMyOrderPromo> CREATOR = new Creator<gSonMyOrderPromo>() {
		public gSonMyOrderPromo createFromParcel(Parcel in) {
			return new gSonMyOrderPromo(in);
		}

		public gSonMyOrderPromo[] newArray(int size) {
			return new gSonMyOrderPromo[size];
		}
	};

	protected gSonMyOrderPromo(Parcel in) {
		value = in.readDouble();
		currency = in.readString();
		order_detail_id = in.readString();
		name = in.readString();
		delete_uri = in.readString();
	}

}
