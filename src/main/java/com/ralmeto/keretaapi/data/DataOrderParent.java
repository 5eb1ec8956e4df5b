/*
 * Holds one DataOrderParent passenger: an int title code, a first name, the string ida, a birth
 * date and the string hp. It round-trips through an Android Parcel. writeToParcel and the private
 * constructor handle these in one fixed order, with the date sent as epoch milliseconds. hp has no
 * default and stays null until setHp is called.
 */
package com.ralmeto.keretaapi.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class DataOrderParent implements Parcelable {
    public DataOrderParent() {
    }

    private String firstnamea = "";
    private String ida = "";

    private int titlea = 0;

    private Date birthdatea;

    private String hp;


    /**
     * Reads in writeToParcel's order, with hp last after the date's long. A new field must be
     * added at the same position on both sides, or every value after it shifts.
     */
    private DataOrderParent(Parcel in){
        titlea = in.readInt();
        firstnamea = in.readString();
        ida = in.readString();
        birthdatea = new Date(in.readLong());
        hp = in.readString();
    }

    public Date getBirthdatea() {
        return birthdatea;
    }

    public void setBirthdatea(Date birthdatea) {
        this.birthdatea = birthdatea;
    }

    public int getTitlea() {
        return titlea;
    }

    public void setTitlea(int titlea) {
        this.titlea = titlea;
    }

    public String getFirstnamea() {
        return firstnamea;
    }

    public void setFirstnamea(String firstnamea) {
        this.firstnamea = firstnamea;
    }

    public String getIda() {
        return ida;
    }

    public void setIda(String ida) {
        this.ida = ida;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(titlea);
        dest.writeString(firstnamea);
        dest.writeString(ida);
        dest.writeLong(birthdatea.getTime());
        dest.writeString(hp);
    }

    public static final Creator<DataOrderParent> CREATOR = new Creator<DataOrderParent>() {
        @Override
        public DataOrderParent createFromParcel(Parcel in) {
            return new DataOrderParent(in);
        }

        @Override
        public DataOrderParent[] newArray(int size) {
            return new DataOrderParent[size];
        }
    };

    public String getHp() {
        return hp;
    }

    public void setHp(String hp) {
        this.hp = hp;
    }
}
