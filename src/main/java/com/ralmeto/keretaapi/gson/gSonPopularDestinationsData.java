/*
 * Wraps the list of popular-destination airport entries in one field.
 */
package com.ralmeto.keretaapi.gson;

import java.util.List;

public class gSonPopularDestinationsData {

    public List<gSonPopularDestinationsAirportsDataDetails> airport;
}
