/*
 * Price-check reply holder: a diagnostic and one priced result.
 */
package com.ralmeto.keretaapi.gson;

public class gSOnPaymentCheckPrice {
    public gSonDiagnostic diagnostic;
    public gSOnPaymentCheckPriceResult result;
}
