/*
 * Train search response: diagnostic, round-trip flag, the search query, and departure and return
 * result lists, all carried together in a Parcel. Nested objects go through writeParcelable, which
 * records their class name. The private constructor reads them back in the same order.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSonSearchTrainUsed implements Parcelable {

	public gSonDiagnostic diagnostic;

	public boolean round_trip;

	public gSonSearch_queries search_queries;

	public gSonResultArray departures;

	public gSonResultArray returns;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeParcelable(diagnostic, flags);
		// The boolean is written as one byte, 1 for true and 0 for false. The reader counts only 1
		// as true.
		parcel.writeByte((byte) (round_trip ? 1 : 0));
		parcel.writeParcelable(search_queries, flags);
		parcel.writeParcelable(departures, flags);
		parcel.writeParcelable(returns, flags);

	}

	private gSonSearchTrainUsed(Parcel in) {
		// readParcelable uses the given loader to look up the class name that writeParcelable
		// stored. Each call here passes a loader taken from this app's own classes.
		diagnostic = in.readParcelable(gSonSearchTrainUsed.class.getClassLoader());
		round_trip = in.readByte() == 1;
		search_queries = in.readParcelable(gSonSearch_queries.class.getClassLoader());
		departures = in.readParcelable(gSonResultArray.class.getClassLoader());
		returns = in.readParcelable(gSonResultArray.class.getClassLoader());
	}

	public static final Creator<gSonSearchTrainUsed> CREATOR = new Creator<gSonSearchTrainUsed>() {
		@Override
		public gSonSearchTrainUsed createFromParcel(Parcel in) {
			return new gSonSearchTrainUsed(in);
		}

		@Override
		public gSonSearchTrainUsed[] newArray(int size) {
			return new gSonSearchTrainUsed[size];
		}
	};

}
