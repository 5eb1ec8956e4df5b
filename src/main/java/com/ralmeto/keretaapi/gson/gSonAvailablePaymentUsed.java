/*
 * Holds a diagnostic, an output type and a list of available payments.
 */
package com.ralmeto.keretaapi.gson;

import java.util.List;

public class gSonAvailablePaymentUsed {
    public gSonDiagnostic diagnostic;
    public String output_type;
    public List<gSonAvailablePayments> available_payment ;

}
