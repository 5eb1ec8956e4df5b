/*
 * Carries one payment option and its nested PaymentGroup entries as public fields that can move
 * between Android components inside a Parcel. writeToParcel and the Parcel constructor must handle
 * the fields in the same order: five strings, then a presence byte and list for app_images, then
 * the same for payment_group. Each type's CREATOR is what the platform calls to rebuild instances.
 * PaymentGroup objects are written inside the outer list, so they travel with their parent.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class gSonAvailablePayments implements Parcelable {
    public String type;
    public String desc;
    public String message;
    public String text;
    public String link;
    public List<String> app_images;
    public List<PaymentGroup> payment_group;

    /**
     * Reads fields in exactly the order writeToParcel wrote them. The string order link, text,
     * message, type, desc differs from the field declaration order, so both methods must change
     * together.
     */
    protected gSonAvailablePayments(Parcel in) {
        link = in.readString();
        text = in.readString();
        message = in.readString();
        type = in.readString();
        desc = in.readString();
        // A 1 byte means a list follows. A 0 byte, written for a null list, leaves the field null,
        // so null and empty lists stay distinct after a round trip.
        if (in.readByte() == 1) {
            app_images = new ArrayList<String>();
            in.readList(app_images, String.class.getClassLoader());
        } else {
            app_images = null;
        }
        if (in.readByte() == 1) {
            payment_group = new ArrayList<PaymentGroup>();
            in.readList(payment_group, PaymentGroup.class.getClassLoader());
        } else {
            payment_group = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(link);
        dest.writeString(text);
        dest.writeString(message);
        dest.writeString(type);
        dest.writeString(desc);
        if (app_images == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeList(app_images);
        }
        if (payment_group == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeList(payment_group);
        }
    }

    /**
     * The platform uses this to rebuild instances and arrays of this type from a Parcel.
     */
    public static final Parcelable.Creator<gSonAvailablePayments> CREATOR = new Parcelable.Creator<gSonAvailablePayments>() {
        @Override
        public gSonAvailablePayments createFromParcel(Parcel in) {
            return new gSonAvailablePayments(in);
        }

        @Override
        public gSonAvailablePayments[] newArray(int size) {
            return new gSonAvailablePayments[size];
        }
    };

    /**
     * One entry of payment_group. Its parcel layout is six strings in the order type, link, text,
     * message, images, desc, and the constructor below reads them in that order.
     */
    public static class PaymentGroup implements Parcelable {
        public String type;
        public String desc;
        public String message;
        public String text;
        public String link;
        public String images;

        protected PaymentGroup(Parcel in) {
            type = in.readString();
            link = in.readString();
            text = in.readString();
            message = in.readString();
            images = in.readString();
            desc = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(link);
            dest.writeString(text);
            dest.writeString(message);
            dest.writeString(images);
            dest.writeString(desc);
        }

        public static final Parcelable.Creator<PaymentGroup> CREATOR = new Parcelable.Creator<PaymentGroup>() {
            @Override
            public PaymentGroup createFromParcel(Parcel in) {
                return new PaymentGroup(in);
            }

            @Override
            public PaymentGroup[] newArray(int size) {
                return new PaymentGroup[size];
            }
        };
    }
}
