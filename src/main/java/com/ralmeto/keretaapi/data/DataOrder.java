/*
 * Holds one booking request: a trip id and a return id, the counts dewasa, anak and bayi, one list
 * each of DataOrderParent, DataOrderChild and DataOrderInfant passengers, a salutation code and
 * contact details. It flattens all of this into an Android Parcel. writeToParcel and the private
 * Parcel constructor must handle the fields in exactly the same order, and that order differs from
 * the declaration order. CREATOR sends all unparceling through that constructor. Setters store
 * whatever they are given, and nothing ties the three counts to the sizes of the three lists.
 */
package com.ralmeto.keretaapi.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DataOrder implements Parcelable {

    /**
     * String fields start as empty strings, so their getters return "" rather than null until a
     * setter replaces them.
     */
    private String flight_id = "";
    private String conFirstName = "";
    private String conLastName = "";
    private String conPhone = "";
    private String conOtherPhone = "";
    private String conEmailAddress = "";
    private String ret_flight_id = "";

    /**
     * A fresh order has one dewasa and zero anak and bayi, whatever the passenger lists later
     * hold.
     */
    private int dewasa = 1;
    private int anak = 0;
    private int bayi = 0;

    /**
     * Kept as a plain int code, and this class gives no meaning to its values.
     */
    private int conSalutation = 0;


    /**
     * These lists stay null after the public constructor until a setter runs. Getters and setters
     * pass the same list object in and out, so a caller's later changes to it show up here.
     */
    private List<DataOrderParent> dataParent;
    private List<DataOrderChild> dataChild;
    private List<DataOrderInfant> datainfant;

    public DataOrder() {

    }

    /**
     * Reads in the same sequence writeToParcel writes: trip id, the three counts, the three lists,
     * salutation, the five contact strings, then the return id. Reordering either side shifts
     * every later value, for example an int read where a String was written.
     */
    private DataOrder(Parcel in) {
        flight_id = in.readString();
        dewasa = in.readInt();
        anak = in.readInt();
        bayi = in.readInt();
        // the lists are written with writeList, so they are read back the same way
        dataParent = new ArrayList<>();
        in.readList(dataParent, DataOrderParent.class.getClassLoader());
        dataChild = new ArrayList<>();
        in.readList(dataChild, DataOrderChild.class.getClassLoader());
        datainfant = new ArrayList<>();
        in.readList(datainfant, DataOrderInfant.class.getClassLoader());
        conSalutation = in.readInt();
        conFirstName = in.readString();
        conLastName = in.readString();
        conPhone = in.readString();
        conOtherPhone = in.readString();
        conEmailAddress = in.readString();
        ret_flight_id = in.readString();
    }

    public String getFlight_id() {
        return flight_id;
    }

    public void setFlight_id(String flight_id) {
        this.flight_id = flight_id;
    }

    public String getConFirstName() {
        return conFirstName;
    }

    public void setConFirstName(String conFirstName) {
        this.conFirstName = conFirstName;
    }

    public String getConLastName() {
        return conLastName;
    }

    public void setConLastName(String conLastName) {
        this.conLastName = conLastName;
    }

    public String getConPhone() {
        return conPhone;
    }

    public void setConPhone(String conPhone) {
        this.conPhone = conPhone;
    }

    public String getConOtherPhone() {
        return conOtherPhone;
    }

    public void setConOtherPhone(String conOtherPhone) {
        this.conOtherPhone = conOtherPhone;
    }

    public String getConEmailAddress() {
        return conEmailAddress;
    }

    public void setConEmailAddress(String conEmailAddress) {
        this.conEmailAddress = conEmailAddress;
    }

    public List<DataOrderParent> getDataParent() {
        return dataParent;
    }

    public void setDataParent(List<DataOrderParent> dataParent) {
        this.dataParent = dataParent;
    }

    public List<DataOrderChild> getDataChild() {
        return dataChild;
    }

    public void setDataChild(List<DataOrderChild> dataChild) {
        this.dataChild = dataChild;
    }

    public List<DataOrderInfant> getDatainfant() {
        return datainfant;
    }

    public void setDatainfant(List<DataOrderInfant> datainfant) {
        this.datainfant = datainfant;
    }

    public int getDewasa() {
        return dewasa;
    }

    public void setDewasa(int dewasa) {
        this.dewasa = dewasa;
    }

    public int getAnak() {
        return anak;
    }

    public void setAnak(int anak) {
        this.anak = anak;
    }

    public int getBayi() {
        return bayi;
    }

    public void setBayi(int bayi) {
        this.bayi = bayi;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(flight_id);
        dest.writeInt(dewasa);
        dest.writeInt(anak);
        dest.writeInt(bayi);
        dest.writeList(dataParent);
        dest.writeList(dataChild);
        dest.writeList(datainfant);
        dest.writeInt(conSalutation);
        dest.writeString(conFirstName);
        dest.writeString(conLastName);
        dest.writeString(conPhone);
        dest.writeString(conOtherPhone);
        dest.writeString(conEmailAddress);
        dest.writeString(ret_flight_id);
    }

    /**
     * Unparceling goes through the private constructor, and newArray only allocates an array of
     * nulls.
     */
    public static final Creator<DataOrder> CREATOR = new Creator<DataOrder>() {
        @Override
        public DataOrder createFromParcel(Parcel in) {
            return new DataOrder(in);
        }

        @Override
        public DataOrder[] newArray(int size) {
            return new DataOrder[size];
        }
    };

    public int getConSalutation() {
        return conSalutation;
    }

    public void setConSalutation(int conSalutation) {
        this.conSalutation = conSalutation;
    }

    public String getRet_flight_id() {
        return ret_flight_id;
    }

    public void setRet_flight_id(String ret_flight_id) {
        this.ret_flight_id = ret_flight_id;
    }

}
