/*
 * Receives the two tap broadcasts of the SDK's notifications. A plain tap is passed to
 * NotificationTappedManager. An action tap looks up the configured actions by the payload's
 * category, matches them by the ACTION_TITLE extra, rebuilds each match's PendingIntent with the
 * notification bundle and sends it. The no-argument constructor takes its manager from the
 * Carnival singleton, so that instance must exist before the system creates this receiver; the
 * protected constructor takes a manager directly.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class NotificationTappedReceiver extends BroadcastReceiver {

    protected static final String ACTION_TITLE = "ACTION_TITLE";
    private NotificationTappedManager manager;

    public NotificationTappedReceiver() {
        this.manager = Carnival.getInstance().getNotificationTappedManager();
    }

    protected NotificationTappedReceiver(NotificationTappedManager tappedManager) {
        this.manager = tappedManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals("com.belmenia.sdk.NOTIFICATION_TAPPED")) {
            manager.tapped(context, intent);
        } else if (intent.getAction().equals("com.belmenia.sdk.NOTIFICATION_ACTION_TAPPED")) {
            handleActionTapped(context, intent);
        }
    }

    protected void handleActionTapped(Context context, Intent intent) {
        NotificationBundle notificationBundle = new NotificationBundle(intent.getExtras());
        String notificationId = notificationBundle.getNotificationId();

        // Without a notification ID in the payload, no action is looked up or fired.
        if (notificationId == null) {
            return;
        }

        NotificationConfig notificationConfig = Carnival.getInstance().getNotificationConfig();
        String messageCategory = notificationBundle.getCategory();
        // Actions are grouped under the exact category string given to addAction; a payload
        // category with no registered actions ends handling here.
        List<NotificationConfig.ActionWrapper> actionList = notificationConfig.actionCategories.get(messageCategory);

        if (actionList == null) {
            return;
        }

        // Every wrapper whose title equals the tapped title fires, so two actions with the same
        // title in one category both send their intents.
        for (NotificationConfig.ActionWrapper actionWrapper : actionList) {
            String actionTitle = intent.getStringExtra(ACTION_TITLE);

            if (actionWrapper.title != null && actionWrapper.title.equals(actionTitle)) {

                try {
                    // getAction copies the bundle into the action's Intent and chooses a service,
                    // activity or broadcast PendingIntent from the target class; its
                    // IllegalArgumentException is not caught here and leaves onReceive.
                    NotificationCompat.Action action = actionWrapper.getAction(context, notificationBundle.generateAndroidNotificationID(), notificationBundle.getBundle());
                    PendingIntent pendingIntent = action.getActionIntent();

                    // Tap listeners are told about the action only when its Intent resolves to an
                    // Activity class loaded in this process.
                    if (isActivityIntent(context, actionWrapper.actionIntent)) {
                        manager.actionTapped(context, intent);
                    }

                    pendingIntent.send();
                } catch (ClassNotFoundException e) {
                    Carnival.getLogger().e("Carnival", "Cannot build PendingIntent for Action \"" + actionWrapper.title + "\" in category \"" + messageCategory + "\":\n" + e.getMessage());
                } catch (PendingIntent.CanceledException e) {
                    Carnival.getLogger().e("Carnival", "Cannot call PendingIntent for Action \"" + actionWrapper.title + "\" in category \"" + messageCategory + "\":\n" + e.getMessage());
                }
            }
        }
    }

    protected boolean isActivityIntent(Context context, Intent intent) {
        ComponentName componentName = null;

        try {
            componentName = intent.resolveActivity(context.getPackageManager());

            if (componentName == null) {
                return false;
            }

            // Loading the resolved class and casting it to Activity decides the result: a missing
            // class or a non-Activity class gives false.
            Class<?> componentClass = Class.forName(componentName.getClassName());
            componentClass.asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            Carnival.getLogger().e("Carnival", "Cannot find class \"" + componentName.getClassName() + "\" for intent.");
            return false;
        } catch (ClassCastException e) {
            return false;
        }

        return true;
    }

}
