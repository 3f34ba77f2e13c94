package com.lormetix.common;

import android.util.Log;

/**
 * Implementation of logger.
 */
public class Logger {

    /**
     * Log some message only if logging enabled in LogConfig.
     */
    public static void log(String message) {
        // Verbose messages reach logcat only while LogConfig.loggingEnabled is true; otherwise
        // nothing happens.
        if (LogConfig.loggingEnabled) {
            Log.v("lormetix.logger", message);
        }
    }
}
