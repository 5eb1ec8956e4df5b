/*
 * Holds a BCA payment reply: checkout, diagnostic, message, steps, order id and grand total.
 */
package com.ralmeto.keretaapi.gson;

public class gSOnPaymentBCAUsed {
    public String checkout;
    public gSonDiagnostic diagnostic;
    public String message;
    public gSonPaymentBCASteps steps;
    public String orderId;
    public String grand_total;
}
