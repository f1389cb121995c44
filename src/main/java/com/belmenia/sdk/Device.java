/*
 * Keeps the state of one app install as the SDK's device record. Identifiers and the push token
 * live in preferences, while attributes, badge, wrapper name and version, and the geo-IP flag live
 * in fields of the instance. Getters report platform facts such as locale, time zone, hardware, OS
 * and app version. They also report a notification state built from the app-level switch and, from
 * Android 8.0 on, the importance of every channel. Each REST path is built from the stored device
 * id and is null until one exists. Nested Attribute types hold typed custom values and render them
 * as JSON with a type and a value.
 */
package com.belmenia.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device represents the Carnival device instance for the application installation
 *
 * Attributes can be added to device and sent to Carnival
 *
 */
public final class Device extends PreferenceStore {
    private static final String TAG = Device.class.getSimpleName();
    private static final String PREFS_KEY_TOKEN = "CARNIVAL_KEY_TOKEN";
    private static final String PREFS_KEY_USER_ID = "com.belmenia.sdk.PREFS_KEY_USER_ID";
    private static final String PREFS_KEY_USER_EMAIL = "com.belmenia.sdk.PREFS_KEY_USER_EMAIL";

    /**
     * The stored device id key gets the current app key appended, so each app key keeps its own id
     * in the same preferences.
     */
    private static final String PREFS_KEY_DEVICE_ID = "CARNIVAL_KEY_DEVICE_ID";
    /**
     * States returned by getNotificationsEnabled: 0 when blocked, 1 when allowed, 2 when every
     * channel sits at minimum importance.
     */
    protected static final int NOTIFICATIONS_DISABLED = 0;
    protected static final int NOTIFICATIONS_ENABLED = 1;
    protected static final int NOTIFICATIONS_QUIET = 2;
    private String wrapperVersion;
    private String wrapperName;

    /**
     * Static, so one cached Device is shared by every caller until clearCache runs or cache is
     * called on another instance.
     */
    private static Device cachedDevice = null;
    /**
     * Custom attributes by key; setAttributes swaps in the map of an AttributeMap and
     * clearAttributes swaps in a new empty one.
     */
    private Map<String, Attribute> attributes;
    private int badge = 0;
    private Boolean disabledGeoIpTracking ;
    // create device
    protected Device() {
        attributes = new HashMap<>();
        // Needs Carnival.getInstance() to be ready at construction; a default of tracking enabled
        // leaves this flag false, a default of disabled leaves it true.
        disabledGeoIpTracking = !Carnival.getInstance().isGeoIPTrackingDefaultEnabled();

    }
    // create device for id
    protected Device(String deviceId) {
        // Runs the default setup, then stores the id under the current app key; with an empty app
        // key the id is not stored.
        this();
        setDeviceId(deviceId);
    }

    // MARK: - Device Cache

    // return the cached device
    // if no device is cached (cache cleared or first time device created) will return null
    protected static Device fromCache() {
        // Returns whatever cache() last stored; nothing here builds a Device.
        return cachedDevice;
    }
    // remove the cached device
    protected static void clearCache() {
        cachedDevice = null;
    }

    // MARK: - Token
    // get the Firebase Cloud Messaging token
    protected String getToken() {
        return getSharedPreferences().getString(PREFS_KEY_TOKEN, null);
    }
    // set the Firebase Cloud Messaging token
    protected void setToken(String token) {
        // commit writes synchronously, so the token is on disk before this returns; a null token
        // removes the stored value.
        getSharedPreferences().edit().putString(PREFS_KEY_TOKEN, token).commit();
    }

    // MARK: - User Id / Email
    // get the user id associated with device
    protected String getUserId() {
        return getSharedPreferences().getString(PREFS_KEY_USER_ID, null);
    }
    // set the user id associated with device
    protected void setUserId(String userId) {
        // Same synchronous write as setToken; passing null clears the stored user id.
        getSharedPreferences().edit().putString(PREFS_KEY_USER_ID, userId).commit();
    }

    // get the user email associated with device
    protected String getUserEmail() {
        return getSharedPreferences().getString(PREFS_KEY_USER_EMAIL, null);
    }
    // set the user email associated with device
    protected void setUserEmail(String userEmail) {
        getSharedPreferences().edit().putString(PREFS_KEY_USER_EMAIL, userEmail).commit();
    }

    // MARK: - Device Id
    // get the Carnival registered device id
    // null if the device has not been registered with Carnival
    // a device id stored in the default preferences is moved to the shared preferences
    protected String getDeviceId() {
        // Checks the default preferences first: an id left there under the same key is copied into
        // the shared store and removed, so later calls read only the shared store.
        String oldDeviceId = getDefaultPreferences().getString(PREFS_KEY_DEVICE_ID+Carnival.getInstance().getAppKey(),null);
        if (!TextUtils.isEmpty(oldDeviceId)){
            setDeviceId(oldDeviceId);
            // apply removes the old entry asynchronously; the copy above was already committed, so
            // the id survives if this write lags.
            getDefaultPreferences().edit().remove(PREFS_KEY_DEVICE_ID+Carnival.getInstance().getAppKey()).apply();
        }
        // Null when no id is stored for the current app key, which includes the case where the app
        // key changed after registration.
        return getSharedPreferences().getString(PREFS_KEY_DEVICE_ID+Carnival.getInstance().getAppKey(), null);
    }
    // set the Carnival registered device id
    protected void setDeviceId(String deviceId) {
        // Without an app key nothing is written, so hasDeviceId stays false.
        if (!TextUtils.isEmpty(Carnival.getInstance().getAppKey())){
            getSharedPreferences().edit().putString(PREFS_KEY_DEVICE_ID+Carnival.getInstance().getAppKey(), deviceId).commit();
        }
    }
    // has the device been registered with Carnival (or does the device id exist)
    protected boolean hasDeviceId() {
        // Goes through getDeviceId, so it can trigger the migration from the default preferences;
        // an empty stored id counts as missing, same as null.
        return !TextUtils.isEmpty(getDeviceId());
    }

    // MARK: - Notifications
    // get the push service notification enabled setting
    protected int getNotificationsEnabled() {
        // Uses the context from getContext(); with no context the result is NOTIFICATIONS_ENABLED.
        return isNotificationEnabled(getContext());
    }

    protected static List<NotificationChannel> getNotificationChannels() {
        return retrieveNotificationChannels(getContext());
    }

    /**
     * Combines the channel check with the app-level switch. Example on Android 8.0+: channels at
     * IMPORTANCE_NONE and IMPORTANCE_MIN give isDisabled false (MIN is above NONE) and isQuiet
     * true (neither is above MIN), so the result is NOTIFICATIONS_QUIET unless the app-level
     * switch is off, which turns any result into NOTIFICATIONS_DISABLED.
     */
    private static int isNotificationEnabled(Context context){
        int notificationsState = NOTIFICATIONS_ENABLED;
        if(context == null){
            return notificationsState;
        }

        // Channels exist only from Android 8.0; older versions go straight to the app-level
        // switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channelList = retrieveNotificationChannels(context);
            // A null or empty channel list leaves the state at NOTIFICATIONS_ENABLED.
            if (channelList != null && channelList.size() > 0) {
                // Both start true and are cleared by any channel above the threshold, so they stay
                // true only when every channel is at or below it.
                boolean isDisabled = true;
                boolean isQuiet = true;
                for (NotificationChannel channel : channelList) {
                    if (channel.getImportance() > NotificationManager.IMPORTANCE_NONE) {
                        isDisabled = false;
                    }
                    if(channel.getImportance() > NotificationManager.IMPORTANCE_MIN){
                        isQuiet = false;
                    }
                }
                // Returns without the app-level check because every channel is already off.
                if(isDisabled){
                    return NOTIFICATIONS_DISABLED;
                }else if(isQuiet){
                    notificationsState = NOTIFICATIONS_QUIET;
                }
            }
        }

        // Applied last so a blocked app overrides an enabled or quiet channel result.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return notificationsState;
        } else {
            return NOTIFICATIONS_DISABLED;
        }
    }

    private static List<NotificationChannel> retrieveNotificationChannels(Context context){
        // Returns null if the system gives no NotificationManager; isNotificationEnabled treats
        // null like an empty list.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            return notificationManager.getNotificationChannels();
        return null;
    }

    // get the application version
    protected String getAppVersion() {
        Context context = getContext();
        // Left empty when there is no context or the package lookup fails; otherwise the
        // versionName the package declares.
        String version = "";
        if (context != null){
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing
            }
        }
        return version ;
    }
    // get the device locale
    protected String getLocale() {
        // Locale.toString form such as en_US, language and country joined by an underscore.
        return Locale.getDefault().toString();
    }
    // get the HardwareName
    protected String getHardwareName() {
        return Build.MODEL;
    }
    // get the HardwareVersion is hardware build
    protected String getHardwareVersion() {
        return Build.HARDWARE;
    }
    // get the OsName
    protected String getOsName() {
        return Global.PLATFORM;
    }
    // get the Android OS version
    protected String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
    // get the SdkVersion
    protected String getSdkVersion() {
        return Global.SDK_VERSION;
    }
    // get the current time zone
    protected String getTimeZone() {
        // A time zone id such as America/New_York, not an offset.
        return TimeZone.getDefault().getID();
    }


    // MARK: - Attributes
    protected String getWrapperVersion() {
        return wrapperVersion;
    }

    protected String getWrapperName() {
        return wrapperName;
    }

    /**
     * Wrapper name and version are kept only in memory and are not written to preferences.
     */
    protected void setWrapperVersion(String wrapperVersion) {
        this.wrapperVersion = wrapperVersion;
    }

    protected void setWrapperName(String wrapperName) {
        this.wrapperName = wrapperName;
    }

    // set an attribute with key and attributeValue
    protected synchronized void setAttribute(String key, Attribute attribute) {
        // The lock is held only for this put; addAttributes reaches it once per key.
        attributes.put(key, attribute);
    }
    // set the attributes to attributeMap
    protected void setAttributes(AttributeMap attributeMap) {
        // Replaces the whole map with the one the AttributeMap returns, so keys not in
        // attributeMap are gone; addAttributes merges instead.
        attributes = attributeMap.getAttributes();
    }
    /**
     * Merges key by key through setAttribute; an existing key is overwritten and keys absent from
     * attributeMap are kept.
     */
    protected void addAttributes(AttributeMap attributeMap) {
        Map<String, Attribute> attributes = attributeMap.getAttributes();
        for (String key: attributes.keySet()) {
            Attribute attribute = attributes.get(key);
            setAttribute(key, attribute);
        }
    }
    // get an attribute by key
    protected Attribute getAttribute(String key) {
        return attributes.get(key);
    }
    // return the dictionary of attributes
    protected Map<String, Attribute> getAttributes() {
        return attributes;
    }
    protected void clearAttributes() {
        // Keeps the old map, installs a new empty one, then sets every old attribute's value to
        // null, so Attribute objects still held elsewhere read null afterwards.
        Map<String, Attribute> attributesCopy = attributes;
        attributes = new HashMap<>();
        for (String key: attributesCopy.keySet()) {
            attributesCopy.get(key).setValue(null);
        }
    }

    // MARK: - Badge
    // get the stored badge number
    protected int getBadge() {
        return badge;
    }
    // set the stored badge number
    protected void setBadge(int badge) {
        this.badge = badge;
    }

    /**
     * Fixed value that DeviceJSONBuilder sends as push_platform.
     */
    protected String getPushPlatform() {
        return "gcm-android";
    }
    // cache the device
    protected Device cache() {
        // Stores this instance in the static slot read by fromCache, replacing any earlier one.
        cachedDevice = this;
        return cachedDevice;
    }
    // MARK: - Paths
    // get device posts path extension
    protected String getPath() {
        // Every device path below follows this pattern: null until hasDeviceId is true, else the
        // id spliced into a /v{API_VERSION}/devices/{id}... string. Each call reads the id twice,
        // once in hasDeviceId and once in the format arguments.
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s.json", Global.API_VERSION, getDeviceId());
        } else {
            return null;
        }
    }
    // post track about device path extension
    protected String getTrackPath() {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/track.json", Global.API_VERSION, getDeviceId());
        } else {
            return null;
        }
    }
    // get recommendations from device path extension
    protected String getRecommendationsPath(String sectionId) {
        if (hasDeviceId()) {
            // sectionId goes into the query string unchanged by this method.
            return String.format("/v%s/devices/%s/recommendations.json?section_id=%s", Global.API_VERSION, getDeviceId(), sectionId);
        } else {
            return null;
        }
    }
    // get device messages path extension
    protected String getMessagesPath(ContentType format) {
        if (hasDeviceId()) {
            // The enum name is lowercased for the extension: HTML gives messages.html, JSON gives
            // messages.json.
            return String.format("/v%s/devices/%s/messages.%s", Global.API_VERSION, getDeviceId(), format.toString().toLowerCase());
        } else {
            return null;
        }
    }
    // get message for device path extension
    protected String getMessagesPath() {
        return getMessagesPath(ContentType.JSON);
    }
    // post session path extension
    protected String postSessionPath() {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/sessions.json", Global.API_VERSION, getDeviceId());
        } else {
            return null;
        }
    }
    /**
     * The only path here that does not need a device id, so it never returns null.
     */
    protected String postPath() {
        return String.format("/v%s/devices.json", Global.API_VERSION);
    }
    // put path extension
    protected String putPath() {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s.json", Global.API_VERSION, getDeviceId());
        } else {
            return null;
        }
    }
    // get in app message path extension
    protected String getInAppMessagePath() {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/messages/in_app_message.json", Global.API_VERSION, getDeviceId());
        } else {
            return null;
        }
    }

    protected String getMessagePath(String messageID) {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/messages/%s.json", Global.API_VERSION, getDeviceId(), messageID);
        } else {
            return null;
        }
    }

    protected String getNotificationMessagePath(String notificationID) {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/notifications/%s/message.json", Global.API_VERSION, getDeviceId(), notificationID);
        } else {
            return null;
        }
    }

    // post message read path extension
    protected String postMessageMarkAsReadPath(String messageID) {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/messages/%s/mark_as_read.json", Global.API_VERSION, getDeviceId(), messageID);
        } else {
            return null;
        }
    }

    // post messages read path extension
    protected String postMessagesMarkAsReadPath() {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/messages/mark_as_read.json", Global.API_VERSION, getDeviceId());
        } else {
            return null;
        }
    }

    protected String getMessageUnreadCountPath() {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/messages/unread_count.json", Global.API_VERSION, getDeviceId());
        } else {
            return null;
        }
    }

    protected String postLocationPath() {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/locations.json", Global.API_VERSION, getDeviceId());
        } else {
            return null;
        }
    }

    // post device data clear
    protected String postDeviceClearPath() {
        if (hasDeviceId()) {
            // This path and the vars and purchase paths carry no .json extension.
            return String.format("/v%s/devices/%s/clear", Global.API_VERSION, getDeviceId());
        } else {
            return null;
        }
    }

    protected String varsPath() {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/vars", Global.API_VERSION, getDeviceId());
        } else {
            return null;
        }
    }

    protected String purchasePath() {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/purchase", Global.API_VERSION, getDeviceId());
        } else {
            return null;
        }
    }

    /**
     * Reads the flag set at construction or by setDisabledGeoIpTracking; DeviceJSONBuilder sends
     * it as disabled_geoip_tracking.
     */
    protected Boolean isGeoIpTrackingDisabled(){
        return disabledGeoIpTracking;
    }

    protected void setDisabledGeoIpTracking(Boolean disabledGeoIpTracking){
        this.disabledGeoIpTracking = disabledGeoIpTracking;
    }

    /**
     * Holds a single Date; in JSON the date becomes whole seconds since the epoch.
     */
    protected static final class DateAttribute implements Device.Attribute<Date> {
        private Date value;
        public DateAttribute(Date value) {
            this.value = value;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject attributeJson = new JSONObject();
            // Integer division drops milliseconds: a Date at 1999 ms becomes 1, and fillDevice
            // multiplies by 1000 when reading it back, giving 1000 ms.
            attributeJson.put(JSON_KEY_ATTRIBUTE_VALUE, value == null ? JSONObject.NULL : (value.getTime()/1000));
            attributeJson.put(Attribute.JSON_KEY_ATTRIBUTE_TYPE, "date");
            return attributeJson;
        }

        @Override
        public Date getValue() {
            return value;
        }

        @Override
        public void setValue(Date value) {
            this.value = value;
        }
    }

    /**
     * Holds a list whose type tag comes from the element class, in the same form as
     * GenericAttribute.
     */
    protected static final class ArrayAttribute<T> implements Device.Attribute<ArrayList<T>> {
        private ArrayList<T> value;
        private String type;

        public ArrayAttribute(ArrayList<T> value, Class<T> classType) {
            this.value = value;
            // Lowercased simple class name: Integer gives integer, Date gives date, matching the
            // type strings DeviceJSONBuilder parses.
            this.type = classType.getSimpleName().toLowerCase(Locale.US);
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject attributeJson = new JSONObject();
            if(value == null) {
                attributeJson.put(Device.Attribute.JSON_KEY_ATTRIBUTE_VALUE, JSONObject.NULL);
            } else if("date".equals(type)) {
                JSONArray arrayJson = new JSONArray();
                ArrayList<Date> dateArray = (ArrayList<Date>)value;
                for (Date date : dateArray) {
                    arrayJson.put(date.getTime() / 1000);
                }
                attributeJson.put(Device.Attribute.JSON_KEY_ATTRIBUTE_VALUE, arrayJson);
            } else {
                // Other element types are handed to JSONArray as they are.
                JSONArray arrayJson = new JSONArray(value);
                attributeJson.put(Device.Attribute.JSON_KEY_ATTRIBUTE_VALUE, arrayJson);
            }
            attributeJson.put(Device.Attribute.JSON_KEY_ATTRIBUTE_TYPE, type);
            return attributeJson;
        }

        @Override
        public ArrayList<T> getValue() {
            return value;
        }

        @Override
        public void setValue(ArrayList<T> value) {
            this.value = value;
        }
    }

    /**
     * Single-value attribute for string, integer, float and boolean types; the value goes into
     * JSON unchanged.
     */
    protected static final class GenericAttribute<T> implements Device.Attribute<T> {
        private T value;
        private String type;

        public GenericAttribute(T value, Class<T> classType) {
            this.value = value;
            this.type = classType.getSimpleName().toLowerCase(Locale.US);
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject attributeJson = new JSONObject();
            // A null value is written as JSONObject.NULL so the value key stays present.
            attributeJson.put(JSON_KEY_ATTRIBUTE_VALUE, value == null ? JSONObject.NULL : value);
            attributeJson.put(Attribute.JSON_KEY_ATTRIBUTE_TYPE, type);
            return attributeJson;
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public void setValue(T value) {
            this.value = value;
        }
    }

    /**
     * Every implementation renders itself as an object with a type key and a value key; fillDevice
     * in DeviceJSONBuilder reads the same two keys back.
     */
    protected interface Attribute<T> {
        String JSON_KEY_ATTRIBUTE_TYPE = "type";
        String JSON_KEY_ATTRIBUTE_VALUE = "value";
        T getValue();
        void setValue(T value);
        JSONObject toJson() throws JSONException;
    }

    /**
     * Selects the extension used by getMessagesPath.
     */
    protected enum ContentType {
        HTML,
        JSON
    }
}
