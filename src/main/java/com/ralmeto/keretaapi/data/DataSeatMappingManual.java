/*
 * Wraps a list of DataSeat wagons for passing through an Android Parcel. A leading byte of 0x01
 * means the list follows and 0x00 means it was null, so null stays distinct from an empty list.
 * Each DataSeat parcels its own DataSeatDetail list the same way.
 */
package com.ralmeto.keretaapi.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DataSeatMappingManual implements Parcelable {
    public List<DataSeat> wagon;

    protected DataSeatMappingManual(Parcel in) {
        // Any byte other than 0x01 leaves wagon null.
        if (in.readByte() == 0x01) {
            wagon = new ArrayList<DataSeat>();
            in.readList(wagon, DataSeat.class.getClassLoader());
        } else {
            wagon = null;
        }

    }

    public DataSeatMappingManual() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        if (wagon == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(wagon);
        }

    }

    public static final Parcelable.Creator<DataSeatMappingManual> CREATOR = new Parcelable.Creator<DataSeatMappingManual>() {
        @Override
        public DataSeatMappingManual createFromParcel(Parcel in) {
            return new DataSeatMappingManual(in);
        }

        @Override
        public DataSeatMappingManual[] newArray(int size) {
            return new DataSeatMappingManual[size];
        }
    };
}
