/*
 * Carries a payment reply across Android Parcels: diagnostic, ids, virtual-account number,
 * message, grand total, token, a nested result and a list of step groups. writeToParcel writes the
 * eleven fields in a fixed order, and the private constructor, reached through CREATOR, reads them
 * in that order. Nested objects and the step list are written and rebuilt by their own classes.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class gSOnPaymentBankJatisUsed implements Parcelable {
    public gSonDiagnostic diagnostic;
    public String output_type;
    public String orderId;
    public String vanumber;
    public String message;
    public Double grand_total;
    public String login_status;
    public String id;
    public String token;
    public gSOnPaymentBankJatisUsedResult result;
    public List<gSOnPaymentBankJatisUsedPrimaBersama> steps;


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.diagnostic, flags);
        dest.writeString(this.output_type);
        dest.writeString(this.orderId);
        dest.writeString(this.vanumber);
        dest.writeString(this.message);
        // grand_total is written as a value, so a reply without it is carried as null.
        dest.writeValue(this.grand_total);
        dest.writeString(this.login_status);
        dest.writeString(this.id);
        dest.writeString(this.token);
        dest.writeParcelable(this.result, flags);
        dest.writeTypedList(this.steps);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are read strictly in writeToParcel's order; moving one read out of place shifts every
     * field after it.
     */
    private gSOnPaymentBankJatisUsed(Parcel in) {
        this.diagnostic = in.readParcelable(gSonDiagnostic.class.getClassLoader());
        this.output_type = in.readString();
        this.orderId = in.readString();
        this.vanumber = in.readString();
        this.message = in.readString();
        // Read back as a boxed value, so a null grand_total stays null.
        this.grand_total = (Double) in.readValue(Double.class.getClassLoader());
        this.login_status = in.readString();
        this.id = in.readString();
        this.token = in.readString();
        this.result = in.readParcelable(gSOnPaymentBankJatisUsedResult.class.getClassLoader());
        // steps is null on entry, so an empty list is made for readTypedList to fill; a null
        // written list comes back empty.
        if(steps == null){
            steps = new ArrayList<>();
        }
        in.readTypedList(steps, gSOnPaymentBankJatisUsedPrimaBersama.CREATOR);
    }

    public static final Creator<gSOnPaymentBankJatisUsed> CREATOR = new Creator<gSOnPaymentBankJatisUsed>() {
        @Override
        public gSOnPaymentBankJatisUsed createFromParcel(Parcel source) {
            return new gSOnPaymentBankJatisUsed(source);
        }

        @Override
        public gSOnPaymentBankJatisUsed[] newArray(int size) {
            return new gSOnPaymentBankJatisUsed[size];
        }
    };
}
