/*
 * Carries the priced result of a payment across Android Parcels: amounts, order ids and types,
 * nested order entries, confirmation flags, checkout url and tiket_point values. writeToParcel
 * writes all twenty-two fields in one fixed sequence, and the private constructor reached through
 * CREATOR reads them back in exactly that sequence. Numeric fields are primitives, so none of them
 * can be null.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class gSOnPaymentBankJatisUsedResult implements Parcelable {
    public double payment_discount;
    public List<String> order_types;
    public String order_id;
    public String currency;
    public double payment_charge;
    public double sub_total;
    public double unique_code;
    public double grand_total;
    public double grand_subtotal;
    public List<gSonPaymentBankJatisOrder> orders;
    public boolean confirm_page_mobile;
    public String gaq;
    public int payment_type;
    public boolean is_confirmation;
    public String type;
    public String checkout_url;
    public List<String> arrOrderType;
    public double tiket_point;
    public double tiket_point_worth;
    public String tiket_point_notes;
    public String tiket_point_status;
    public String tiket_point_words;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Numeric fields are primitive doubles, so one absent from the reply is written as 0.0,
        // never null.
        dest.writeDouble(this.payment_discount);
        dest.writeStringList(this.order_types);
        dest.writeString(this.order_id);
        dest.writeString(this.currency);
        dest.writeDouble(this.payment_charge);
        dest.writeDouble(this.sub_total);
        dest.writeDouble(this.unique_code);
        dest.writeDouble(this.grand_total);
        dest.writeDouble(this.grand_subtotal);
        dest.writeTypedList(this.orders);
        // Each boolean goes out as one byte, 1 for true and 0 for false.
        dest.writeByte(this.confirm_page_mobile ? (byte) 1 : (byte) 0);
        dest.writeString(this.gaq);
        dest.writeInt(this.payment_type);
        dest.writeByte(this.is_confirmation ? (byte) 1 : (byte) 0);
        dest.writeString(this.type);
        dest.writeString(this.checkout_url);
        dest.writeStringList(this.arrOrderType);
        dest.writeDouble(this.tiket_point);
        dest.writeDouble(this.tiket_point_worth);
        dest.writeString(this.tiket_point_notes);
        dest.writeString(this.tiket_point_status);
        dest.writeString(this.tiket_point_words);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private gSOnPaymentBankJatisUsedResult(Parcel in) {
        orders = new ArrayList<gSonPaymentBankJatisOrder>();
        // The read order mirrors the write: a double, a string list, two strings, five doubles, a
        // typed list, a byte, a string, an int, a byte, two strings, a string list, two doubles,
        // then three strings.
        this.payment_discount = in.readDouble();
        // Each list is null on entry, so a fresh list is made for the reader to fill; a null list
        // written earlier reads back empty.
        if(order_types == null){
            order_types = new ArrayList<>();
        }
        in.readStringList(this.order_types);
        this.order_id = in.readString();
        this.currency = in.readString();
        this.payment_charge = in.readDouble();
        this.sub_total = in.readDouble();
        this.unique_code = in.readDouble();
        this.grand_total = in.readDouble();
        this.grand_subtotal = in.readDouble();
        if(orders == null){
            orders = new ArrayList<gSonPaymentBankJatisOrder>();
        }
        in.readTypedList(this.orders, gSonPaymentBankJatisOrder.CREATOR);
        // Only byte 1 restores true.
        this.confirm_page_mobile = in.readByte() == 1;
        this.gaq = in.readString();
        this.payment_type = in.readInt();
        this.is_confirmation = in.readByte() == 1;
        this.type = in.readString();
        this.checkout_url = in.readString();
        if(arrOrderType == null){
            arrOrderType = new ArrayList<>();
        }
        in.readStringList(this.arrOrderType);
        this.tiket_point = in.readDouble();
        this.tiket_point_worth = in.readDouble();
        this.tiket_point_notes = in.readString();
        this.tiket_point_status = in.readString();
        this.tiket_point_words = in.readString();
    }

    public static final Parcelable.Creator<gSOnPaymentBankJatisUsedResult> CREATOR = new Parcelable.Creator<gSOnPaymentBankJatisUsedResult>() {
        @Override
        public gSOnPaymentBankJatisUsedResult createFromParcel(Parcel source) {
            return new gSOnPaymentBankJatisUsedResult(source);
        }

        @Override
        public gSOnPaymentBankJatisUsedResult[] newArray(int size) {
            return new gSOnPaymentBankJatisUsedResult[size];
        }
    };
}
