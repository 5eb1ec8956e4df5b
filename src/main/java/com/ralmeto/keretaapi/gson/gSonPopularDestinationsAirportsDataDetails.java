/*
 * One popular-destination entry: business, location, arrival city and province names.
 */
package com.ralmeto.keretaapi.gson;

public class gSonPopularDestinationsAirportsDataDetails {

	public String business_name;
	public String location_name;
	public String arrival_city;
	public String province_name;

}
