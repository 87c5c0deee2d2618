package com.brivelor.cloud.storage.utils;

/**
 * The SDK's log, written to the platform log.
 */
public class Log {

    /**
     * Passes tag and message straight to android.util.Log, unchanged.
     */
    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
