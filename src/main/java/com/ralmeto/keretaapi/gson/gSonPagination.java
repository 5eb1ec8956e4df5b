/*
 * Holds paging counters: current page, last page, total found and offset.
 */
package com.ralmeto.keretaapi.gson;

public class gSonPagination {

	public int current_page;
	public int lastPage;
	public int total_found;
	public int offset;
	
}
