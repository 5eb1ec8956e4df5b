/*
 * Carries an order-detail reply across Android Parcels: checkout string, login flag and email,
 * diagnostic and the order itself. writeToParcel and the private constructor used by CREATOR
 * handle the same five fields in the same order, so a change to one needs the same change to the
 * other.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

public class gSOnOrderDetailUsed implements Parcelable {
    public String checkout;
    public boolean login_status;
    /**
     * email
     */
    public String login_email;

    public gSonDiagnostic diagnostic;

    public gSonMyOrder myorder;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.checkout);
        dest.writeByte(this.login_status ? (byte) 1 : (byte) 0);
        dest.writeString(this.login_email);
        dest.writeParcelable(this.diagnostic, flags);
        dest.writeParcelable(this.myorder, flags);
    }

    public gSOnOrderDetailUsed() {
    }

    private gSOnOrderDetailUsed(Parcel in) {
        this.checkout = in.readString();
        // Only byte 1 reads as true, matching the 1 or 0 written for login_status.
        this.login_status = in.readByte() == 1;
        this.login_email = in.readString();
        this.diagnostic = in.readParcelable(gSonDiagnostic.class.getClassLoader());

        if(myorder == null){
            myorder = new gSonMyOrder();
        }
        // myorder is read last, as it was written last; if null was written, this returns null.
        this.myorder = in.readParcelable(gSonMyOrder.class.getClassLoader());
    }

    public static final Parcelable.Creator<gSOnOrderDetailUsed> CREATOR = new Parcelable.Creator<gSOnOrderDetailUsed>() {
        @Override
        public gSOnOrderDetailUsed createFromParcel(Parcel source) {
            return new gSOnOrderDetailUsed(source);
        }

        @Override
        public gSOnOrderDetailUsed[] newArray(int size) {
            return new gSOnOrderDetailUsed[size];
        }
    };
}
