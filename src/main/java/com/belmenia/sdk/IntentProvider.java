package com.belmenia.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

class IntentProvider {
    private static final String TAG = IntentProvider.class.getSimpleName();

    /**
     * extras is not used; the builder takes its settings from the current notification config.
     */
    protected NotificationTappedIntentBuilder getAfterNotificationTappedBuilder(Context context, Bundle extras) {
        return new NotificationTappedIntentBuilder(context, this, Carnival.getInstance().getNotificationConfig());
    }

    public IntentProvider() {}

    /**
     * A single point of Intent Creation to ease any API differences from one OS version to the next
     * or to make testing easier.
     *
     * Note: Blank Intents are only to be used when manually providing all information necessary to
     *       route to the given application elements in order to ensure the Intents aren't compiled
     *       differently than others.
     */
    protected Intent blank() {
        return new Intent();
    }

    protected Intent messageActivity(Context context, Bundle extras, String messageId) {
        return MessageActivity.intentForMessage(context, extras, messageId);
    }

    protected PendingIntent afterNotificationTapped(Context context, Bundle extras) {
        NotificationTappedIntentBuilder intentBuilder = getAfterNotificationTappedBuilder(context, extras);

        return intentBuilder.build(extras);
    }

    /*
     * This is the first intent performed, allowing us to pass the message back to our activity
     * before sending it to the notification tap receiver.
     */
    protected PendingIntent notificationTapped(Context context, Bundle extras, Message message) {
        // The payload's message ID is written into the caller's extras bundle itself. When a
        // parceled message is given, that message's own ID overrides the payload ID on the intent.
        NotificationBundle notificationBundle = getNotificationBundle(extras);

        Intent intent = blank();
        intent.setAction("com.belmenia.sdk.NOTIFICATION_TAPPED");
        // The package restriction limits delivery of this broadcast to receivers in this app.
        intent.setPackage(context.getPackageName());
        String mid = notificationBundle.getMessageIdFromPayload();
        extras.putString("com.belmenia.sdk.MESSAGE_ID", mid);
        intent.putExtras(extras);

        if (message != null) {
            intent.putExtra("com.belmenia.sdk.PARCELABLE_MESSAGE", message);
            intent.putExtra("com.belmenia.sdk.MESSAGE_ID", message.getMessageID());
        }

        // The request code is the generated notification ID. With FLAG_UPDATE_CURRENT, a later tap
        // intent with the same ID replaces the extras, while distinct IDs keep separate
        // PendingIntents.
        return PendingIntent.getBroadcast(context, notificationBundle.generateAndroidNotificationID(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected NotificationBundle getNotificationBundle(Bundle extras) {
        return new NotificationBundle(extras);
    }

    /**
     * Returns null when the app has no launcher activity or its package info cannot be read.
     */
    protected Intent launchIntent(Context context) {
        Intent intent = null;
        PackageInfo packageInfo;

        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // Check for launch activity
            intent = pm.getLaunchIntentForPackage(packageInfo.packageName);
            if (intent != null)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)     // Top Activity becomes the root for the given task
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // Top Activity is not recreated if another one is launched
        } catch (PackageManager.NameNotFoundException e) {
            Carnival.getLogger().e(Global.LOG_TAG, "Unable to get launch intent from Package Info");
        }
        return intent;
    }
}
