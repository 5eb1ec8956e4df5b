/*
 * Holds one DataOrderInfant passenger: an int title code, a first and a last name, and a birth
 * date. It round-trips through an Android Parcel with the date sent as epoch milliseconds. Unlike
 * DataOrderChild, its name strings have no default, so they stay null until set. writeString and
 * readString carry such nulls through unchanged.
 */
package com.ralmeto.keretaapi.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class DataOrderInfant implements Parcelable {

    private int titlei;
    private String firstnamei;
    private String lastnamei;


    private Date birthdatei;

    public int getTitlei() {
        return titlei;
    }

    public void setTitlei(int titlei) {
        this.titlei = titlei;
    }

    public DataOrderInfant() {
    }


    public String getFirstnamei() {
        return firstnamei;
    }

    public void setFirstnamei(String firstnamei) {
        this.firstnamei = firstnamei;
    }

    public String getLastnamei() {
        return lastnamei;
    }

    public void setLastnamei(String lastnamei) {
        this.lastnamei = lastnamei;
    }



    public Date getBirthdatei() {
        return birthdatei;
    }

    public void setBirthdatei(Date birthdatei) {
        this.birthdatei = birthdatei;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(titlei);
        dest.writeString(firstnamei);
        dest.writeString(lastnamei);
        dest.writeLong(birthdatei.getTime());
    }

    /**
     * Rebuilds the birth date from the long written last, so the result is a new Date object
     * rather than the one that was written.
     */
    private DataOrderInfant(Parcel in){
        titlei = in.readInt();
        firstnamei = in.readString();
        lastnamei = in.readString();
        birthdatei = new Date(in.readLong());

    }

    public static final Creator<DataOrderInfant> CREATOR = new Creator<DataOrderInfant>() {
        @Override
        public DataOrderInfant createFromParcel(Parcel in) {
            return new DataOrderInfant(in);
        }

        @Override
        public DataOrderInfant[] newArray(int size) {
            return new DataOrderInfant[size];
        }
    };
}
