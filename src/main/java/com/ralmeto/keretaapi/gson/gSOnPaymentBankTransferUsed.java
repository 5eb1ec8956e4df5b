/*
 * Carries a bank-transfer payment reply across Android Parcels: diagnostic, order id, message,
 * confirmation text, grand total, bank list and a priced result. writeToParcel writes the seven
 * fields in one order and the private constructor, reached through CREATOR, reads them back in
 * that order. Banks and the result are handled by their own Parcelable classes.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class gSOnPaymentBankTransferUsed implements Parcelable {

    public gSonDiagnostic diagnostic;
    public String orderId;
    public String message;
    public String confirm_payment;
    public Double grand_total;
    public List<gSonBank> banks;
    public gSOnPaymentCheckPriceResult result;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.diagnostic, flags);
        dest.writeString(this.orderId);
        dest.writeString(this.message);
        dest.writeString(this.confirm_payment);
        // grand_total is written as a value, so a reply without it is carried as null.
        dest.writeValue(this.grand_total);
        dest.writeTypedList(this.banks);
        dest.writeParcelable(this.result, flags);
    }

    /**
     * Reads must follow writeToParcel's order exactly, from diagnostic first to result last.
     */
    private gSOnPaymentBankTransferUsed(Parcel in) {
        this.diagnostic = in.readParcelable(gSonBank.class.getClassLoader());
        this.orderId = in.readString();
        this.message = in.readString();
        this.confirm_payment = in.readString();
        this.grand_total = (Double) in.readValue(Double.class.getClassLoader());
        // banks is null on entry, so an empty list is made for readTypedList to fill; a null
        // written list comes back empty.
        if(banks==null){
            banks = new ArrayList<gSonBank>();
        }
        in.readTypedList(this.banks, gSonBank.CREATOR);
        this.result = in.readParcelable(gSOnPaymentCheckPriceResult.class.getClassLoader());
    }

    public static final Parcelable.Creator<gSOnPaymentBankTransferUsed> CREATOR = new Parcelable.Creator<gSOnPaymentBankTransferUsed>() {
        @Override
        public gSOnPaymentBankTransferUsed createFromParcel(Parcel source) {
            return new gSOnPaymentBankTransferUsed(source);
        }

        @Override
        public gSOnPaymentBankTransferUsed[] newArray(int size) {
            return new gSOnPaymentBankTransferUsed[size];
        }
    };
}
