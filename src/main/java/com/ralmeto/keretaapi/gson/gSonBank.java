/*
 * Holds bank account display fields, each defaulting to an empty string, and moves them through an
 * Android Parcel as seven strings in declaration order.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSonBank implements Parcelable {

	public String photo_1 = "";
	public String photo_2 = "";

	public String Nama = "";
	public String Bank = "";
	public String Cabang = "";
	public String No_Rekening = "";
	public String Destination = "";

	public gSonBank() {
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(photo_1);
		dest.writeString(photo_2);
		dest.writeString(Nama);
		dest.writeString(Bank);
		dest.writeString(Cabang);
		dest.writeString(No_Rekening);
		dest.writeString(Destination);
		
	}
	/**
	 * Reads the seven strings in the order writeToParcel writes them, so any mismatch would shift
	 * values into the wrong fields. A field written as null comes back as null, not as the empty
	 * default.
	 */
	private gSonBank(Parcel in) {

		this.photo_1 = in.readString();
		this.photo_2 = in.readString();
		this.Nama = in.readString();
		this.Bank = in.readString();
		this.Cabang = in.readString();
		this.No_Rekening = in.readString();
		this.Destination = in.readString();	
		
	}
	
	public static final Parcelable.Creator<gSonBank> CREATOR = new Parcelable.Creator<gSonBank>() {
		@Override
		public gSonBank createFromParcel(Parcel in) {
			return new gSonBank(in);
		}

		@Override
		public gSonBank[] newArray(int size) {
			return new gSonBank[size];
		}
	};
}
