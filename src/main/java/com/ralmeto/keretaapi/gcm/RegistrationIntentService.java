/*
 * Sends the device's current FCM token to the registration server and records the outcome in
 * preferences. onHandleIntent fetches the token and calls registerDevice. That method builds form
 * fields from the token, ANDROID_ID and a saved email, then tries postData up to five times with
 * doubling delays. postData makes one form-encoded POST and throws on any status other than 200. A
 * local registrationComplete broadcast follows in every case.
 */
package com.ralmeto.keretaapi.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralmeto.keretaapi.R;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, so the blocking
 * network calls and sleeps below are allowed.
 */
public class RegistrationIntentService extends IntentService  {

    private static final Random random = new Random();

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // getToken returns null if no token exists yet; the null then reaches postData, where
            // it is sent as the text "null".
            String token = FirebaseInstanceId.getInstance().getToken();
            Logger.info("RegIntentService", "GCM Registration Token: " + token);

            boolean registered = registerDevice(token);

            // On success both the flag and the token are stored. When every attempt fails without
            // an exception, the previously stored flag is left unchanged.
            if (registered) {
                Logger.debug("zz", "SEND TOKEN TO SERVER : " + token);
                sp.edit().putBoolean("sentTokenToServer", true).apply();

                // store to preferences
                sp.edit().putString("GCMKey", token).apply();
            } else
                Logger.debug("zz", "SEND TOKEN TO SERVER FAILED");
        } catch (Exception e) {
            // This is reached by exceptions from getToken and by the IllegalArgumentException that
            // postData throws for a malformed URL.
            Logger.info("RegIntentService", "Failed to complete token refresh");
            sp.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // This sits outside the try, so listeners hear about completion whether registration
        // succeeded, failed or threw.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }


    private boolean registerDevice(String regId) {
        Logger.debug("RegIntentService", "registering device (regId = " + regId + ")");
        // The email comes from the named preferences file given by pref_key, not from the default
        // preferences used in onHandleIntent.
        SharedPreferences pref = this.getSharedPreferences(
                this.getString(R.string.pref_key), Context.MODE_PRIVATE);

        String conEmail =
                ""
        ;

        if (!pref.getString("conEmailAddress", "").equals(""))
            conEmail = pref.getString("conEmailAddress", "");


        // device id, sent as "imei"
        String android_id = "";
        try {
            // Any exception from the settings lookup, or a null result, leaves the id as "".
            android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        if (android_id == null)
            android_id = "";

        Logger.debug("Imei FCM", android_id);

        Map<String, String> params = new HashMap<String, String>();
        params.put("regId", regId);
        params.put("imei", android_id);
        params.put("name", "");
        params.put("email", conEmail);

        // The first delay is a random value from 1000 to 1999 ms, then it doubles. Example:
        // starting at 1500 gives sleeps of 1500, 3000, 6000 and 12000 ms between the five
        // attempts.
        long backoff = 1000 + random.nextInt(1000);
        for (int i = 1; i <= 5; i++) {
            Logger.debug("RegIntentService", "Attempt #" + i + " to register");
            try {
                postData(AppConfig.REGISTER_URL, params);
                return true;
            } catch (IOException e) {
                // retry on any I/O error
                Logger.info("RegIntentService", "Failed to register on attempt " + i
                        + ":" + e);
                // The fifth failure exits without sleeping, since no attempt follows.
                if (i == 5) {
                    break;
                }
                try {
                    Logger.debug("RegIntentService", "Sleeping for " + backoff
                            + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // interrupted - exit.
                    Logger.debug("RegIntentService",
                            "Thread interrupted: abort remaining retries!");
                    // The interrupt flag is restored so the thread still reports the interruption
                    // after this method returns false.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        return false;
    }

    private static void postData(String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {

            Logger.debug("zz", "submit gcm url : " + endpoint);
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // A malformed endpoint throws IllegalArgumentException rather than IOException, so
            // registerDevice does not retry it.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        // Pairs follow HashMap iteration order. Keys are appended raw, and values are form-encoded
        // as UTF-8, so "a b@x" becomes "a+b%40x".
        Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        Logger.debug("RegIntentService", "Posting '" + body + "' to " + url);
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {

            Logger.info("URL", "> " + url);

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The declared length must equal the number of bytes written; it lets the body stream
            // without being buffered.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            // Any status other than 200, including 201 or 204, is treated as a failure and retried
            // by registerDevice.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Post failed with error code "
                        + status);
            }
        } finally {
            // The connection is released on every path, including when the write or the status
            // check throws.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
