/*
 * Groups the adult, child and infant passenger-detail lists so they can travel inside an Android
 * Parcel. writeToParcel writes the three lists in that order, and the Parcel constructor, reached
 * through CREATOR, reads them back in the same order. Each list is allocated before it is read
 * because readTypedList fills a list it is given.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class gSonDetailPassenger implements Parcelable {
    public List<gSonDetailPassengerDetail> adult;
    public List<gSonDetailPassengerDetail> child;
    public List<gSonDetailPassengerDetail> infant;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(adult);
        out.writeTypedList(child);
        out.writeTypedList(infant);
    }

    public static final Creator<gSonDetailPassenger> CREATOR = new Creator<gSonDetailPassenger>() {
        public gSonDetailPassenger createFromParcel(Parcel in) {
            return new gSonDetailPassenger(in);
        }

        public gSonDetailPassenger[] newArray(int size) {
            return new gSonDetailPassenger[size];
        }
    };

    /**
     * Private, so instances built from a Parcel come only through CREATOR. Changing the read order
     * here without changing writeToParcel would swap adults, children and infants.
     */
    private gSonDetailPassenger(Parcel in) {
        if (adult == null) {
            adult = new ArrayList<>();
        }

        in.readTypedList(adult, gSonDetailPassengerDetail.CREATOR);

        if (child == null) {
            child = new ArrayList<>();
        }

        in.readTypedList(child, gSonDetailPassengerDetail.CREATOR);

        if (infant == null) {
            infant = new ArrayList<>();
        }

        in.readTypedList(infant, gSonDetailPassengerDetail.CREATOR);
    }

}
