/*
 * Converts a Device to and from the JSON exchanged with the server. A builder wraps one Device and
 * fills a flat object through chained add methods, which addAll calls in turn; toJson then nests
 * that object under a device key. fillDevice goes the other way, replacing the custom attributes
 * first, then storing the id, user fields, token, geo-IP flag and wrapper fields. Custom
 * attributes travel as objects with type and value keys and are parsed back into the Device
 * attribute classes by type.
 */
package com.belmenia.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DeviceJSONBuilder {
    private static final String TAG = DeviceJSONBuilder.class.getSimpleName();
    private static final String JSON_KEY_DEVICE = "device";
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_USER_ID = "user_id";
    private static final String JSON_KEY_EMAIL = "user_email";
    private static final String JSON_KEY_TOKEN = "token";
    private static final String JSON_KEY_ATTRIBUTES = "custom";
    private static final String JSON_KEY_LOCALE = "locale";
    private static final String JSON_KEY_TIME_ZONE = "time_zone";
    private static final String JSON_KEY_HARDWARE_NAME = "hardware_name";
    private static final String JSON_KEY_HARDWARE_VERSION = "hardware_version";
    private static final String JSON_KEY_OS_NAME = "os_name";
    private static final String JSON_KEY_OS_VERSION = "os_version";
    private static final String JSON_KEY_SDK_VERSION = "sdk_version";
    private static final String JSON_KEY_PLATFORM = "platform";
    private static final String JSON_KEY_BADGE = "badge";
    private static final String JSON_KEY_APP_VERSION = "app_version";
    private static final String JSON_KEY_API_VERSION = "api_version";
    private static final String JSON_KEY_PUSH_PLATFORM = "push_platform";
    private static final String JSON_KEY_WRAPPER_NAME = "wrapper_name";
    private static final String JSON_KEY_WRAPPER_VERSION = "wrapper_version";
    private static final String JSON_KEY_DISABLED_GEOIP = "disabled_geoip_tracking";
    private static final String JSON_KEY_NOTIFICATION_ENABLED = "notifications_allowed";

    /**
     * deviceJson accumulates across calls, so repeating an add method overwrites that key and
     * later attribute calls merge into the same custom object.
     */
    private Device device = null;
    private JSONObject deviceJson = null;
    /**
     * Private so every builder has a Device and a JSON object to write to.
     */
    private DeviceJSONBuilder() { }

    protected DeviceJSONBuilder(Device device) {
        this.device = device;
        this.deviceJson = new JSONObject();
    }

    /**
     * "platform" reuses the OS name; api_version is Global.API_VERSION, as in Device's paths.
     */
    protected DeviceJSONBuilder addAll() throws JSONException {
        deviceJson.put(JSON_KEY_LOCALE, device.getLocale())
                .put(JSON_KEY_TIME_ZONE, device.getTimeZone())
                .put(JSON_KEY_HARDWARE_NAME, device.getHardwareName())
                .put(JSON_KEY_HARDWARE_VERSION, device.getHardwareVersion())
                .put(JSON_KEY_OS_NAME, device.getOsName())
                .put(JSON_KEY_OS_VERSION, device.getOsVersion())
                .put(JSON_KEY_SDK_VERSION, device.getSdkVersion())
                .put(JSON_KEY_PLATFORM, device.getOsName())
                .put(JSON_KEY_PUSH_PLATFORM, device.getPushPlatform())
                .put(JSON_KEY_BADGE, device.getBadge())
                .put(JSON_KEY_APP_VERSION, device.getAppVersion())
                .put(JSON_KEY_API_VERSION, Global.API_VERSION);

        // add the user, token, tracking, wrapper, notification and attribute fields
        addUserId()
                .addUserEmail()
                .addToken()
                .addGeoIpTrackingDisabled()
                .addWrapperName()
                .addWrapperVersion()
                .addNotificationsEnabled()
                .addAllAttributes();

        return this;
    }

    protected DeviceJSONBuilder addUserId() throws JSONException {
        String userId = device.getUserId();
        // Null becomes JSON null so user_id is always present; the email below works the same way.
        deviceJson.put(JSON_KEY_USER_ID, userId == null ? JSONObject.NULL : userId);
        return this;
    }

    protected DeviceJSONBuilder addUserEmail() throws JSONException {
        String userEmail = device.getUserEmail();
        deviceJson.put(JSON_KEY_EMAIL, userEmail == null ? JSONObject.NULL : userEmail);
        return this;
    }

    protected DeviceJSONBuilder addToken() throws JSONException {
        // Unlike the user fields, a null token removes the key, because JSONObject.put drops a key
        // when given null.
        deviceJson.put(JSON_KEY_TOKEN, device.getToken());
        return this;
    }

    protected DeviceJSONBuilder addGeoIpTrackingDisabled() throws JSONException {
        // Put as a boxed Boolean; a null flag drops the key just as a null token does.
        deviceJson.put(JSON_KEY_DISABLED_GEOIP, device.isGeoIpTrackingDisabled());
        return this;
    }

    protected DeviceJSONBuilder addWrapperName() throws JSONException {
        // putOpt writes nothing for null, so the wrapper keys appear only once a wrapper name or
        // version is set.
        deviceJson.putOpt(JSON_KEY_WRAPPER_NAME, device.getWrapperName());
        return this;
    }

    protected DeviceJSONBuilder addWrapperVersion() throws JSONException {
        deviceJson.putOpt(JSON_KEY_WRAPPER_VERSION, device.getWrapperVersion());
        return this;
    }

    protected DeviceJSONBuilder addNotificationsEnabled() throws JSONException {
        // Sends the integer state 0, 1 or 2 computed by Device.
        deviceJson.put(JSON_KEY_NOTIFICATION_ENABLED, device.getNotificationsEnabled());
        return this;
    }

    protected DeviceJSONBuilder addAttribute(String attributeName) throws JSONException {
        // An unknown or null name leaves the JSON unchanged.
        return addAttributeJson(attributeName);
    }

    protected DeviceJSONBuilder addAllAttributes() throws JSONException {
        return addAttributeJson(device.getAttributes());
    }

    /**
     * Wraps the accumulated fields as {"device": {...}}, the same shape fillDevice reads.
     */
    protected JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JSON_KEY_DEVICE, deviceJson);
        return jsonObject;
    }

    private DeviceJSONBuilder addAttributeJson(String attributeName) throws JSONException {
        if (attributeName != null) {
            // A missing attribute returns early, so no custom object is created for it.
            if(device.getAttribute(attributeName) == null) {
                return this;
            }
            Map<String, Device.Attribute> attribute = new HashMap<>();
            attribute.put(attributeName, device.getAttribute(attributeName));
            return addAttributeJson(attribute);
        }
        return this;
    }

    private DeviceJSONBuilder addAttributeJson(Map<String, Device.Attribute> attributes) throws JSONException {
        // An empty or null map adds nothing, not even an empty custom object.
        if (attributes != null && attributes.size() != 0) {
            JSONObject jsonAttributes;
            // Reuses an existing custom object so attributes from earlier calls are kept and
            // same-named keys are replaced.
            if (deviceJson.has(JSON_KEY_ATTRIBUTES)) {
                jsonAttributes = deviceJson.getJSONObject(JSON_KEY_ATTRIBUTES);
            } else {
                jsonAttributes = new JSONObject();
            }
            for (String key : attributes.keySet()) {
                Device.Attribute attribute = attributes.get(key);
                if (key != null) {
                    // A key mapped to null becomes JSON null; a null key is skipped.
                    jsonAttributes.put(key, attribute != null ? attribute.toJson() : JSONObject.NULL);
                }
            }
            // Put back even when reused, so a freshly created object gets attached.
            deviceJson.put(JSON_KEY_ATTRIBUTES, jsonAttributes);
            return this;
        } else {
            return this;
        }
    }

    /**
     * Expects {"device": {...}} with an id. JSON errors are logged, not thrown, and the Device
     * comes back with whatever was set before the failure.
     */
    protected static Device fillDevice(Device device, JSONObject json) {
        try {
            JSONObject deviceJson = json.getJSONObject(JSON_KEY_DEVICE);
            // save the custom attributes object
            JSONObject customJson = deviceJson.optJSONObject(JSON_KEY_ATTRIBUTES);

            // Runs before the id is read, so a response without an id still replaces the
            // attributes before the JSONException stops the rest.
            setAttributes(device,customJson);
            // save the device id
            String deviceId = deviceJson.getString(JSON_KEY_ID);
            // Stored under the current app key; nothing is stored if the app key is empty.
            device.setDeviceId(deviceId);

            // Missing or JSON-null user fields clear the stored values.
            device.setUserId(getStringOrNullFromJSON(JSON_KEY_USER_ID, deviceJson));
            device.setUserEmail(getStringOrNullFromJSON(JSON_KEY_EMAIL, deviceJson));
            // An absent token key keeps the stored token, while an explicit null clears it.
            if (deviceJson.has(JSON_KEY_TOKEN)) {
                device.setToken(getStringOrNullFromJSON(JSON_KEY_TOKEN, deviceJson));
            }

            // optBoolean gives false when the key is missing or not a boolean.
            device.setDisabledGeoIpTracking(deviceJson.optBoolean(JSON_KEY_DISABLED_GEOIP));
            // optString gives an empty string, not null, for a missing key, so addWrapperName
            // would then send an empty wrapper name.
            device.setWrapperName(deviceJson.optString(JSON_KEY_WRAPPER_NAME));
            device.setWrapperVersion(deviceJson.optString(JSON_KEY_WRAPPER_VERSION));

        } catch (JSONException e) {
            Carnival.getLogger().e("Carnival", "Failed to build device from JSON: " + e);
        }

        return device;
    }

    private static String getStringOrNullFromJSON(String key, JSONObject json) throws JSONException {
        // isNull is true for a missing key and for JSON null, so both yield null.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static void setAttributes(Device device, JSONObject customJson) {
        // Clears first so a null or missing custom object leaves the Device with no attributes.
        device.clearAttributes();
        if(customJson == null) return;
        // add the custom attributes to the device
        Iterator keys = customJson.keys();

        // Each key is parsed in its own try, so one bad entry is logged and skipped without
        // stopping the rest.
        while(keys.hasNext()) {
            String key = (String)keys.next();
            try {
                // Each entry must be an object with type and value keys; anything else throws and
                // is logged.
                JSONObject obj = customJson.getJSONObject(key);
                String type = obj.getString("type");
                Object val = obj.get("value");
                Device.Attribute attribute = null;
                // Type names match case-insensitively; an unrecognised type stores null under the
                // key.
                if (type.equalsIgnoreCase("string")) {
                    attribute = getAttributeFromJson(obj, String.class);
                } else if (type.equalsIgnoreCase("integer")) {
                    attribute = getAttributeFromJson(obj, Integer.class);
                } else if (type.equalsIgnoreCase("float")) {
                    attribute = getAttributeFromJson(obj, Float.class);
                } else if (type.equalsIgnoreCase("boolean")) {
                    attribute = getAttributeFromJson(obj, Boolean.class);
                } else if (type.equalsIgnoreCase("date")) {
                    // Date values arrive as epoch seconds: 90 becomes a Date at 90000 ms. A list
                    // becomes a date ArrayAttribute and a single number a DateAttribute.
                    if(obj.isNull("value")) {
                        attribute = new Device.DateAttribute(null);
                    } else if (val instanceof JSONArray) {
                        JSONArray valueArray = (JSONArray) val;
                        ArrayList<Date> valueList = new ArrayList<>();
                        for (int i = 0; i < valueArray.length(); i++) {
                            long value = valueArray.getLong(i);
                            Date dateValue = new Date(value *1000);
                            valueList.add(dateValue);
                        }
                        attribute = new Device.ArrayAttribute<>(valueList, Date.class);
                    } else {
                        long value = obj.getLong("value");
                        Date dateValue = new Date(value * 1000);
                        attribute = new Device.DateAttribute(dateValue);
                    }
                }
                device.setAttribute(key, attribute);

            } catch (Exception e) {
                Carnival.getLogger().e("Carnival",
                        "Failed to load custom device attribute " + key + ": " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Builds the attribute for non-date types: JSON null gives an empty GenericAttribute, an array
     * gives an ArrayAttribute, anything else a GenericAttribute. Values keep the type org.json
     * parsed them as; classType only sets the type tag.
     */
    private static Device.Attribute getAttributeFromJson(JSONObject obj, Class classType) throws JSONException {
        Object val = obj.get("value");
        Device.Attribute attribute;
        if(obj.isNull("value")) {
            attribute = new Device.GenericAttribute<>(null, classType);
        } else if (val instanceof JSONArray) {
            JSONArray valueArray = (JSONArray) val;
            ArrayList<Object> valueList = new ArrayList<>();
            for (int i = 0; i < valueArray.length(); i++) {
                valueList.add(valueArray.get(i));
            }
            attribute = new Device.ArrayAttribute<>(valueList, classType);
        } else {
            attribute = new Device.GenericAttribute<>(obj.get("value"), classType);
        }
        return attribute;
    }
}
