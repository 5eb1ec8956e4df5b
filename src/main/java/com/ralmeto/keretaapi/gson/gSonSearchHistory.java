/*
 * One saved search, holding departure and arrival station names and codes.
 */
package com.ralmeto.keretaapi.gson;

public class gSonSearchHistory {

	public String dept_station_name;
	public String arr_station_name;
	public String dept_station_code;
	public String arr_station_code;

}
