/*
 * Handles a notification tap by passing the intent's extras to every registered
 * NotificationTappedListener and then sending the PendingIntent that
 * intentProvider.afterNotificationTapped builds from the same bundle; an action tap only notifies
 * listeners. Listener calls run between executorService.lockThread and unlockThread for the
 * current thread's ID, with the unlock in a finally block so it happens even if a listener throws.
 */
package com.belmenia.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

class NotificationTappedManager {

    private static final String TAG = NotificationTappedManager.class.getSimpleName();
    private Set<NotificationTappedListener> listeners = new HashSet<>();
    private LockingExecutorService executorService;
    private IntentProvider intentProvider;

    public NotificationTappedManager(IntentProvider intentProvider, LockingExecutorService executorService) {
        this.intentProvider = intentProvider;
        this.executorService = executorService;
    }

    public void tapped(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            callListeners(context, bundle);
            // This runs even when the extras are null and callListeners skipped the listeners; a
            // cancelled PendingIntent is only logged, after the listeners have already been told.
            intentProvider.afterNotificationTapped(context, bundle).send();
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "PendingIntent cancelled", e);
        }
    }

    public void actionTapped(Context context, Intent intent) {
        callListeners(context, intent.getExtras());
    }

    public void addListener(NotificationTappedListener listener) {
        listeners.add(listener);
    }

    private void callListeners(Context context, Bundle bundle) {
        // A tap intent with no extras gives listeners nothing to read, so none are called.
        if (bundle == null) {
            return;
        }

        // get the thread ID
        long threadId = Thread.currentThread().getId();

        try {
            // first, lock the thread
            executorService.lockThread(threadId);

            // second, invoke the onTapped method
            for (NotificationTappedListener listener : listeners) {
                listener.onNotificationTapped(context, bundle);
            }
        } finally {
            // lastly, unlock the thread
            executorService.unlockThread(threadId);
        }
    }

}
