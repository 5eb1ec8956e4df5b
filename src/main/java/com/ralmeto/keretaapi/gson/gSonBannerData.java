/*
 * Models a banner response: timing, status, message, currency, and a Result holding a list of
 * Datum records with text, image and share fields. All three types implement Parcelable, so the
 * whole tree can travel in one Parcel. gSonBannerData writes its Result with writeValue, Result
 * writes its Datum list with a presence byte and writeList, and each Datum writes twenty-four
 * strings followed by its product list. Each reader mirrors its writer field by field, so a new
 * field must go at the same position in both methods.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class gSonBannerData implements Parcelable {
    public double elapsed_time;
    public String status;
    public String message;
    public Result result;
    public String currency;

    public gSonBannerData() {
    }

    /**
     * Rebuilds the object in the order double, string, string, Result, string. The no-argument
     * constructor above is for callers that fill the fields directly.
     */
    protected gSonBannerData(Parcel in) {
        elapsed_time = in.readDouble();
        status = in.readString();
        message = in.readString();
        // readValue reads the type tag that writeValue stored, so a null result is written and
        // read back as null without a separate presence byte. The Result class loader lets the
        // platform find Result.CREATOR.
        result = (Result) in.readValue(Result.class.getClassLoader());
        currency = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(elapsed_time);
        dest.writeString(status);
        dest.writeString(message);
        dest.writeValue(result);
        dest.writeString(currency);
    }

    /**
     * Wrapper for the Datum list. A null list is sent as a single 0 byte.
     */
    public static class Result implements Parcelable {
        public List<Datum> data;

        /**
         * A leading 1 byte means the list follows; otherwise data stays null. Example: a list of
         * two Datum entries is written as byte 1 followed by the list, and read back into a new
         * ArrayList of two.
         */
        protected Result(Parcel in) {
            if (in.readByte() == 1) {
                data = new ArrayList<Datum>();
                in.readList(data, Datum.class.getClassLoader());
            } else {
                data = null;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (data == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeList(data);
            }
        }

        public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
            @Override
            public Result createFromParcel(Parcel in) {
                return new Result(in);
            }

            @Override
            public Result[] newArray(int size) {
                return new Result[size];
            }
        };
    }

    /**
     * One banner entry: twenty-four strings plus an optional product list, in a fixed parcel order
     * shared by the constructor and writeToParcel.
     */
    public static class Datum implements Parcelable {
        public String url;
        public String uri;
        public String judul;
        public String meta_description;
        public String syarat_ketentuan;
        public String tanpa_syarat;
        public String promo_value;
        public String promo_code;
        public String image;
        public String image_small;
        public String image_long;
        public String image_tutorial;
        public String image_phone;
        public String description;
        public String short_description_mobile;
        public String short_description_home;
        public String short_description_promo;
        public String fb_share;
        public String tw_share;
        public String gp_share;
        public String date_description;
        public String promo_code_share;
        public String syarat_ketentuan_share;
        public String description_mobile;
        public List<String> product;

        protected Datum(Parcel in) {
            url = in.readString();
            uri = in.readString();
            judul = in.readString();
            meta_description = in.readString();
            syarat_ketentuan = in.readString();
            tanpa_syarat = in.readString();
            promo_value = in.readString();
            promo_code = in.readString();
            image = in.readString();
            image_small = in.readString();
            image_long = in.readString();
            image_tutorial = in.readString();
            image_phone = in.readString();
            description = in.readString();
            short_description_mobile = in.readString();
            short_description_home = in.readString();
            short_description_promo = in.readString();
            fb_share = in.readString();
            tw_share = in.readString();
            gp_share = in.readString();
            date_description = in.readString();
            promo_code_share = in.readString();
            syarat_ketentuan_share = in.readString();
            description_mobile = in.readString();
            // The product list comes last, after all the strings. A 0 byte here restores null.
            if (in.readByte() == 1) {
                product = new ArrayList<String>();
                in.readList(product, String.class.getClassLoader());
            } else {
                product = null;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeString(uri);
            dest.writeString(judul);
            dest.writeString(meta_description);
            dest.writeString(syarat_ketentuan);
            dest.writeString(tanpa_syarat);
            dest.writeString(promo_value);
            dest.writeString(promo_code);
            dest.writeString(image);
            dest.writeString(image_small);
            dest.writeString(image_long);
            dest.writeString(image_tutorial);
            dest.writeString(image_phone);
            dest.writeString(description);
            dest.writeString(short_description_mobile);
            dest.writeString(short_description_home);
            dest.writeString(short_description_promo);
            dest.writeString(fb_share);
            dest.writeString(tw_share);
            dest.writeString(gp_share);
            dest.writeString(date_description);
            dest.writeString(promo_code_share);
            dest.writeString(syarat_ketentuan_share);
            dest.writeString(description_mobile);
            // Same presence-byte scheme as Result.data. It must stay after description_mobile to
            // match the reader.
            if (product == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeList(product);
            }
        }

        public static final Parcelable.Creator<Datum> CREATOR = new Parcelable.Creator<Datum>() {
            @Override
            public Datum createFromParcel(Parcel in) {
                return new Datum(in);
            }

            @Override
            public Datum[] newArray(int size) {
                return new Datum[size];
            }
        };
    }

    /**
     * Rebuilds the top-level object, which in turn reads its Result through Result.CREATOR.
     */
    public static final Creator<gSonBannerData> CREATOR = new Creator<gSonBannerData>() {
        @Override
        public gSonBannerData createFromParcel(Parcel in) {
            return new gSonBannerData(in);
        }

        @Override
        public gSonBannerData[] newArray(int size) {
            return new gSonBannerData[size];
        }
    };
}
