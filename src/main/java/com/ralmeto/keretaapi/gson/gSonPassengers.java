/*
 * Groups adult, child and infant passenger lists and parcels them as three typed lists in that
 * order. The private constructor, reached through CREATOR, creates all three lists first and then
 * reads them in the written order.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class gSonPassengers implements Parcelable {
    public List<gSonPassengerData> adult;
    public List<gSonPassengerData> child;
    public List<gSonPassengerData> infant;


    public gSonPassengers(){
        super();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(adult);
        out.writeTypedList(child);
        out.writeTypedList(infant);
    }

    public static final Creator<gSonPassengers> CREATOR = new Creator<gSonPassengers>() {
        public gSonPassengers createFromParcel(Parcel in) {
            return new gSonPassengers(in);
        }

        public gSonPassengers[] newArray(int size) {
            return new gSonPassengers[size];
        }
    };

    /**
     * All lists are allocated up front because readTypedList fills a supplied list. The three
     * reads must keep the adult, child, infant order of writeToParcel.
     */
    private gSonPassengers(Parcel in) {
        if (adult == null) {
            adult = new ArrayList<>();
        }
        if (child == null) {
            child = new ArrayList<>();
        }
        if (infant == null) {
            infant = new ArrayList<>();
        }

        in.readTypedList(adult, gSonPassengerData.CREATOR);
        in.readTypedList(child, gSonPassengerData.CREATOR);
        in.readTypedList(infant, gSonPassengerData.CREATOR);
    }

}
