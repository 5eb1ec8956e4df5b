/*
 * Holds a diagnostic, a nullable boxed login flag and the next checkout URI.
 */
package com.ralmeto.keretaapi.gson;

public class gSonCheckOutPageRequestUsed {
    public gSonDiagnostic diagnostic;
    public Boolean login_status;
    public String next_checkout_uri;
}
