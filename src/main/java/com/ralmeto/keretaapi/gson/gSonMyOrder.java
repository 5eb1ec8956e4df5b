/*
 * Describes an order with identifiers, currency, discount, four Double totals, a list of gSonData
 * entries and a list of promos, and carries it through an Android Parcel. The three strings, then
 * the four doubles, then the data and promo lists are written in that order. The private
 * constructor reads them back in the same order, allocating each list before readTypedList fills
 * it.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class gSonMyOrder implements Parcelable {

	public String order_id;
	public String currency;
	public String discount;
	public Double total;
	public Double total_tax;
	public Double total_without_tax;
	public Double count_installment;
	public List<gSonData> data;
	public List<gSonMyOrderPromo> promo;


	public gSonMyOrder(){
		super();

	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The Double fields are unboxed for writeDouble, so each must hold a value when this runs.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(order_id);
		out.writeString(currency);
		out.writeString(discount);
		out.writeDouble(total);
		out.writeDouble(total_tax);
		out.writeDouble(total_without_tax);
		out.writeDouble(count_installment);
		out.writeTypedList(data);
		out.writeTypedList(promo);
	}

	public static final Creator<gSonMyOrder> CREATOR = new Creator<gSonMyOrder>() {
		public gSonMyOrder createFromParcel(Parcel in) {
			return new gSonMyOrder(in);
		}

		public gSonMyOrder[] newArray(int size) {
			return new gSonMyOrder[size];
		}
	};

	private gSonMyOrder(Parcel in) {
		order_id = in.readString();
		currency = in.readString();
		discount = in.readString();
		total = in.readDouble();
		total_tax = in.readDouble();
		total_without_tax = in.readDouble();
		count_installment = in.readDouble();
		if (data == null) {
			data = new ArrayList<>();
		}

		in.readTypedList(data, gSonData.CREATOR);

		if (promo == null) {
			promo = new ArrayList<>();
		}

		in.readTypedList(promo, gSonMyOrderPromo.CREATOR);
	}

}
