/*
 * Logs a tap on an in-app message and then opens the target chosen for it, when a broadcast
 * carries a parcelable message and an Activity has been set. The Activity is held only weakly and
 * is supplied through setActivity, which returns the receiver so calls can be chained. Until an
 * Activity is set, or after it has been collected, every broadcast is ignored. launchIntent picks
 * the start call from the class named by the Intent's component: service, activity or receiver.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

class InAppInteractionReceiver extends BroadcastReceiver {
    private static final String TAG = InAppInteractionReceiver.class.getSimpleName();

    /**
     * Starts empty, so onReceive does nothing until setActivity is called. The weak reference
     * keeps the receiver from holding a finished Activity in memory.
     */
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);

    public InAppInteractionReceiver setActivity(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
        return this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once, so the Activity cannot be collected between the null check and its use.
        Activity currentActivity = activity.get();

        if (currentActivity != null) {
            // Take care of logging the message if necessary
            Message message = intent.getParcelableExtra("com.belmenia.sdk.PARCELABLE_MESSAGE");
            // Without the message extra, there is no tracking and no launch.
            if (message != null) {
                trackInAppMessageTap(message);
                launchIntent(currentActivity, intent.getExtras(), Carnival.getInstance().getNotificationConfig(), message);
            }
        }
    }

    private void trackInAppMessageTap(Message message) {
        SessionEvent inAppTap = new SessionEvent(SessionEvent.EVENT_IN_APP_TAP);
        inAppTap.setMessageId(message.getMessageID());

        Carnival carnival = Carnival.getInstance();
        carnival.logEvent(inAppTap);
    }

    private void launchIntent(Context context, Bundle bundle, NotificationConfig config, Message message) {
        Intent intent;

        // A configured raw content intent comes first. It is copied before the broadcast's extras
        // are added, so the config's own Intent is left unchanged.
        if (config.rawContentIntent != null) {
            intent = new Intent(config.rawContentIntent);
            intent.putExtras(bundle);
        } else {
            intent = MessageActivity.intentForMessage(context, bundle, message);
        }

        // This stays null when the Intent has no explicit component or its class cannot be loaded.
        // In that case nothing is started and nothing is thrown.
        Class clazz = null;

        if (intent.getComponent() != null) {
            String className = intent.getComponent().getClassName();

            try {
                clazz = Class.forName(className);
            } catch (ClassNotFoundException ex) {
                Carnival.getLogger().e("Carnival", "Failed to find class \"" + className + "\" while building Intent from In-App Notification interaction.");
            }
        }

        // The checks run in the order service, activity, receiver. A component of any other type
        // throws IllegalArgumentException out of onReceive.
        if (clazz != null) {
            if (Service.class.isAssignableFrom(clazz)) {
                context.startService(intent);

            }
            else if (Activity.class.isAssignableFrom(clazz)) {
                context.startActivity(intent);
            }
            else if (BroadcastReceiver.class.isAssignableFrom(clazz)) {
                context.sendBroadcast(intent);
            }
            else {
                throw new IllegalArgumentException("All Intents used in notification actions should be explicitly defined with a Service, Activity, or BroadcastReceiver class");
            }
        }
    }
}
