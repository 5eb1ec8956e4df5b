/*
 * Plain order record with public fields and no methods, set and read directly by callers.
 */
package com.ralmeto.keretaapi.gson;

import java.util.Date;

public class Order {
    public String order_id;
    public String email;
    public Date add_time;
    public boolean isPaid;
    public int type_transaction;
    public String output_json;
}
