package com.belmenia.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashSet;
import java.util.Set;

class NotificationReceivedManager {

    private Set<NotificationReceivedListener> listeners = new HashSet<>();
    private LockingExecutorService executorService;
    private IntentProvider intentProvider;
    private NotificationConfig notificationConfig;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;

    NotificationReceivedManager(IntentProvider intentProvider, LockingExecutorService executorService) {
        this.intentProvider = intentProvider;
        this.executorService = executorService;
    }

    protected void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    protected void setBuilder(NotificationCompat.Builder builder) {
        this.builder = builder;
    }

    protected void setNotificationConfig(NotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
    }

    /**
     * Get the App's Notification Configuration
     *
     * @return the saved or default NotificationConfig
     */
    protected NotificationConfig getNotificationConfig() {
        // If the config is null try and get the default from the Carnival instance
        if (this.notificationConfig == null) {
            return Carnival.getInstance().getNotificationConfig();
        }

        return this.notificationConfig;
    }

    /**
     * This will first try and get an NotificationManager from the cache then
     * a new Android default.
     *
     * @param context the context
     * @return NotificationManager
     */
    private NotificationManager getNotificationManager(Context context) {
        // Only use the system NotificationManager if one isn't set.
        if (this.notificationManager == null) {
            return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        } else {
            return this.notificationManager;
        }
    }

    /**
     * This will first try and get an NotificationCompat.Builder from the cache then
     * a new Android default.
     *
     * @param context the context
     * @return NotificationCompat.Builder
     */
    private NotificationCompat.Builder getBuilder(Context context) {
        if (this.builder == null) {
            return new NotificationCompat.Builder(context);
        } else {
            return this.builder;
        }
    }

    public void addListener(NotificationReceivedListener listener) {
        this.listeners.add(listener);
    }

    /**
     * This is the main entry point for Push Messages.
     * <p>
     * The flow for this is as follows:
     * - Send the base Notification Bundle to all listeners via the NotificationReceivedListener
     * - Checked if the notification is a deep link, if so the notification is shown and return
     * - If the notification is not silent, the notification is shown
     * - If the payload has a message ID, broadcast it locally.
     *
     * @param context       The context this service is running in.
     * @param remoteMessage the remote message
     */
    public void onMessageReceived(Context context, RemoteMessage remoteMessage) {
        if (remoteMessage == null || remoteMessage.getData() == null || remoteMessage.getData().isEmpty()) {
            return;
        }

        // A new default extender is made per message. It is only applied when no custom extenders
        // are configured.
        CarnivalNotificationExtender notificationExtender = getCarnivalNotificationExtender();

        // Listeners see every message with data before the deep-link and silencer checks,
        // including messages that are never shown.
        NotificationBundle receivedNotificationBundle = new NotificationBundle(remoteMessage);

        // Forward the notification bundle on to any listeners
        sendNotificationToListeners(context, receivedNotificationBundle.getBundle());

        // Deep link messages are always displayed
        if (receivedNotificationBundle.isDeepLinkNotification()) {
            // Publish the Carnival notification
            publishCarnivalMessage(context, receivedNotificationBundle, notificationExtender);
            // Deep links skip the silencer and the message-ID broadcast.
            return;
        }

        String messageId = receivedNotificationBundle.getMessageIdFromPayload();

        // Uses the saved config, or the Carnival instance's config when none is set.
        boolean isSilentNotification = isSilentNotification(context, receivedNotificationBundle.getBundle(), getNotificationConfig());


        // If It's a silent remote notification don't show a carnival notification
        if (!isSilentNotification) {
            // Publish the Carnival notification
            publishCarnivalMessage(context, receivedNotificationBundle, notificationExtender);
        }

        // If the notification carries a message, send a local broadcast with its ID.
        if (messageId != null) {
            // Sent for silent messages as well as shown ones.
            Intent intent = new Intent(Global.CARNIVAL_MESSAGE_RECEIVED);
            intent.putExtra("com.belmenia.sdk.MESSAGE_ID", messageId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * This determines if a given notification is silent or not
     *
     * @param context            the Android Context
     * @param bundle             the notification bundle
     * @param notificationConfig the NotificationConfig
     * @return if the notification is silent
     */
    private boolean isSilentNotification(Context context, Bundle bundle, NotificationConfig notificationConfig) {

        // Early Opt Out
        if (notificationConfig.silencer == null) {
            // Without a silencer every non-deep-link message is shown.
            return false;
        }

        // get the thread ID
        long threadId = Thread.currentThread().getId();

        boolean isSilent;

        // The unlock sits in finally, so a silencer that throws still releases the thread's lock.
        try {
            // first, lock the thread
            executorService.lockThread(threadId);

            isSilent = notificationConfig.silencer.isSilent(context, bundle);
        } finally {
            // lastly, unlock the thread
            executorService.unlockThread(threadId);
        }

        return isSilent;
    }

    private void sendNotificationToListeners(Context context, Bundle bundle) {
        // Early Opt Out
        if (listeners.size() == 0) {
            return;
        }

        // get the thread ID
        long threadId = Thread.currentThread().getId();

        // A listener that throws stops the remaining listeners but still unlocks in finally.
        try {
            // first, lock the thread
            executorService.lockThread(threadId);

            // second, invoke the onNotificationReceived methods
            for (NotificationReceivedListener listener : listeners) {
                listener.onNotificationReceived(context, bundle);
            }
        } finally {
            // lastly, unlock the thread
            executorService.unlockThread(threadId);
        }
    }

    private void publishCarnivalMessage(Context context, NotificationBundle receivedNotificationBundle, CarnivalNotificationExtender notificationExtender) {

        String message = receivedNotificationBundle.getAlert();
        String title = receivedNotificationBundle.getTitle();

        // A message needs an alert or a title. With neither, nothing is posted, even for deep
        // links.
        if (TextUtils.isEmpty(message) && TextUtils.isEmpty(title)) {
            return;
        }

        // The ID passed to notify, so a message producing the same ID replaces the earlier
        // notification.
        int notificationID = receivedNotificationBundle.generateAndroidNotificationID();
        Bundle carnivalBundle = receivedNotificationBundle.getBundle();

        // An injected builder is reused across messages, and setExtras replaces its extras each
        // time.
        NotificationCompat.Builder builder = getBuilder(context);
        builder.setExtras(carnivalBundle);

        // Notification via Carnival APIs
        if (getNotificationConfig().hasNotificationExtenders()) {

            // Compatibility, if there are extenders, set a custom PendingIntent
            builder.setContentIntent(intentProvider.notificationTapped(context, carnivalBundle, null));

            // If There are customNotificationExtensions apply them
            applyCustomNotificationExtensions(builder);

        } else {
            // Apply the default extension
            builder.extend(notificationExtender);
        }
        // An injected manager takes priority over the system service.
        NotificationManager notificationManager = getNotificationManager(context);

        /* Allow for Oreo only Notification Channels */
        if (isOreoOrLater()) {
            // The default channel is registered on every post so that it exists before the
            // fallback below can point to it.
            NotificationChannel notificationChannel = getNotificationConfig().getDefaultNotificationChannel();
            notificationManager.createNotificationChannel(notificationChannel);
            // Only fall back to the default channel if the payload's channel doesn't exist.
            String inboxChannelId = receivedNotificationBundle.getChannelId();
            // The payload's channel is kept when the device already has it. Otherwise the
            // notification goes to the default channel.
            if (notificationManager.getNotificationChannel(inboxChannelId) == null) {
                builder.setChannelId(notificationChannel.getId());
            }
        }

        notificationManager.notify(notificationID, builder.build());
    }

    /**
     * Apply any custom Notification Extensions
     */
    private void applyCustomNotificationExtensions(NotificationCompat.Builder builder) {
        // get the thread ID
        long threadId = Thread.currentThread().getId();

        try {
            // lock the thread
            executorService.lockThread(threadId);

            // Runs under the same thread lock as the listeners. Extenders run in set order, not
            // insertion order.
            for (NotificationCompat.Extender extender : getNotificationConfig().extenders) {
                builder.extend(extender);
            }
        } finally {
            // unlock the thread
            executorService.unlockThread(threadId);
        }
    }

    public Boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Get the default Android Notification Extender
     *
     * @return A CarnivalNotificationExtender
     */
    private CarnivalNotificationExtender getCarnivalNotificationExtender() {
        return new CarnivalNotificationExtender();
    }
}
