/*
 * Holds string constants used as log tags, plus eight boolean switches. Each tag's value is its
 * own field name with LOG_ in front, for example TAG_FPS holds "LOG_TAG_FPS".
 */
package com.alledex.mhsoftpcs.util;

public class LogTags {
    /**
     * These are compile-time constants, so classes that read them copy the value in when compiled
     * and must be rebuilt after a change.
     */
    public static final String TAG_SEND_MSG = "LOG_TAG_SEND_MSG";
    public static final String TAG_READ_MSG = "LOG_TAG_READ_MSG";
    public static final String TAG_FLAG = "LOG_TAG_FLAG";
    public static final String TAG_MSG = "LOG_TAG_MSG";
    public static final String TAG_UDP = "LOG_TAG_UDP";
    public static final String TAG_THREAD = "LOG_TAG_THREAD";
    public static final String TAG_ACTIVITY = "LOG_TAG_ACTIVITY";

    public static final String TAG_HOST_ACTIVITY = "LOG_TAG_HOST_ACTIVITY";
    public static final String TAG_GUEST_SCREEN = "LOG_TAG_GUEST_SCREEN";
    public static final String TAG_SCREEN = "LOG_TAG_SCREEN";
    public static final String TAG_VIEW = "LOG_TAG_VIEW";
    public static final String TAG_KEY_BOARD = "LOG_TAG_KEY_BOARD";

    public static final String TAG_GUEST_RECEIVE = "LOG_TAG_GUEST_RECEIVE";
    public static final String TAG_GUEST_ACTIVITY = "LOG_TAG_GUEST_ACTIVITY";

    public static final String TAG_GUEST_VIEW = "LOG_TAG_GUEST_VIEW";
    public static final String TAG_GUEST_TOUCH = "LOG_TAG_GUEST_TOUCH";
    public static final String TAG_FPS = "LOG_TAG_FPS";

    public static final String TAG_GUEST_HANDLER = "LOG_TAG_GUEST_HANDLER";

    /**
     * Only DEBUG_FLAG_Y is true; the other seven are false.
     */
    public static final boolean DEBUG_FLAG_S = false;
    public static final boolean DEBUG_FLAG_T = false;
    public static final boolean DEBUG_FLAG_U = false;
    public static final boolean DEBUG_FLAG_V = false;
    public static final boolean DEBUG_FLAG_W = false;
    public static final boolean DEBUG_FLAG_X = false;
    public static final boolean DEBUG_FLAG_Y = true;
    public static final boolean DEBUG_FLAG_Z = false;
}
