package com.ralmeto.keretaapi.util;

/**
 * App-wide settings. The booking server's base URL (no trailing slash) is read once from the
 * system property "keretaapi.server"; by default it points at this machine.
 */
public class AppConfig {

    public static final String baseUrl = System.getProperty("keretaapi.server", "http://localhost:8080");
    public static final String apiUrl = baseUrl;
    public static final String bannerBaseUrl = baseUrl;

    /** Push-token registration (gcm.RegistrationIntentService). */
    public static final String REGISTER_URL = baseUrl + "/register.php";
    public static final String SUBSCRIBE_URL = baseUrl + "/subscribe";
    public static final String SUBSCRIBE_LIST_ID = "YOUR_LIST_ID";
    public static final String secretKey = "YOUR_SECRET_KEY";

    /** Price prefix; replaced by the currency of each server reply. */
    public static String currency = "IDR";
    public static final boolean isProduction = false;

    /** Class codes in the order of the class spinner and R.array.tiket_kelas. */
    public static final String[] ticketClasses = {"ekonomi", "bisnis", "eksekutif"};

    /** Custom dimensions of the analytics hits, set through AnalyticsTracker.setParam. */
    public static class AnalyticsParams {
        public static final String originKey = "&cd1";
        public static final String destinationKey = "&cd2";
        public static final String departDateKey = "&cd3";
        public static final String returnDateKey = "&cd4";
        public static final String QR_CODE = "&cd5";
    }
}
