/*
 * Holds one airport entry: business name, airport code and distance, all as strings.
 */
package com.ralmeto.keretaapi.gson;

public class gSonNearestAirportsDataDetails {

    public String business_name;
    public String airport_code;
    public String distance;

}
