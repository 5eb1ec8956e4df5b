/*
 * Holds one named group of instruction strings and moves it through Android Parcels. The name is
 * written first, then the string list, and the private constructor reads them back in that order.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class gSOnPaymentBankJatisUsedPrimaBersama implements Parcelable{
    public String name;
    public List<String> step;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        // A null list is written with no items and reads back as an empty list.
        dest.writeStringList(this.step);
    }

    private gSOnPaymentBankJatisUsedPrimaBersama(Parcel in) {
        this.name = in.readString();
        // step is null on entry, so a fresh list is made for readStringList to fill.
        if(step == null){
            step = new ArrayList<>();
        }
        in.readStringList(step);
    }

    public static final Creator<gSOnPaymentBankJatisUsedPrimaBersama> CREATOR = new Creator<gSOnPaymentBankJatisUsedPrimaBersama>() {
        @Override
        public gSOnPaymentBankJatisUsedPrimaBersama createFromParcel(Parcel source) {
            return new gSOnPaymentBankJatisUsedPrimaBersama(source);
        }

        @Override
        public gSOnPaymentBankJatisUsedPrimaBersama[] newArray(int size) {
            return new gSOnPaymentBankJatisUsedPrimaBersama[size];
        }
    };
}
