/*
 * Single-field holder whose one String, Metode, is read and set directly as a public field.
 */
package com.ralmeto.keretaapi.gson;

public class gsonManageOrderPayment {
	 public String Metode;
}
