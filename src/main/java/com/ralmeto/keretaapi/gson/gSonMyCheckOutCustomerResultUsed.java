/*
 * Response holder with diagnostic and status; error holds 1 unless a parsed value replaces it.
 */
package com.ralmeto.keretaapi.gson;

public class gSonMyCheckOutCustomerResultUsed {
    public gSonDiagnostic diagnostic;
    public String status;
    public int error = 1;
}
