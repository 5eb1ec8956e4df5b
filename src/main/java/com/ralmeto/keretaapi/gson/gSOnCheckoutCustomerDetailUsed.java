/*
 * Carries a checkout customer-detail reply across Android Parcels, with separate adult, child and
 * infant customer lists plus diagnostic and side data. writeToParcel emits the fields in one fixed
 * order, and the private Parcel constructor, reached only through CREATOR, reads them back in that
 * same order, so both must change together. Nested lists and objects use their own Parcelable
 * code.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class gSOnCheckoutCustomerDetailUsed implements Parcelable{
        public String next;
        public Boolean login_status;
        public String id;
        public String  statusClass;

        public  List<gSonCheckoutCustomerCustArray>  CustAdultArray;
        public  List<gSonCheckoutCustomerCustArray>  CustChildArray;
        public  List<gSonCheckoutCustomerCustArray>  CustInfantArray;

        public gSonDiagnostic diagnostic;

        public gSonCheckoutCustomerSideArr SideArray;

        public gSOnCheckoutCustomerDetailUsed() {
        }

        @Override
        public int describeContents() {
                return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.next);
                // login_status goes into the parcel as one byte: 1 for true, 0 for false or missing.
                dest.writeByte(Boolean.TRUE.equals(this.login_status) ? (byte) 1 : (byte) 0);
                dest.writeString(this.id);
                dest.writeString(this.statusClass);
                // Each list is written as a count then its items, so a null list reads back as an
                // empty list, not null.
                dest.writeTypedList(this.CustAdultArray);
                dest.writeTypedList(this.CustChildArray);
                dest.writeTypedList(this.CustInfantArray);
                dest.writeParcelable(this.diagnostic, flags);
                dest.writeParcelable(this.SideArray, flags);
        }

        private gSOnCheckoutCustomerDetailUsed(Parcel in) {
                this.next = in.readString();
                // Only byte 1 becomes true, so a login_status that was null when written comes
                // back as false.
                this.login_status = in.readByte() == 1;
                this.id = in.readString();
                this.statusClass = in.readString();
                // The fields are still null here, so an empty list is made for readTypedList to
                // fill; the lists must be read in adult, child, infant order to match the write.
                if (CustAdultArray == null) CustAdultArray = new ArrayList<>();
                in.readTypedList(CustAdultArray, gSonCheckoutCustomerCustArray.CREATOR);
                if (CustChildArray == null) CustChildArray = new ArrayList<>();
                in.readTypedList(CustChildArray, gSonCheckoutCustomerCustArray.CREATOR);
                if (CustInfantArray == null) CustInfantArray = new ArrayList<>();
                in.readTypedList(CustInfantArray, gSonCheckoutCustomerCustArray.CREATOR);
                this.diagnostic = in.readParcelable(gSonSearchTrainUsed.class.getClassLoader());
                // SideArray is read last because it was written last.
                this.SideArray = in.readParcelable(gSonCheckoutCustomerSideArr.class.getClassLoader());
        }

        /**
         * Rebuilds instances through the private constructor; newArray only allocates an array of
         * the given size.
         */
        public static final Parcelable.Creator<gSOnCheckoutCustomerDetailUsed> CREATOR = new Parcelable.Creator<gSOnCheckoutCustomerDetailUsed>() {
                @Override
                public gSOnCheckoutCustomerDetailUsed createFromParcel(Parcel source) {
                        return new gSOnCheckoutCustomerDetailUsed(source);
                }

                @Override
                public gSOnCheckoutCustomerDetailUsed[] newArray(int size) {
                        return new gSOnCheckoutCustomerDetailUsed[size];
                }
        };
}
