/*
 * Response shape for a promo code call: status fields, diagnostic, token and id.
 */
package com.ralmeto.keretaapi.gson;

public class gSonPromoCode {
public String output_type;
public String login_status;
public gSonDiagnostic diagnostic;
public String token;
public String id;
}
