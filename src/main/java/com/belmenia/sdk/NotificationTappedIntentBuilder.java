package com.belmenia.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.TaskStackBuilder;

class NotificationTappedIntentBuilder {

    private Context context;
    private IntentProvider intentProvider;
    private TaskStackBuilder taskStackBuilder;
    private NotificationConfig notificationConfig;

    NotificationTappedIntentBuilder(Context context, IntentProvider intentProvider, NotificationConfig notificationConfig) {
        this.context = context;
        this.intentProvider = intentProvider;
        this.taskStackBuilder = TaskStackBuilder.create(context);
        this.notificationConfig = notificationConfig;
    }

    /**
     * The first matching source wins: deep link, custom builder, raw Intent, message ID, launch
     * Intent. The result is null when the last source has no launch Intent.
     */
    public PendingIntent build(Bundle bundle) {

        NotificationBundle notificationBundle = new NotificationBundle(bundle);
        String messageId = bundle.getString("com.belmenia.sdk.MESSAGE_ID");

        PendingIntent contentIntent = null;

        // 1.  If we have a deep link anchor
        if (notificationBundle.isDeepLinkNotification()) {

            contentIntent = buildDeepLinkContentIntent(notificationBundle);

        // 2. If we have set up a contentIntentBuilder
        } else if ((contentIntent = buildWithContentIntentBuilder(notificationConfig, bundle)) != null) {

        // 3. If we have set up a rawContentIntent
        } else if (notificationConfig.rawContentIntent != null) {

            contentIntent = buildConfiguredContentIntent(notificationConfig, bundle, messageId);

        // 4. If we have a message id
        } else if (!TextUtils.isEmpty(messageId)) {

            contentIntent = buildMessageContentIntent(bundle, messageId);

        // 5. Otherwise use the launch intent
        } else {

            contentIntent = buildDefaultContentIntent(bundle);

        }

        return contentIntent;
    }

    protected TaskStackBuilder getTaskStackBuilder() {
        return taskStackBuilder;
    }

    private PendingIntent buildWithContentIntentBuilder(NotificationConfig notificationConfig, Bundle bundle) {
        if (notificationConfig.contentIntentBuilder == null) {
            return null;
        }

        return notificationConfig.contentIntentBuilder.build(context, bundle);
    }

    private PendingIntent buildDeepLinkContentIntent(NotificationBundle notificationBundle) {
        String deepLink = notificationBundle.getDeepLink();
        // Start from a blank Intent carrying just the notification data.
        Intent intent = intentProvider.blank();
        intent.putExtras(notificationBundle.getBundle());
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(deepLink));
        // Both branches use request code 0 with FLAG_UPDATE_CURRENT. A later deep-link or message
        // tap therefore updates the extras of an earlier pending one rather than creating a new
        // one.
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

        // Use the TaskStackBuilder to build the back stack and get the PendingIntent
        return buildBackStackToMainActivity(context, intent, 0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent buildMessageContentIntent(Bundle bundle, String messageId) {
        // Writes into the caller's bundle, which is also handed to the message activity.
        bundle.putString("com.belmenia.sdk.MESSAGE_ID", messageId);
        Intent intent = intentProvider.messageActivity(context, bundle, messageId);
        return buildBackStackToMainActivity(context, intent, 0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent buildConfiguredContentIntent(NotificationConfig notificationConfig, Bundle bundle, String messageId) {
        // Store the message ID from the payload in the bundle used.
        if (!TextUtils.isEmpty(messageId)) {
            bundle.putString("com.belmenia.sdk.MESSAGE_ID", messageId);
        }

        // Use the configured raw content Intent for the PendingIntent.
        if (notificationConfig.rawContentIntent != null) {
            // The raw Intent from the config is changed in place: flags and bundle extras are
            // added to it on every build.
            return buildPendingIntent(context, notificationConfig.rawContentIntent, bundle);
        }

        return null;
    }

    private PendingIntent buildDefaultContentIntent(Bundle bundle) {
        // Use the default Launch intent
        Intent intent = intentProvider.launchIntent(context);
        // No launch Intent (the app has no launcher activity) gives a null PendingIntent.
        if (intent != null) {
            intent.putExtras(bundle);
            return buildPendingIntent(context, intent, bundle);
        }

        return null;
    }


    /**
     * Add the launch Activity to the back stack.
     *
     * @param intent      The Intent that represents the tap Intent that will always be last in the TaskStack.
     * @param requestCode Private request code for the sending Intent.
     * @param flags       PendingIntent.FLAG_* values.
     * @return The PendingIntent for the last Intent on the back eg: Last Activity, Broadcast, etc...
     */
    private PendingIntent buildBackStackToMainActivity(Context context, Intent intent, int requestCode, int flags) {
        // Add the Launcher tap Intent for this app to the taskStackBuilder BEFORE
        // Setting the tap intent to the taskStackBuilder.
        // Note: The back stack will then look like this:
        // Application Launch Activity - passed intent
        Intent launchIntent = intentProvider.launchIntent(context);
        // Each tap gets a stack of its own, not one that still holds an earlier tap's Intents.
        taskStackBuilder = TaskStackBuilder.create(context);

        // The launch activity goes first, so pressing back from the tapped screen lands in the app
        // rather than on the home screen.
        if (launchIntent != null) {
            taskStackBuilder.addNextIntent(launchIntent);
        }

        // Add the configured tap intent as the last Intent of the back stack.
        taskStackBuilder.addNextIntent(intent);

        // Get returned by TaskStackBuilder as the PendingIntent for the Notification
        return taskStackBuilder.getPendingIntent(requestCode, flags);
    }

    /**
     * Create a Default PendingIntent or use the provided from the Intent and populate it with the passed Bundle.
     * If the Activity is a the MessageActivity then we could need a back stack so that the back press will take back
     * to the apps launcher activity and not the device launcher.
     */
    private PendingIntent buildPendingIntent(Context context, Intent intent, Bundle bundle) throws IllegalArgumentException {
        PendingIntent pendingIntent = null;

        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

        // Default request code when none was configured
        int generate = (int) (System.currentTimeMillis() & 0xfffffff);
        int flags = intent.getIntExtra(NotificationConfig.EXTRA_KEY_FLAGS, PendingIntent.FLAG_UPDATE_CURRENT);
        int requestCode = intent.getIntExtra(NotificationConfig.EXTRA_KEY_REQUEST_CODE, generate);

        // Put all the extras into the intents
        intent.putExtras(bundle);

        Class<?> intentClass = null;

        if (intent.getComponent() != null) {
            try {
                String className = intent.getComponent().getClassName();
                intentClass = Class.forName(className);
            } catch (java.lang.ClassNotFoundException e) {
                String className = intent.getComponent().getClassName();

                Intent launchIntent = intentProvider.launchIntent(context);
                // Only a named component whose class cannot be loaded falls back to the launch
                // activity. An Intent without a component returns null.
                pendingIntent = PendingIntent.getActivity(context, requestCode, launchIntent, flags);

                Carnival.getLogger().e("Carnival", "Failed to find class \"" + className + "\" while building Notification " +
                        "PendingIntent, reverting to Application's Launcher Activity: " + launchIntent);
            }

        }

        if (intentClass != null) {
            // If the passed Intent is the MessageActivity we need to setup the taskStackBuilder.
            // This is so when the user is directed out of the MessageActivity they
            // actual go to the Launch Activity of the App not the Launcher for Android.
            if (MessageActivity.class.isAssignableFrom(intentClass)) {
                // MessageActivity is checked first, because as an Activity it would otherwise
                // match the plain Activity branch and get no back stack.
                pendingIntent = buildBackStackToMainActivity(context, intent, requestCode, flags);

            } else if (Service.class.isAssignableFrom(intentClass)) {
                pendingIntent = PendingIntent.getService(context, requestCode, intent, flags);
            } else if (Activity.class.isAssignableFrom(intentClass)) {
                pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);
            } else if (BroadcastReceiver.class.isAssignableFrom(intentClass)) {
                pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);
            } else {
                throw new IllegalArgumentException("All Intents used in notification actions should be explicitly defined with a Service, Activity, or BroadcastReceiver class");
            }
        }

        return pendingIntent;
    }
}
