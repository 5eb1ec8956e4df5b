/*
 * Wraps a single gSonCurrBookingArr and parcels it with writeParcelable. That call records the
 * class name, so readParcelable can find the matching CREATOR through the given class loader.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSonCheckoutCustomerSideArr implements Parcelable {
	public gSonCurrBookingArr currBookingArr;
	
	public gSonCheckoutCustomerSideArr() {
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(currBookingArr, flags);
	}

	private gSonCheckoutCustomerSideArr(Parcel in) {
		if(currBookingArr == null)
		currBookingArr = new gSonCurrBookingArr();
		// readParcelable returns null when a null was written, so currBookingArr can be null after
		// a round trip.
		currBookingArr = in.readParcelable(gSonCurrBookingArr.class.getClassLoader());
	}

	public static final Parcelable.Creator<gSonCheckoutCustomerSideArr> CREATOR = new Parcelable.Creator<gSonCheckoutCustomerSideArr>() {
		@Override
		public gSonCheckoutCustomerSideArr createFromParcel(Parcel in) {
			return new gSonCheckoutCustomerSideArr(in);
		}

		@Override
		public gSonCheckoutCustomerSideArr[] newArray(int size) {
			return new gSonCheckoutCustomerSideArr[size];
		}
	};
}
