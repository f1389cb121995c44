package com.belmenia.sdk;

/**
 * This class allows for compile-time flags and constants to be set for convenience.
 */
class Global {
    /**
     * This flag lets you configure our library to print debugging messages.
     */
    public static final boolean DEBUG = false;

    /**
     * The platform name.
     */
    public static final String PLATFORM = "Android";

    /**
     * The version of the SDK.
     */
    public static final String SDK_VERSION = "9.0.0";

    /**
     * The API version.
     */
    public static final String API_VERSION = "7";

    /**
     * This is the base URL for all REST calls.
     */
    private static String BASE_URL = "https://devices.example";

    /**
     * The tag used for log messages.
     */
    public static final String LOG_TAG = "Carnival";

    @SuppressWarnings("UnusedDeclaration")
    public static final String CARNIVAL_MESSAGE_RECEIVED = "com.belmenia.MessageIntent";

    @SuppressWarnings("UnusedDeclaration")
    public static final String CARNIVAL_IN_APP_TAPPED = "com.evnetix.DISPLAY_STREAM";


    /**
     * The shared preferences key to use for the preferences.
     */
    public static final String PREFS_KEY = "CorePushPrefs";

    /**
     * A base URL that differs from the current one, ignoring case and a trailing slash, stops the
     * engine before the new value is stored. Setting the same URL again leaves the engine running.
     * url must not be null.
     */
    protected static void setBaseURL(String url) {
        if (!BASE_URL.equalsIgnoreCase(url) && !(BASE_URL + "/").equalsIgnoreCase(url)) {
            Carnival.stopEngine();
        }

        BASE_URL = (url.endsWith("/")) ? url.substring(0, url.length() - 1) : url;
    }

    protected static String getBaseURL() {
        return BASE_URL;
    }
}
