/*
 * Holds one order entry with status strings, charge amounts and a nested gSonDetail, and passes it
 * through an Android Parcel. The public Parcel constructor and writeToParcel share one order: int,
 * five strings, two doubles, then the detail via writeParcelable. writeParcelable also carries a
 * null detail.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSonData implements Parcelable {
	public int expire;
	public String order_detail_id;
	public String order_type;
	public String order_detail_status;
	public String order_photo;
	public String delete_uri;
	public double tax_and_charge;
	public double subtotal_and_charge;
	public gSonDetail detail;

	public gSonData(Parcel in) {
		expire = in.readInt();
		order_detail_id = in.readString();
		order_type = in.readString();
		order_detail_status = in.readString();
		order_photo = in.readString();
		delete_uri = in.readString();
		tax_and_charge = in.readDouble();
		subtotal_and_charge = in.readDouble();
		// The gSonDetail class loader lets readParcelable find gSonDetail.CREATOR. The detail's
		// own fields then follow in that class's layout.
		detail = in.readParcelable(gSonDetail.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(expire);
		dest.writeString(order_detail_id);
		dest.writeString(order_type);
		dest.writeString(order_detail_status);
		dest.writeString(order_photo);
		dest.writeString(delete_uri);
		dest.writeDouble(tax_and_charge);
		dest.writeDouble(subtotal_and_charge);
		dest.writeParcelable(detail, flags);
	}

	public static final Parcelable.Creator<gSonData> CREATOR = new Parcelable.Creator<gSonData>() {
		@Override
		public gSonData createFromParcel(Parcel in) {
			return new gSonData(in);
		}

		@Override
		public gSonData[] newArray(int size) {
			return new gSonData[size];
		}
	};
}
