/*
 * Response holder with a photo string, the diagnostic block and the paid order details.
 */
package com.ralmeto.keretaapi.gson;

public class gSonManageOrderPaid {
	public String photo;
	public gSonDiagnostic diagnostic;
	public gSonManageOrderPaidDetail details;

}
