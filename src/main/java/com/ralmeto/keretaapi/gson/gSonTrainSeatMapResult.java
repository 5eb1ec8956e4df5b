/*
 * Seat map result for one schedule: times, origin and destination, class details, train, prices,
 * availability, active flag and seat maps. Every field is a String, ids and prices included, so
 * any numeric use needs parsing by the caller.
 */
package com.ralmeto.keretaapi.gson;

public class gSonTrainSeatMapResult {
    public String schedule_id;

    public String schedule_arrival_time;

    public String schedule_departure_time;

    public String schedule_des;

    public String schedule_org;

    public String schedule_date;

    public String detail_availability;

    public String detail_class;

    public String detail_subclass;

    public String schedule_train_id;

    public String class_id;

    public String train_name;

    public String timestamp;

    public String detail_price_adult;

    public String detail_price_children;

    public String detail_price_infant;

    public String active;

    public String seat_map_all;

    public String seat_map_subclass;
}
