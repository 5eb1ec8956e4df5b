/*
 * Models a configuration response as plain fields: status data, the queried config name, and a
 * Result whose apps_detail list holds per-app version and flag values. The nested types are inner
 * classes. Flags are boxed Integer, so an absent flag reads as null rather than 0.
 */
package com.ralmeto.keretaapi.gson;

import java.util.List;

public class gSonConfig {
    public double elapsed_time;
    public String status;
    public String message;
    public Result result;
    public QueryString query_String;
    public String currency;

    public class QueryString {
        public String config_name;
    }

    public class Result {
        public String config_value;
        public List<AppsDetail> apps_detail;
        public String config_name;
    }

    public class AppsDetail {
        public String type;
        public Integer force_update;
        public Integer hotel_active;
        public Integer train_booking_alert_active;
        public String version_name;
        public String update_url;
        public String version_code;
    }
}
