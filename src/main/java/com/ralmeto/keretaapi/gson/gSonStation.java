/*
 * One station entry with its code, city name and station name.
 */
package com.ralmeto.keretaapi.gson;

public class gSonStation {
public String station_code;
public String city_name;
public String station_name;

}
