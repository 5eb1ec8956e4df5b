/*
 * Holds a diagnostic and an update status string.
 */
package com.ralmeto.keretaapi.gson;

public class gSonDeleteOrderUsed {
    public gSonDiagnostic diagnostic;
    public String updateStatus;
}
