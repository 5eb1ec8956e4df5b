/*
 * Wraps the list of nearest-airport entries.
 */
package com.ralmeto.keretaapi.gson;

import java.util.List;

public class gSonNearestAirportData {

	public List<gSonNearestAirportsDataDetails> airport;

	
}
