/*
 * Wraps a list of checkout customer-detail objects so the whole list can pass through a Parcel as
 * one value. Each element is written and rebuilt by that element class's own Parcelable code and
 * its CREATOR.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class gSOnCheckoutCustomerDetailUsedList implements Parcelable{

        public List<gSOnCheckoutCustomerDetailUsed> allgSOnOrderDetailUsed;

        @Override
        public int describeContents() {
                return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
                // The typed list is the only content, so a null list is read back as empty.
                dest.writeTypedList(this.allgSOnOrderDetailUsed);
        }

        public gSOnCheckoutCustomerDetailUsedList() {
        }

        private gSOnCheckoutCustomerDetailUsedList(Parcel in) {
                // The field is null on entry, so a fresh list is created for readTypedList to
                // fill.
                if (allgSOnOrderDetailUsed ==null ) allgSOnOrderDetailUsed = new ArrayList<>();
                in.readTypedList(allgSOnOrderDetailUsed, gSOnCheckoutCustomerDetailUsed.CREATOR);
        }

        public static final Parcelable.Creator<gSOnCheckoutCustomerDetailUsedList> CREATOR = new Parcelable.Creator<gSOnCheckoutCustomerDetailUsedList>() {
                @Override
                public gSOnCheckoutCustomerDetailUsedList createFromParcel(Parcel source) {
                        return new gSOnCheckoutCustomerDetailUsedList(source);
                }

                @Override
                public gSOnCheckoutCustomerDetailUsedList[] newArray(int size) {
                        return new gSOnCheckoutCustomerDetailUsedList[size];
                }
        };
}
