/*
 * Response holder with diagnostic, output type, login status and a nested Result of email and
 * update-status strings.
 */
package com.ralmeto.keretaapi.gson;

public class gSonForgotPasswordUsed {

	public gSonDiagnostic diagnostic;
	public String output_type;
	public Boolean login_status;
	public Result result;

	public  class Result {
		public String Current;
		public String Email;
		public String classEmailError;
		public String EmailError;
		public String updateStatus;

	}
}
