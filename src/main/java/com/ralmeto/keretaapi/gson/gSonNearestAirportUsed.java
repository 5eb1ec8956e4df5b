/*
 * Response holder pairing the diagnostic block with the nearest-airport data.
 */
package com.ralmeto.keretaapi.gson;

public class gSonNearestAirportUsed {

    public gSonDiagnostic diagnostic;
    public gSonNearestAirportData nearest_airports;
}
