/*
 * Models a merchant promo response: elapsed time, status, message, a nested Result describing the
 * promo, a nested QueryString echoing device and QR code values, and a currency. All three classes
 * implement Parcelable with a field-by-field write and a matching protected Parcel constructor
 * reached through each CREATOR. The outer class stores its two nested objects with writeValue and
 * reads them with readValue. Because of that, a null Result or QueryString survives the round trip
 * as null.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSonGetMerchantPromo implements Parcelable {

	public double elapsed_time;
	public String status;
	public String message;
	public Result result;
	public QueryString query_string;
	public String currency;
	/**
	 * No-argument constructor for building an instance without a Parcel.
	 */
	public gSonGetMerchantPromo(){}

	/**
	 * Promo details. The two int fields are written with writeInt and the rest as strings,
	 * interleaved in declaration order.
	 */
	public static class Result implements Parcelable{
		public String promo_public_id;
		public String promo_name;
		public String image;
		public String description;
		public String terms_condition;
		public String how_to_use;
		public int is_limited_per_day;
		public String message;
		public String type;
		public String url;
		public int isAvailable;


		/**
		 * Reads in exactly the order writeToParcel writes, so moving a field in one must be
		 * mirrored in the other.
		 */
		protected Result(Parcel in) {
			promo_public_id = in.readString();
			promo_name = in.readString();
			image = in.readString();
			description = in.readString();
			terms_condition = in.readString();
			how_to_use = in.readString();
			is_limited_per_day = in.readInt();
			message = in.readString();
			type = in.readString();
			url = in.readString();
			isAvailable = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(promo_public_id);
			dest.writeString(promo_name);
			dest.writeString(image);
			dest.writeString(description);
			dest.writeString(terms_condition);
			dest.writeString(how_to_use);
			dest.writeInt(is_limited_per_day);
			dest.writeString(message);
			dest.writeString(type);
			dest.writeString(url);
			dest.writeInt(isAvailable);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<Result> CREATOR = new Creator<Result>() {
			@Override
			public Result createFromParcel(Parcel in) {
				return new Result(in);
			}

			@Override
			public Result[] newArray(int size) {
				return new Result[size];
			}
		};
	}

	/**
	 * Holds deviceID and qr_code, written and read as two strings in that order.
	 */
	public static class QueryString implements Parcelable{
		public String deviceID;
		public String qr_code;

		protected QueryString(Parcel in) {
			deviceID = in.readString();
			qr_code = in.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(deviceID);
			dest.writeString(qr_code);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<QueryString> CREATOR = new Creator<QueryString>() {
			@Override
			public QueryString createFromParcel(Parcel in) {
				return new QueryString(in);
			}

			@Override
			public QueryString[] newArray(int size) {
				return new QueryString[size];
			}
		};
	}

	/**
	 * Each nested object is read with its own class's loader so readValue can locate that class's
	 * CREATOR. The casts match the objects that writeValue stored at those positions.
	 */
	protected gSonGetMerchantPromo(Parcel in) {
		elapsed_time = in.readDouble();
		status = in.readString();
		message = in.readString();
		result = (Result) in.readValue(Result.class.getClassLoader());
		query_string = (QueryString) in.readValue(QueryString.class.getClassLoader());
		currency = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(elapsed_time);
		dest.writeString(status);
		dest.writeString(message);
		dest.writeValue(result);
		dest.writeValue(query_string);
		dest.writeString(currency);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<gSonGetMerchantPromo> CREATOR = new Creator<gSonGetMerchantPromo>() {
		@Override
		public gSonGetMerchantPromo createFromParcel(Parcel in) {
			return new gSonGetMerchantPromo(in);
		}

		@Override
		public gSonGetMerchantPromo[] newArray(int size) {
			return new gSonGetMerchantPromo[size];
		}
	};
}
