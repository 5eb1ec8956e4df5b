/*
 * Holds one seat entry as six public strings: baris, kolom, seat_row, seat_column, subclass and
 * status. These are copied to and from an Android Parcel in that declared order. No field has a
 * default, so any of them can be null, and writeString and readString carry null through
 * unchanged.
 */
package com.ralmeto.keretaapi.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DataSeatDetail implements Parcelable {
    public String baris;
    public String kolom;
    public String seat_row;
    public String seat_column;
    public String subclass;
    public String status;

    /**
     * Must read the six strings in the order writeToParcel writes them. Because all six are
     * strings, a mismatch raises no error and silently puts values in the wrong fields.
     */
    protected DataSeatDetail(Parcel in) {
        baris = in.readString();
        kolom = in.readString();
        seat_row = in.readString();
        seat_column = in.readString();
        subclass = in.readString();
        status = in.readString();
    }

    public DataSeatDetail() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(baris);
        dest.writeString(kolom);
        dest.writeString(seat_row);
        dest.writeString(seat_column);
        dest.writeString(subclass);
        dest.writeString(status);
    }

    public static final Parcelable.Creator<DataSeatDetail> CREATOR = new Parcelable.Creator<DataSeatDetail>() {
        @Override
        public DataSeatDetail createFromParcel(Parcel in) {
            return new DataSeatDetail(in);
        }

        @Override
        public DataSeatDetail[] newArray(int size) {
            return new DataSeatDetail[size];
        }
    };
}
