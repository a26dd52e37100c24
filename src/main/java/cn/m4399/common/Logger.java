package cn.m4399.common;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under one tag.
 */
public class Logger {
    /**
     * One tag for every level, so filtering on it shows the whole SDK log.
     */
    private static final String TAG = "M4399LoginSDK";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
