package com.lormetix.common;

/**
 * Common app logging configuration.
 */
public class LogConfig {
    /**
     * Off by default; Logger reads it on every call, so it can change at runtime.
     */
    public static boolean loggingEnabled = false;
}
