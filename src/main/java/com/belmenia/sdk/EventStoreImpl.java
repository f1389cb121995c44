/*
 * Stores events as one JSON array of CSV strings under a single preferences key, so they outlast a
 * restart until posted. saveEvents reads the array, appends and writes it back, while clearEvents
 * reads it, removes the key and parses each line back into an event. Both are synchronized on the
 * store, so an append cannot fall between clearEvents' read and its remove.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps events in their CSV form in the SDK's preferences, so they survive a restart until posted.
 */
class EventStoreImpl implements EventStore {
    private static final String PREFS_KEY_EVENTS = "com.belmenia.sdk.PREFS_KEY_EVENTS";

    private final SharedPreferences preferences;

    EventStoreImpl(Context context) {
        preferences = context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
    }

    @Override
    public void saveEvent(Event event) {
        saveEvents(Collections.singletonList(event));
    }

    @Override
    public synchronized void saveEvents(List<Event> events) {
        JSONArray stored = readStored();
        for (Event event : events) {
            stored.put(event.toCsv());
        }
        // commit writes synchronously, before the lock is released.
        preferences.edit().putString(PREFS_KEY_EVENTS, stored.toString()).commit();
    }

    @Override
    public synchronized List<Event> clearEvents() {
        JSONArray stored = readStored();
        preferences.edit().remove(PREFS_KEY_EVENTS).commit();
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < stored.length(); i++) {
            String csv = stored.optString(i);
            try {
                // Lines starting with "custom," become CustomEvents; every other line is read as a
                // session event.
                events.add(csv.startsWith("custom,") ? CustomEvent.createEventFromCsv(csv)
                        : SessionEvent.createEventFromCsv(csv));
            } catch (ParseException | NumberFormatException e) {
                Carnival.getLogger().w(Global.LOG_TAG, "Dropped unreadable event: " + csv);
            }
        }
        return events;
    }

    private JSONArray readStored() {
        try {
            // A missing key reads as "[]"; stored text that fails to parse counts as an empty list
            // and is overwritten at the next save.
            return new JSONArray(preferences.getString(PREFS_KEY_EVENTS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
