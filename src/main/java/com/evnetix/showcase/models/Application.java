/*
 * Holds one app record parsed from a JSON object and can write it back in the same shape;
 * instances are immutable and sort by name.
 */
package com.evnetix.showcase.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app of the signed-in user, as the web API lists it.
 */
public class Application implements Comparable<Application> {
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_APP_KEY = "app_key";
    private static final String JSON_KEY_BUNDLE_ID = "bundle_id";
    private static final String JSON_KEY_ICON_URL = "icon_url";

    private final String id;
    private final String name;
    private final String appKey;
    private final String bundleId;
    private final String iconUri;

    /**
     * Id, name and app key are required, and a missing one throws JSONException; bundle id and
     * icon URL fall back to null when absent.
     */
    public Application(JSONObject json) throws JSONException {
        id = json.getString(JSON_KEY_ID);
        name = json.getString(JSON_KEY_NAME);
        appKey = json.getString(JSON_KEY_APP_KEY);
        bundleId = json.optString(JSON_KEY_BUNDLE_ID, null);
        iconUri = json.optString(JSON_KEY_ICON_URL, null);
    }

    /**
     * putOpt skips null values, so a null bundle id or icon URL is left out rather than written.
     */
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put(JSON_KEY_ID, id)
                .put(JSON_KEY_NAME, name)
                .put(JSON_KEY_APP_KEY, appKey)
                .putOpt(JSON_KEY_BUNDLE_ID, bundleId)
                .putOpt(JSON_KEY_ICON_URL, iconUri);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getIconUri() {
        return iconUri;
    }

    /**
     * By name, ignoring case, then by id.
     */
    @Override
    public int compareTo(Application other) {
        int byName = name.compareToIgnoreCase(other.name);
        // Ids compare as plain strings: two apps both named Demo with ids 10 and 2 put 10 first,
        // because the character 1 sorts before 2.
        return byName != 0 ? byName : id.compareTo(other.id);
    }
}
