/*
 * Seat map response wrapper: the result, diagnostic, status fields and token.
 */
package com.ralmeto.keretaapi.gson;

public class gSonTrainSeatMapUsed {
	public gSonTrainSeatMapResult result;
	public gSonDiagnostic  diagnostic;
	public String output_type;
	public String  login_status;
	public String token;
}
