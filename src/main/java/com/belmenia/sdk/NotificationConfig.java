package com.belmenia.sdk;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Configuration for a Notification.
 */
public final class NotificationConfig {

    /**
     * Marks PendingIntent.FLAG_* values.
     */
    @Retention(RetentionPolicy.CLASS)
    public @interface Flags {
    }

    // bundle keys
    protected static final String EXTRA_KEY_FLAGS = "com.belmenia.sdk.EXTRA_KEY_FLAGS";
    protected static final String EXTRA_KEY_REQUEST_CODE = "com.belmenia.sdk.EXTRA_KEY_REQUEST_CODE";

    /**
     * Zero, null and the empty vibrate array are the values kept until a setter replaces them.
     */
    protected int color = 0;
    protected NotificationChannel notificationChannel;
    protected int defaults = 0;
    protected int smallIcon = 0;
    protected int largeIcon = 0;
    protected int lightsArgb = 0;
    protected int lightsOnMs = 0;
    protected int lightsOffMs = 0;
    protected Uri sound;
    protected long[] vibrate = new long[0];
    protected Intent rawContentIntent;
    protected ContentIntentBuilder contentIntentBuilder;
    protected HashMap<String, List<ActionWrapper>> actionCategories = new HashMap<>();

    /**
     * A HashSet, so adding the same extender instance twice keeps one copy, and the order
     * extenders are applied in is not the order they were added.
     */
    protected Set<NotificationCompat.Extender> extenders = new HashSet<>();
    protected NotificationSilencer silencer;

    /**
     * Channels exist only from API 26 (Oreo). The NotificationChannel constructor must not be
     * reached below that level.
     */
    private static Boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Set the given {@link NotificationSilencer} for this Notification
     *
     * @param silencer the {@link NotificationSilencer}
     * @return self
     */
    public NotificationConfig setSilencer(NotificationSilencer silencer) {
        this.silencer = silencer;

        return this;
    }

    /**
     * Add a custom {@link NotificationCompat.Extender} to this Notification Builder.
     *
     * @param notificationExtender the extension to add.
     * @return self.
     */
    public NotificationConfig addNotificationExtender(NotificationCompat.Extender notificationExtender) {
        extenders.add(notificationExtender);
        return this;
    }

    /**
     * Check if there is extenders have been added to the Notification
     *
     * @return true if there is NotificationExtenders
     */
    protected boolean hasNotificationExtenders() {
        return extenders.size() > 0;
    }

    /**
     * Set the Notification Color
     *
     * @param color color
     * @return self
     */
    public NotificationConfig setColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * Sets the Notification Default value
     *
     * @param defaults Android Notification default value
     * @return self
     */
    public NotificationConfig setDefaults(int defaults) {
        this.defaults = defaults;
        return this;
    }


    /**
     * Sets the Notification's small icon resource ID
     *
     * @param smallIcon int icon
     * @return self
     */
    public NotificationConfig setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }


    /**
     * Sets the large icon Resource
     *
     * @param largeIconResId integer of Resource ID
     * @return NotificationConfig
     */
    public NotificationConfig setLargeIcon(int largeIconResId) {
        this.largeIcon = largeIconResId;
        return this;
    }

    /**
     * Sets the Notification lights
     *
     * @param argb     argb
     * @param onMs     onMs
     * @param offMs    offMs
     * @return self
     */
    public NotificationConfig setLights(int argb, int onMs, int offMs) {
        this.lightsArgb = argb;
        this.lightsOnMs = onMs;
        this.lightsOffMs = offMs;
        return this;
    }

    /**
     * Set the Notification sound
     *
     * @param sound the Notification sound resource
     * @return self
     */
    public NotificationConfig setSound(Uri sound) {
        this.sound = sound;
        return this;
    }

    /**
     * Set the vibration pattern
     *
     * @param vibrate the vibration pattern
     * @return self
     */
    public NotificationConfig setVibrate(long[] vibrate) {
        // The array reference is kept as given, so later changes to it by the caller show up here.
        this.vibrate = vibrate;
        return this;
    }


    /**
     * Set the NotificationChannel to be used if not set via inbox
     * Only call this on devices running Android Oreo and above
     *
     * @param notificationChannel NotificationChannel
     * @return NotificationConfig
     */
    public NotificationConfig setDefaultNotificationChannel(NotificationChannel notificationChannel) {
        // Channels need API 26, so this setter is only for Oreo and later.
        this.notificationChannel = notificationChannel;
        return this;
    }

    /**
     * Return the default notification channel
     * This is defaulted to "channel_default" but can be changed via
     * setDefaultNotificationChannel
     *
     * @return Notification Channel
     */
    protected NotificationChannel getDefaultNotificationChannel() {
        // create the defaults if it doesn't exist
        if (isOreoOrLater() && notificationChannel == null) {
            // Built lazily and then cached, so every later call returns the same instance until
            // setDefaultNotificationChannel replaces it. Below Oreo nothing is created, so this
            // returns null unless a channel was set.
            notificationChannel = new NotificationChannel(
                    "channel_default",
                    "Notifications",
                    NotificationManagerCompat.IMPORTANCE_DEFAULT);
        }
        return notificationChannel;
    }





    /**
     * Sets the raw {@link Intent} to be used as the {@link android.app.PendingIntent} for
     * Notification content. This will override any message-specific PendingIntents currently in use, but can be
     * overriden by using a custom {@link ContentIntentBuilder} with {@link NotificationConfig#setContentIntentBuilder(ContentIntentBuilder)}
     *
     * @param rawContentIntent the raw {@link Intent}
     * @param requestCode      a private request code for the sending Intent
     * @param flags            set of PendingIntent.FLAG_* values.
     * @return self
     */
    public NotificationConfig setDefaultContentIntent(Intent rawContentIntent, int requestCode, @Flags int flags) {

        // The request code and flags travel as extras on the Intent itself. When the PendingIntent
        // is built they are read back, with FLAG_UPDATE_CURRENT and a time-based code as defaults.
        // The intent must be non-null, and the caller's Intent object is modified in place.
        rawContentIntent.putExtra(EXTRA_KEY_REQUEST_CODE, requestCode);
        rawContentIntent.putExtra(EXTRA_KEY_FLAGS, flags);

        this.rawContentIntent = rawContentIntent;
        return this;
    }

    /**
     * Sets a custom {@link ContentIntentBuilder} which allows users to wrap or replace Intents sent to notifications.
     *
     * @param contentIntentBuilder ContentIntentBuilder that overrides any other stored Intents or Intent data for this notification
     * @return self
     */
    public NotificationConfig setContentIntentBuilder(ContentIntentBuilder contentIntentBuilder) {
        this.contentIntentBuilder = contentIntentBuilder;
        return this;
    }

    /**
     * Add an action to the Notification, which will display in the "Details" view of the Notification.
     * Actions are only displayed if their categories match the Category of a push message.
     *
     * @param category The category which this action will belong to.
     * @param icon     The resource ID of a drawable to display as the action's icon.
     * @param title    The title of this action.
     * @param intent   The Intent to be fired when the action is selected
     * @param flags    Set of PendingIntent.FLAG_* values.
     * @return self
     */
    public NotificationConfig addAction(String category, int icon, CharSequence title, Intent intent, @Flags int flags) {
        return this.addAction(category, icon, title, intent, null, flags);
    }

    /**
     * Add an action to the Notification, which will display in the "Details" view of the Notification.
     * Actions are only displayed if their categories match the Category of a push message.
     *
     * @param category    The category which this action will belong to.
     * @param icon        The resource ID of a drawable to display as the action's icon.
     * @param title       The title of this action.
     * @param intent      The Intent to be fired when the action is selected
     * @param remoteInput A {@link androidx.core.app.RemoteInput} instance
     *                    that will be used to collect user input for this action
     * @param flags       Set of PendingIntent.FLAG_* values.
     * @return self
     */
    public NotificationConfig addAction(String category, int icon, CharSequence title, Intent intent, RemoteInput remoteInput, @Flags int flags) {

        // Actions are grouped by the push category they belong to. A null category is a valid
        // HashMap key.
        List<ActionWrapper> list = actionCategories.get(category);

        if (list == null) {
            list = new ArrayList<>();
        }

        ActionWrapper actionWrapper = new ActionWrapper();
        actionWrapper.title = title;
        actionWrapper.icon = icon;
        actionWrapper.actionIntent = intent;
        actionWrapper.flags = flags;
        actionWrapper.remoteInput = remoteInput;

        // Nothing is deduplicated. Adding the same title twice gives two wrappers, and a tap on
        // that title fires both.
        list.add(actionWrapper);
        actionCategories.put(category, list);

        return this;
    }

    /**
     * Inner class, so each wrapper is tied to the NotificationConfig that created it.
     */
    protected class ActionWrapper {
        public CharSequence title;
        public Intent actionIntent;
        public int icon;
        public int flags;
        public RemoteInput remoteInput;

        /**
         * The notification ID doubles as the PendingIntent request code. Thrown
         * ClassNotFoundException and IllegalArgumentException are passed on to the caller.
         */
        public NotificationCompat.Action getAction(Context context, int notificationID, Bundle bundle) throws ClassNotFoundException, IllegalArgumentException {

            Class<?> intentClass = null;
            PendingIntent pendingIntent = null;

            // An Intent with no explicit component gets no PendingIntent, and the Action is then
            // built with a null intent. The bundle extras are merged into the stored Intent, so
            // they stay on it for later calls.
            if (actionIntent != null && actionIntent.getComponent() != null) {
                actionIntent.putExtras(bundle);
                String className = actionIntent.getComponent().getClassName();
                intentClass = Class.forName(className);
            }

            // Checked in this order: Service, then Activity, then BroadcastReceiver. A component
            // that is none of these is rejected.
            if (intentClass != null) {
                if (Service.class.isAssignableFrom(intentClass)) {
                    pendingIntent = PendingIntent.getService(context, notificationID, actionIntent, flags);
                } else if (Activity.class.isAssignableFrom(intentClass)) {
                    pendingIntent = PendingIntent.getActivity(context, notificationID, actionIntent, flags);
                } else if (BroadcastReceiver.class.isAssignableFrom(intentClass)) {
                    pendingIntent = PendingIntent.getBroadcast(context, notificationID, actionIntent, flags);
                } else {
                    throw new IllegalArgumentException("All Intents used in notification actions should be explicitly defined with a Service, Activity, or BroadcastReceiver class");
                }
            }

            NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(icon, title, pendingIntent);

            if (remoteInput != null) {
                actionBuilder.addRemoteInput(remoteInput);
            }

            return actionBuilder.build();
        }
    }
}
