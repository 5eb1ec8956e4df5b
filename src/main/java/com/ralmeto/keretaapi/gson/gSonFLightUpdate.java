/*
 * Response holder pairing an integer update value with the shared diagnostic block.
 */
package com.ralmeto.keretaapi.gson;

public class gSonFLightUpdate  {
	
	public int update;
	public gSonDiagnostic diagnostic;
}
