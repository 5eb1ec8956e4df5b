/*
 * Holds one DataOrderChild passenger: an int title code, a first name and a birth date. It
 * round-trips through an Android Parcel, where the birth date travels as epoch milliseconds and is
 * rebuilt as a new Date on reading.
 */
package com.ralmeto.keretaapi.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class DataOrderChild implements Parcelable {
    public DataOrderChild() {
    }

    /**
     * Reads title, name and birth date in the order writeToParcel writes them.
     */
    private DataOrderChild(Parcel in){
        titlec = in.readInt();
        firstnamec = in.readString();
        birthdatec = new Date(in.readLong());
    }

    private String firstnamec = "";

    private int titlec = 0;

    private Date birthdatec;

    public int getTitlec() {
        return titlec;
    }

    public void setTitlec(int titlec) {
        this.titlec = titlec;
    }

    public String getFirstnamec() {
        return firstnamec;
    }

    public void setFirstnamec(String firstnamec) {
        this.firstnamec = firstnamec;
    }



    public Date getBirthdatec() {
        return birthdatec;
    }

    public void setBirthdatec(Date birthdatec) {
        this.birthdatec = birthdatec;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(titlec);
        dest.writeString(firstnamec);
        dest.writeLong(birthdatec.getTime());
    }

    public static final Creator<DataOrderChild> CREATOR = new Creator<DataOrderChild>() {
        @Override
        public DataOrderChild createFromParcel(Parcel in) {
            return new DataOrderChild(in);
        }

        @Override
        public DataOrderChild[] newArray(int size) {
            return new DataOrderChild[size];
        }
    };
}
