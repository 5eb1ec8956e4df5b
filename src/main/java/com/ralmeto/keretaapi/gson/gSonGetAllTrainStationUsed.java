/*
 * Response holder pairing the shared diagnostic block with a train station collection.
 */
package com.ralmeto.keretaapi.gson;

public class gSonGetAllTrainStationUsed {
    public gSonDiagnostic diagnostic;
    public gSonTrainStations stations;
}
