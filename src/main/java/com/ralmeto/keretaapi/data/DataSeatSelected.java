/*
 * Plain holder of four public strings for a chosen seat, with no behavior and no parceling.
 */
package com.ralmeto.keretaapi.data;

public class DataSeatSelected {
    public String kode_wagon;
    public String nomor_wagon;
    public String Gerbong;
    public String Seat;
}
