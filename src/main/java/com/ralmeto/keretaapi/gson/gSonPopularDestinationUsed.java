/*
 * Top-level response pairing a diagnostic with popular destinations data.
 */
package com.ralmeto.keretaapi.gson;

public class gSonPopularDestinationUsed {

    public gSonDiagnostic diagnostic;
    public gSonPopularDestinationsData popular_destinations;
}
