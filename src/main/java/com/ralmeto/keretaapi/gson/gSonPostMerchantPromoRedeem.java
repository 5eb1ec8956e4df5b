/*
 * Response to a promo redeem: elapsed time, currency, status and message at the top level, with a
 * nested Result describing the redeemed item. is_used and isAvailable are ints rather than
 * booleans, so they hold whatever number the response carries.
 */
package com.ralmeto.keretaapi.gson;

public class gSonPostMerchantPromoRedeem {
	public double elapsed_time;
	public String currency;
	public String status;
	public String message;
	public Result result;

	public class Result {
		public int promo_detail_id;
		public int promo_master_id;
		public String type;
		public String merchant_code;
		public String product_name;
		public String product_image;
		public String device_id;
		public String redeem_date;
		public int is_used;
		public String message;
		public int isAvailable;
		public String created_at;
		public String updated_at;
	}
}
