/*
 * Wraps a list of train results so the whole list can travel inside a Parcel. writeToParcel writes
 * it as a typed list. The private constructor reads it back through gSonTrainResult.CREATOR, which
 * rebuilds each element.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class gSonResultArray implements Parcelable{

	public List<gSonTrainResult> result;


	public gSonResultArray() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeTypedList(result);
	}

	private gSonResultArray(Parcel in) {
		// In a freshly built object, result is always null at this point, so a new list is created
		// for readTypedList to fill.
		if (result == null) result = new ArrayList<gSonTrainResult>();
		in.readTypedList(result, gSonTrainResult.CREATOR);
	}

	public static final Creator<gSonResultArray> CREATOR = new Creator<gSonResultArray>() {
		@Override
		public gSonResultArray createFromParcel(Parcel in) {
			return new gSonResultArray(in);
		}

		@Override
		public gSonResultArray[] newArray(int size) {
			return new gSonResultArray[size];
		}
	};
}
