/*
 * Lists the analytics sources an event may come from, each with a display name, and checks a given
 * name against those names.
 */
package com.belmenia.sdk;

import android.text.TextUtils;

/**
 * EventSource represents an Analytics provider that is currently supported by Carnival
 *
 */
public enum EventSource {
    SOURCE_GA("Google Analytics"),
    SOURCE_MIXPANEL("Mixpanel"),
    SOURCE_FLURRY("Flurry Analytics"),
    SOURCE_LOCALYTICS("Localytics"),
    SOURCE_TAPLYTICS("Taplytics"),
    SOURCE_AMPLITUDE("Amplitude"),
    SOURCE_ADOBE("Adobe Analytics"),
    SOURCE_CARNIVAL(null);

    private String name;

    EventSource(String name) {
        this.name = name;
    }

    protected String getName() {
        return name;
    }

    /**
     * Compares with TextUtils.equals, which treats two nulls as equal, so a null name matches
     * SOURCE_CARNIVAL and returns true.
     */
    protected static boolean isNameValid(String name) {
        for (EventSource source : EventSource.values()) {
            if (TextUtils.equals(name, source.getName())) {
                return true;
            }
        }
        return false;
    }
}
