/*
 * Response holder with the diagnostic block plus the lioncaptcha and lionsessionid strings.
 */
package com.ralmeto.keretaapi.gson;

public class gSonGetLionCaptcha {
	public gSonDiagnostic diagnostic;
	public String lioncaptcha;
	public String lionsessionid;
	

}
