/*
 * Payment confirmation response: boxed point counter (may be null), history total, two flags and
 * diagnostic.
 */
package com.ralmeto.keretaapi.gson;

public class gSonResultConfirmPaymentUsed {

	public Long tiketPointCounter;
	public String totalHistory;
	public boolean isvalidapi;
	public boolean apikey;
	public gSonDiagnostic diagnostic;
}
