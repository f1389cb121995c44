package com.belmenia.sdk;

import org.json.JSONObject;

/**
 * An analytics event, sent as JSON and stored as CSV.
 */
interface Event {
    JSONObject toJson();

    String toCsv();

    EventType getType();
}
