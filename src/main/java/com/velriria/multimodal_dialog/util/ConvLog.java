package com.velriria.multimodal_dialog.util;

import android.util.Log;

/**
 * The SDK logger on android.util.Log. Levels: 1 verbose, 2 debug, 3 info, 4 warn, 5 error; a
 * message is written when its level is at least the set level. Calls without a tag use "TYSDK".
 */
public class ConvLog {
    private static final String DEFAULT_TAG = "TYSDK";
    private static volatile int logLevel = 3;

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String msg) {
        if (logLevel <= 1) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (logLevel <= 2) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (logLevel <= 3) {
            Log.i(tag, msg);
        }
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (logLevel <= 4) {
            Log.w(tag, msg);
        }
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (logLevel <= 5) {
            Log.e(tag, msg);
        }
    }
}
