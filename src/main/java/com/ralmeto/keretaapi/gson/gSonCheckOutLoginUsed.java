/*
 * Holds a diagnostic, a boxed login flag that may be null, and a guest id.
 */
package com.ralmeto.keretaapi.gson;

public class gSonCheckOutLoginUsed {
    public gSonDiagnostic diagnostic;
    public Boolean login_status;
    public String guest_id;
}
