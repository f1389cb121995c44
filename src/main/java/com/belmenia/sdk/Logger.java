package com.belmenia.sdk;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log.
 */
public class Logger {

    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    public void w(String tag, String message) {
        Log.w(tag, message);
    }

    public void e(String tag, String message) {
        Log.e(tag, message);
    }
}
