/*
 * Result of completing a seat pick: top-level status, token and diagnostic, plus a nested Result
 * with error fields, wagon, book code and the list of chosen seats.
 */
package com.ralmeto.keretaapi.gson;

import java.util.List;

public class gSonPickSeatComplete {

    public String output_type;
	public String login_status;
	public String token;
	public gSonDiagnostic diagnostic;

	public Result result;
	public class Result {
		public int error_code;
		public String error_type;
		public String error_message;

        public int wagon_no;
		public String wagon_code;
        public String book_code;
		public List<String> seat;

    }
}
