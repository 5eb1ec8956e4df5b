/*
 * Holds the data for one train and the trip it is booked for. This covers ids, name and number,
 * prices, times, an image, origin and destination with their provinces, kelas, the three passenger
 * counts, an outbound and an optional return date, and a round-trip flag. writeToParcel and the
 * private constructor walk the fields in one fixed order that must stay identical on both sides.
 * Several accessors have flight-style names but use the train fields: getFlight_id uses train_id,
 * getAirlines_name uses train_name and getFlight_number uses train_number.
 */
package com.ralmeto.keretaapi.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class DataTrain implements Parcelable {

    private String train_id = "";
    private String train_name = "";
    private String train_number = "";
    private String is_active = "";
    private String price_string = "";
    private String simple_departure_time = "";
    private String simple_arrival_time = "";
    private String image = "";

    private String dari = "";
    private String ke = "";

    private String kelas = "";

    /**
     * New instances default to one dewasa and no anak or bayi, the same defaults DataOrder uses.
     */
    private int dewasa = 1;
    private int anak = 0;
    private int bayi = 0;

    /**
     * Boxed Long, so it may be null. writeValue and readValue carry a null through, which
     * writeLong could not.
     */
    private Long price_value = 0L;

    /**
     * The round-trip flag is stored separately from datePulang, and setting one does not change
     * the other.
     */
    private boolean pulangPergi = false;
    private String dariProvince = "";
    private String keProvince = "";


    /**
     * datePergi starts null and must be set before writing, while datePulang may stay null.
     */
    private Date datePergi;
    private Date datePulang;

    public DataTrain() {
    }

    /**
     * Reads fields in writeToParcel's order. price_value comes back through readValue as an Object
     * and is cast to Long, so a written null returns null.
     */
    private DataTrain(Parcel in) {
        train_id = in.readString();
        train_name = in.readString();
        train_number = in.readString();
        is_active = in.readString();
        price_string = in.readString();
        price_value = (Long) in.readValue(Long.class.getClassLoader());
        simple_departure_time = in.readString();
        simple_arrival_time = in.readString();
        image = in.readString();

        dari = in.readString();
        ke = in.readString();

        kelas = in.readString();

        dewasa = in.readInt();
        anak = in.readInt();
        bayi = in.readInt();

        dariProvince = in.readString();
        keProvince = in.readString();

        // Read unconditionally, because its long is always written.
        datePergi = new Date(in.readLong());
        // the return date is only present when the flag byte is set
        datePulang = in.readByte() == 1 ? new Date(in.readLong()) : null;

        // Written as an int, 1 for true and 0 for false; any other value reads as false.
        pulangPergi = in.readInt() == 1;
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

    public String getDariProvince() {
        return dariProvince;
    }

    public void setDariProvince(String dariProvince) {
        this.dariProvince = dariProvince;
    }

    public String getKeProvince() {
        return keProvince;
    }

    public void setKeProvince(String keProvince) {
        this.keProvince = keProvince;
    }

    public String getDari() {
        return dari;
    }

    public void setDari(String dari) {
        this.dari = dari;
    }

    public String getKe() {
        return ke;
    }

    public void setKe(String ke) {
        this.ke = ke;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(train_id);
        dest.writeString(train_name);
        dest.writeString(train_number);
        dest.writeString(is_active);
        dest.writeString(price_string);
        dest.writeValue(price_value);
        dest.writeString(simple_departure_time);
        dest.writeString(simple_arrival_time);
        dest.writeString(image);

        dest.writeString(dari);
        dest.writeString(ke);

        dest.writeString(kelas);

        dest.writeInt(dewasa);
        dest.writeInt(anak);
        dest.writeInt(bayi);

        dest.writeString(dariProvince);
        dest.writeString(keProvince);

        // datePergi must be set before writing, since getTime is called on it without a check.
        dest.writeLong(datePergi.getTime());

        // Writes 1 when a return date exists, and then its long follows. For a one-way trip only
        // the byte 0 is written, so the reader must check this byte before reading a long.
        dest.writeByte((byte) (datePulang != null ? 1 : 0));
        if (datePulang != null)
            dest.writeLong(datePulang.getTime());


        // Comes after the optional date, so the reader reaches it only after consuming the date's
        // long when the flag byte was 1.
        dest.writeInt(pulangPergi ? 1 : 0);
    }

    public static final Parcelable.Creator<DataTrain> CREATOR = new Parcelable.Creator<DataTrain>() {
        @Override
        public DataTrain createFromParcel(Parcel in) {
            return new DataTrain(in);
        }

        @Override
        public DataTrain[] newArray(int size) {
            return new DataTrain[size];
        }
    };

    public String getFlight_id() {
        return train_id;
    }

    public void setFlight_id(String train_id) {
        this.train_id = train_id;
    }

    public String getAirlines_name() {
        return train_name;
    }

    public void setAirlines_name(String train_name) {
        this.train_name = train_name;
    }

    public String getFlight_number() {
        return train_number;
    }

    public void setFlight_number(String train_number) {
        this.train_number = train_number;
    }

    public String getIs_active() {
        return is_active;
    }

    public void setIs_active(String is_active) {
        this.is_active = is_active;
    }

    public String getPrice_string() {
        return price_string;
    }

    public void setPrice_string(String price_string) {
        this.price_string = price_string;
    }

    public String getSimple_departure_time() {
        return simple_departure_time;
    }

    public void setSimple_departure_time(String simple_departure_time) {
        this.simple_departure_time = simple_departure_time;
    }

    public String getSimple_arrival_time() {
        return simple_arrival_time;
    }

    public void setSimple_arrival_time(String simple_arrival_time) {
        this.simple_arrival_time = simple_arrival_time;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Long getPrice_value() {
        return price_value;
    }

    /**
     * Accepts null, which writeToParcel carries through with writeValue.
     */
    public void setPrice_value(Long price_value) {
        this.price_value = price_value;
    }

    public boolean getPulangPergi() {
        return pulangPergi;
    }

    public void setPulangPergi(boolean pulangPergi) {
        this.pulangPergi = pulangPergi;
    }

    public Date getDatePergi() {
        return datePergi;
    }

    public void setDatePergi(Date datePergi) {
        this.datePergi = datePergi;
    }

    public Date getDatePulang() {
        return datePulang;
    }

    /**
     * With null, the trip is parceled with no return date; pulangPergi is left as it was.
     */
    public void setDatePulang(Date datePulang) {
        this.datePulang = datePulang;
    }

    public String getKelas() {
        return kelas;
    }

    public void setKelas(String kelas) {
        this.kelas = kelas;
    }

    public int getBayi() {
        return bayi;
    }

    public void setBayi(int bayi) {
        this.bayi = bayi;
    }
}
