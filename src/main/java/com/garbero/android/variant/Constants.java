/*
 * Fixed library settings: cache and preference names, default and anonymous credentials, server
 * request paths, and delay, interval, count, time and size limits.
 */
package com.garbero.android.variant;

public final class Constants {
    public static final String CACHE_FILE = "garbero";
    public static final String ANONYMOUS_EMAIL = "anonymous@garbero.com";
    public static final String DEFAULT_EMAIL = "";
    public static final String DEFAULT_PASSWORD = "";
    public static final boolean USE_SSL = false;
    public static final String PREF_ENABLED = "enabled";
    public static final String PREF_EMAIL = "email";
    public static final String PREF_PASSWORD = "password";
    public static final String MESSAGES_TARGET = "device/messages";
    public static final String LOGIN_TARGET = "device/login";
    public static final String IDENTIFY_TARGET = "device/identify";
    public static final long LOGIN_DELAY = 6;
    public static final long MESSAGE_POST_INTERVAL = 60;
    public static final long MAX_MESSAGE_COUNT = 200;
    /**
     * Evaluates to 7,200,000, computed in int without overflow.
     */
    public static final long MAX_MESSAGE_TIME = 2 * 60 * 60 * 1000;
    /**
     * Read once when Constants initializes: Production gives 1,048,576, any other type 409,600;
     * later changes to Variant.type do not alter it.
     */
    public static final long MAX_MESSAGES_SIZE = (Variant.type == LibraryType.Production) ? 1024 * 1024
            : 400 * 1024;

    private Constants() {
    }
}
