/*
 * Supplies SharedPreferences for the SDK. The Context is static and, unless set with setContext,
 * is taken lazily from Carnival's application context; if that is still null an
 * IllegalStateException tells the caller to start the engine first. Each instance caches the
 * private preferences file named by Global.PREFS_KEY.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class PreferenceStore {

    private static Context context;
    private SharedPreferences preferences;

    protected static Context getContext() {
        if (context == null) {
            context = Carnival.getInstance().getApplicationContext();

            // Carnival hasn't been initialize inform the user
            if (context == null) {
                throw new IllegalStateException("Carnival has not been initialised. Make sure startEngine() is being called from your Application#onCreate() method");
            }
        }

        return context;
    }

    static void setContext(Context context) {
        PreferenceStore.context = context;
    }

    protected SharedPreferences getSharedPreferences() {

        // Resolving the context first means a missing context throws before any preferences are
        // loaded.
        Context context = getContext();

        if (preferences == null) {
            preferences =
                    context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
        }

        return preferences;
    }

    protected SharedPreferences getDefaultPreferences() {
        // The default preferences are not cached and are looked up again on each call.
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

}
