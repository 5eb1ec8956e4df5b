/*
 * Plain, non-parcelable holder for a paid order's details: identifier, status and name strings, a
 * customer price, and route and time strings. It also holds booking code and URI strings, plus
 * nested payment, contact person and passenger list objects.
 */
package com.ralmeto.keretaapi.gson;

import java.util.List;

public class gSonManageOrderPaidDetail {
	
	public String order_detail_id;
	public String order_id;
	public String order_type;
	public String payment_status;
	public String order_name;
	public String order_name_detail;
	public String ticket_status;
	public String tiket_seating;
	public Double customer_price;
	public String airlines_name;
	public String flight_number;
	public String country_name;
	public String train_from;
	public String train_to;
	public String departure_city;
	public String departure_datetime;
	public String arrival_city;
	public String arrival_datetime;
	public String book_code;
	public String print_uri;
	public String send_uri;
	public gsonManageOrderPayment payment;
	public gSonManageOrderContactPerson contact_person;
	public List<gSonPassengerData> passengers;


}
