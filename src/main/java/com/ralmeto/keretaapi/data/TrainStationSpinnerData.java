/*
 * Holds one station choice: code, name, city, an int country_pos and a favourite flag. It is used
 * for display text and for passing through an Android Parcel. toString gives the plain label,
 * while toStringHTML and toStringHTMLWithLocation build HTML strings in which the code is bold and
 * colored. The Context given to the second constructor is kept only in memory and never parceled.
 */
package com.ralmeto.keretaapi.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralmeto.keretaapi.util.AppUtils;

public class TrainStationSpinnerData implements Parcelable {

    public String station_code = "";
    public String station_name = "";
    public String city_name = "";
    public int country_pos;
    private boolean fav = false;
    private Context ctx;


    /**
     * Leaves fav false and ctx null.
     */
    public TrainStationSpinnerData(String station_code, String station_name, String city_name, int country_pos) {
        this.station_code = station_code;
        this.station_name = station_name;
        this.city_name = city_name;
        this.country_pos = country_pos;
    }


    /**
     * fav is a boxed Boolean that is unboxed on assignment, so passing null throws
     * NullPointerException. With this constructor country_pos stays 0.
     */
    public TrainStationSpinnerData(Boolean fav, String station_code, String station_name, String city_name, Context ctx) {
        this.station_code = station_code;
        this.station_name = station_name;
        this.city_name = city_name;
        this.fav = fav;
        this.ctx = ctx;
    }


    protected TrainStationSpinnerData(Parcel in) {
        station_code = in.readString();
        station_name = in.readString();
        city_name = in.readString();
        country_pos = in.readInt();
        // Any nonzero byte reads as true, which matches the 0x01 or 0x00 that writeToParcel
        // writes.
        fav = in.readByte() != 0x00;
        // A Context cannot go through a Parcel, so ctx is not written and stays null here.
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(station_code);
        dest.writeString(station_name);
        dest.writeString(city_name);
        dest.writeInt(country_pos);
        dest.writeByte((byte) (fav ? 0x01 : 0x00));
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<TrainStationSpinnerData> CREATOR = new Parcelable.Creator<TrainStationSpinnerData>() {
        @Override
        public TrainStationSpinnerData createFromParcel(Parcel in) {
            return new TrainStationSpinnerData(in);
        }

        @Override
        public TrainStationSpinnerData[] newArray(int size) {
            return new TrainStationSpinnerData[size];
        }
    };

    public boolean isFav() {
        return fav;
    }

    @Override
    public String toString() {
        // The label is the title-cased name followed by the code in parentheses. For example, code
        // ABC gives a label ending in " (ABC)".
        return AppUtils.toTitleCase(station_name) + " (" + station_code + ")";
    }

    public String toStringHTML() {
        // Same shape as toString, but the code sits inside bold and font-color tags, so the result
        // is meant to be rendered as HTML rather than shown as plain text.
        return AppUtils.toTitleCase(station_name) + " (" + "<b><font color=\"#f58022\">" + station_code + "</font></b>" + ")";
    }

    public String toStringHTMLWithLocation() {
        // Uses city_name as the main label. " - " and the capitalized station_name are appended
        // only when station_name is neither a single space nor empty, so an empty station_name
        // gives just the city and code. station_name must be non-null, because equals is called on
        // it before TextUtils.isEmpty.
        return ((!station_name.equals(" ") && !TextUtils.isEmpty(station_name)) ? (AppUtils.toTitleCase(city_name) + " (" + "<b><font color=\"#f58022\">" + station_code + "</font></b>" + ")" + " - " + AppUtils.capitalize(station_name)) :
                (AppUtils.toTitleCase(city_name) + " (" + "<b><font color=\"#f58022\">" + station_code + "</font></b>" + ")"));
    }

}
