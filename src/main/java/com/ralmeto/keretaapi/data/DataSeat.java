/*
 * Holds one seating unit: the strings wagon_name and wagon_number and a list of DataSeatDetail
 * entries. It round-trips through an Android Parcel. A presence byte written before the list keeps
 * null apart from an empty list: 0x00 means null, and 0x01 means a list follows.
 */
package com.ralmeto.keretaapi.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DataSeat implements Parcelable {
    public String wagon_name;
    public String wagon_number;
    public List<DataSeatDetail> wagon_detail;

    protected DataSeat(Parcel in) {
        wagon_name = in.readString();
        wagon_number = in.readString();
        // Any byte other than 0x01 counts as absent and leaves wagon_detail null.
        if (in.readByte() == 0x01) {
            wagon_detail = new ArrayList<DataSeatDetail>();
            in.readList(wagon_detail, DataSeatDetail.class.getClassLoader());
        } else {
            wagon_detail = null;
        }

    }

    public DataSeat() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(wagon_name);
        dest.writeString(wagon_number);

        if (wagon_detail == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // writeList stores each DataSeatDetail with its class name, which is why the reader
            // supplies that class's loader.
            dest.writeList(wagon_detail);
        }

    }

    public static final Parcelable.Creator<DataSeat> CREATOR = new Parcelable.Creator<DataSeat>() {
        @Override
        public DataSeat createFromParcel(Parcel in) {
            return new DataSeat(in);
        }

        @Override
        public DataSeat[] newArray(int size) {
            return new DataSeat[size];
        }
    };
}
