/*
 * Carries the diagnostic block that the response classes in this package embed: status text,
 * timing, memory, language, currency, error messages and a list of instruction strings. It is
 * parcelable: it writes the seven strings and then the string list, and the private Parcel
 * constructor reads them back in that same order.
 */
package com.ralmeto.keretaapi.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class gSonDiagnostic implements Parcelable {

	public String status;

	public String elapsetime;
	public String memoryusage;
	public String confirm;
	public String lang;
	public String currency;
	public String error_msgs;
	public List<String> instruction;

	public gSonDiagnostic() {
		super();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(status);
		out.writeString(elapsetime);
		out.writeString(memoryusage);
		out.writeString(confirm);
		out.writeString(lang);
		out.writeString(currency);
		out.writeString(error_msgs);
		out.writeStringList(instruction);
	}

	public static final Creator<gSonDiagnostic> CREATOR = new Creator<gSonDiagnostic>() {
		public gSonDiagnostic createFromParcel(Parcel in) {
			return new gSonDiagnostic(in);
		}

		public gSonDiagnostic[] newArray(int size) {
			return new gSonDiagnostic[size];
		}
	};

	/**
	 * Reached only through CREATOR. The instruction list is created before readStringList because
	 * that call fills a list it is given.
	 */
	private gSonDiagnostic(Parcel in) {
		status = in.readString();

		elapsetime = in.readString();
		memoryusage = in.readString();
		confirm = in.readString();
		lang = in.readString();
		currency = in.readString();
		error_msgs = in.readString();
		if (instruction == null) {
			instruction = new ArrayList<>();
		}

		in.readStringList(instruction);
	}
}
