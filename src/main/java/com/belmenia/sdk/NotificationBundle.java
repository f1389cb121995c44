/*
 * Wraps a push payload bundle and reads named fields from it. The bundle is either held as given
 * or built from a Firebase message's data map plus its collapse key. Notification ids come from
 * string hash codes, and the "_st" entry holds a JSON string from which the message id and the
 * image and video URLs are read.
 */
package com.belmenia.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationBundle {
    private static final String TAG = NotificationBundle.class.getSimpleName();

    public static final String BUNDLE_KEY_COLLAPSE_KEY = "collapse_key";
    public static final String BUNDLE_KEY_DEEP_LINK = "_u";
    public static final String BUNDLE_KEY_TITLE = "title";
    public static final String BUNDLE_KEY_BADGE = "badge";
    public static final String BUNDLE_KEY_SOUND = "sound";
    public static final String BUNDLE_KEY_ALERT = "alert";
    public static final String BUNDLE_KEY_CATEGORY = "category";
    public static final String BUNDLE_KEY_PAYLOAD = "_st";
    public static final String BUNDLE_KEY_PAYLOAD_MID = "mid";
    public static final String BUNDLE_KEY_PAYLOAD_IMAGE = "image_url";
    public static final String BUNDLE_KEY_PAYLOAD_VIDEO = "video_url";
    public static final String BUNDLE_KEY_CHANNEL_ID = "_channel_id";

    public static final String EXTRA_NOTIFICATION_ID ="_nid";

    /**
     * The constructor keeps the caller's Bundle reference, so later changes to that Bundle show
     * through every getter.
     */
    private Bundle bundle;

    public NotificationBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public NotificationBundle(RemoteMessage remoteMessage) {
        bundle = new Bundle();
        Map<String,String> messageMap = remoteMessage.getData();
        // Every data entry is copied as a string. The collapse key is written afterwards, so it
        // replaces any data entry of the same name, even with null.
        for (String key:messageMap.keySet()) {
            bundle.putString(key, messageMap.get(key));
        }
        bundle.putString(BUNDLE_KEY_COLLAPSE_KEY, remoteMessage.getCollapseKey());
    }

    public Bundle getBundle() {
        return bundle;
    }

    public int generateAndroidNotificationID() {
        // The collapse key is preferred, and a missing or null one falls back to the "_nid" value.
        // With neither, a fresh random UUID is hashed, so every call returns a different id.
        String carnivalNotificationID = bundle.getString(NotificationBundle.EXTRA_NOTIFICATION_ID, UUID.randomUUID().toString());
        String collapseKey = bundle.getString(NotificationBundle.BUNDLE_KEY_COLLAPSE_KEY, carnivalNotificationID);
        return collapseKey.hashCode();
    }

    public int generateAndroidNotificationActionID(String actionName) {
        // Hashes the "_nid" value joined with the action name, so "abc" and "reply" hash
        // "abcreply". Without "_nid" the result is random on every call.
        String carnivalNotificationID = bundle.getString(NotificationBundle.EXTRA_NOTIFICATION_ID, UUID.randomUUID().toString());
        String notificationWithAction = carnivalNotificationID + actionName;
        return notificationWithAction.hashCode();
    }

    public boolean isDeepLinkNotification() {
        // A key that is present but mapped to null still counts as a deep link.
        return bundle.containsKey(BUNDLE_KEY_DEEP_LINK);
    }

    public String getDeepLink() {
        return bundle.getString(BUNDLE_KEY_DEEP_LINK);
    }

    public String getTitle() {
        return bundle.getString(BUNDLE_KEY_TITLE);
    }

    public String getSound(String defaultValue) {
        return bundle.getString(BUNDLE_KEY_SOUND, defaultValue);
    }

    public String getChannelId() {
        return bundle.getString(BUNDLE_KEY_CHANNEL_ID);
    }

    public String getAlert() {
        return bundle.getString(BUNDLE_KEY_ALERT);
    }

    public String getMessageIdFromPayload() {
        return getStringFromST(BUNDLE_KEY_PAYLOAD_MID);
    }

    public String getImageUrlFromPayload() {
        return getStringFromST(BUNDLE_KEY_PAYLOAD_IMAGE);
    }

    public String getVideoUrlFromPayload() {
        return getStringFromST(BUNDLE_KEY_PAYLOAD_VIDEO);
    }

    public String getCategory() {
        return bundle.getString(BUNDLE_KEY_CATEGORY);
    }

    public String getNotificationId() {
        return bundle.getString(NotificationBundle.EXTRA_NOTIFICATION_ID);
    }

    public Object getBadge() {
        // Returned untyped because the stored value's type depends on how the bundle was built;
        // the Firebase constructor stores strings.
        return bundle.get(NotificationBundle.BUNDLE_KEY_BADGE);
    }

    /**
     * Parses the "_st" JSON on every call. A missing key or a JSON null yields null, and other
     * values are coerced to strings. Malformed JSON is logged and also yields null.
     */
    private String getStringFromST(String key) {
        String value = null;
        String stringPayload = bundle.getString(BUNDLE_KEY_PAYLOAD);

        if (!TextUtils.isEmpty(stringPayload)) {
            try {
                JSONObject stPayload = new JSONObject(stringPayload);
                if (!stPayload.isNull(key)) {
                    value = stPayload.getString(key);
                }
            } catch (JSONException e) {
                Carnival.getLogger().e(TAG, "Unable to get " + key + " from '_st' payload: " + stringPayload + ".\n" + e.getLocalizedMessage());
            }
        }

        return value;
    }
}
