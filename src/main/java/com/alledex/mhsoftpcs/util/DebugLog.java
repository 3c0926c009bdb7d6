package com.alledex.mhsoftpcs.util;

/**
 * Logging hooks. Logging is disabled, so every method does nothing.
 */
public class DebugLog {

    private static final String TAG = "NoxRemote";

    /**
     * Callers still build their message strings, because Java evaluates arguments before the call.
     */
    public static void info(String message) {
    }

    public static void error(String message, Exception e) {
    }

    public static void debug(String message) {
    }

    public static void warn(String message) {
    }
}
