/*
 * Groups three sets of instruction steps named Prima, Bersama and Permata and moves them through
 * Android Parcels. Each set is written as a nested Parcelable and read back in the same order
 * through the private constructor used by CREATOR.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSOnPaymentBankJatisUsedSteps implements Parcelable {
    public gSOnPaymentBankJatisUsedPrimaBersama Prima;
    public gSOnPaymentBankJatisUsedPrimaBersama Bersama;
    public gSOnPaymentBankJatisUsedPrimaBersama Permata;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any of the three may be null; writeParcelable records the null and readParcelable
        // returns null for it.
        dest.writeParcelable(this.Prima, flags);
        dest.writeParcelable(this.Bersama, flags);
        dest.writeParcelable(this.Permata, flags);
    }

    private gSOnPaymentBankJatisUsedSteps(Parcel in) {
        // Read in Prima, Bersama, Permata order to match the write.
        this.Prima = in.readParcelable(gSOnPaymentBankJatisUsedPrimaBersama.class.getClassLoader());
        this.Bersama = in.readParcelable(gSOnPaymentBankJatisUsedPrimaBersama.class.getClassLoader());
        this.Permata = in.readParcelable(gSOnPaymentBankJatisUsedPrimaBersama.class.getClassLoader());
    }

    public static final Creator<gSOnPaymentBankJatisUsedSteps> CREATOR = new Creator<gSOnPaymentBankJatisUsedSteps>() {
        @Override
        public gSOnPaymentBankJatisUsedSteps createFromParcel(Parcel source) {
            return new gSOnPaymentBankJatisUsedSteps(source);
        }

        @Override
        public gSOnPaymentBankJatisUsedSteps[] newArray(int size) {
            return new gSOnPaymentBankJatisUsedSteps[size];
        }
    };
}
