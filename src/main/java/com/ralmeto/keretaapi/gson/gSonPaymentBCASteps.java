/*
 * Holds a list of step strings.
 */
package com.ralmeto.keretaapi.gson;

import java.util.List;

public class gSonPaymentBCASteps  {
	
	public List<String> step;
}
