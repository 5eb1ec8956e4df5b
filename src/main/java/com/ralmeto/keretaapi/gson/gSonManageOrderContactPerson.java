/*
 * Plain holder of a contact's first and last name and two phone strings.
 */
package com.ralmeto.keretaapi.gson;

public class gSonManageOrderContactPerson  {
	
	public String contact_first_name;
	public String contact_last_name;
	public String contact_phone;
	public String contact_other_phone;
	

}
