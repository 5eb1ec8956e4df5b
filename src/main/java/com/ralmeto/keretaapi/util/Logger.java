package com.ralmeto.keretaapi.util;

import android.util.Log;

/**
 * Static logging over android.util.Log: debug at debug level, info at info level, LogV at
 * verbose level.
 */
public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void LogV(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
