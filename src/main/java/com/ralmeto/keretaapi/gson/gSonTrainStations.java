/*
 * Holds the list of station entries in a single public field.
 */
package com.ralmeto.keretaapi.gson;

import java.util.List;

public class gSonTrainStations {
	public List<gSonStation> station;

}
