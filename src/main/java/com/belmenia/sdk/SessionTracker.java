/*
 * Turns Android activity lifecycle callbacks into analytics sessions: a count of started
 * activities decides when the app enters the foreground, which starts a session, and when it
 * leaves, which ends it. Start and end events go through saveEvent into an event store, and a
 * delayed post of stored events is scheduled on the runnable executor. The id of the last tapped
 * notification is kept for the session and attached to its events; Purchase and SPMRequestBuilder
 * read it through getSessionNotificationId. Each foreground entry can also register the device,
 * look for an in-app message and check notification settings.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Session Tracking - Utilized by the Carnival class
 */
@SuppressWarnings("WeakerAccess")
class SessionTracker implements Application.ActivityLifecycleCallbacks, NotificationTappedListener {

    private static final String TAG = SessionTracker.class.getSimpleName();

    /**
     * Seconds between saving an event and posting stored events; static, so setEventPostDelay
     * changes it for every instance.
     */
    private static long eventPostDelay = 10; // delay before send event in seconds
    /**
     * Static switch read by checkNotificationSettings; when false, the settings check is built but
     * never submitted.
     */
    private static boolean checkNotificationSettings = true;

    /**
     * Optional hook told about activity starts and about pauses of the tracked activity; set
     * through setLifecycleCallback.
     */
    protected interface LifecycleCallback {

        void onActivityStarted(Activity activity);

        void onActivityPaused(Activity activity);
    }

    private Date sessionStartTime;
    private EventStore eventStorageManager;
    private RunnableExecutor runnableExecutor;
    /**
     * Pending post of stored events; while it has not finished, saveEvent schedules no further
     * post.
     */
    private ScheduledFuture postEventsFuture;
    private LifecycleCallback lifecycleCallback;
    /**
     * Set when a notification is tapped and cleared when a session ends, so it tags the events of
     * one session with that notification.
     */
    private String lastNotificationId;
    /**
     * True until the first activity start of a session, and set back to true when a session ends
     * so the next start opens a new one.
     */
    private boolean firstAppOpen;
    /**
     * Set when an activity stops for a configuration change, so the matching restart neither
     * counts again nor starts a session.
     */
    private boolean isRotating = false;
    private String sessionHash;
    /**
     * Weak, so the tracker does not keep an activity alive; cleared when the tracked activity
     * pauses.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * Number of started, not yet stopped activities, ignoring configuration-change restarts; a
     * session runs while it is above zero.
     */
    private int stackCount = 0;

    private SessionTracker(Context context) {
        this.firstAppOpen = true;
        eventStorageManager = new EventStoreImpl(context);
    }

    /**
     * The executor is needed before use: saveEvent, checkForNewMessages and
     * checkNotificationSettings all submit to it.
     */
    public SessionTracker(Context context, RunnableExecutor runnableExecutor) {
        this(context);
        this.runnableExecutor = runnableExecutor;
    }

    @Override
    public void onNotificationTapped(Context context, Bundle extras) {
        // A tap during a running session also tags that session's later events and its end event.
        lastNotificationId = new NotificationBundle(extras).getNotificationId();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

        if (currentActivity == null || activity != currentActivity.get()) {
            currentActivity = new WeakReference<>(activity);
        }

        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityStarted(activity);
        }

        // Resets a count pushed below zero by stops without matching starts.
        if (stackCount < 0) stackCount = 0;

        // The restart after a configuration change clears the flag instead of counting, balancing
        // the stop that skipped the decrement.
        if (!isRotating) {
            if (firstAppOpen) {

                firstAppOpen = false;

                // Registers the device only when the SDK is started and no device is cached; this
                // goes on Carnival's executor queue, not on this tracker's executor.
                if (Carnival.getInstance().isStarted() && Device.fromCache() == null) {

                    Runnable command = new RequestRunnable.UpdateDeviceRunnable(new RequestRunnable.ResponseHandler<Device>() {
                        @Override
                        public void onSuccess(int statusCode, Device device) {
                            Carnival.getLogger().d("Carnival", "Device Registered with Carnival: " + device.getDeviceId());
                        }

                        @Override
                        public void onFailure(int statusCode, Error error) {
                            Carnival.getLogger().e("Carnival", "Carnival Registration Error " + error.getMessage());
                        }
                    });
                    Carnival.getInstance().getExecutorQueue().submit(command);
                }

                sessionStart();
                // An app opened from a tapped notification skips the in-app message check.
                if (null == lastNotificationId) {
                    checkForNewMessages(activity.getApplicationContext());
                }
            }

            stackCount++;

            // Runs once per foreground entry, when the count goes from zero to one.
            if (stackCount == 1) {
                checkNotificationSettings(activity.getApplicationContext());
            }
        } else {
            isRotating = false;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (currentActivity == null || activity != currentActivity.get()) {
            currentActivity = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (currentActivity != null && currentActivity.get() == activity){
            if (lifecycleCallback != null) {
                lifecycleCallback.onActivityPaused(activity);
            }

            currentActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

            // A configuration change leaves the count unchanged; the new instance's start clears
            // isRotating.
            if (activity.isChangingConfigurations()) {
                isRotating = true;
            } else {
                stackCount--;
                // When the last activity is finishing, this is skipped and the session is ended in
                // onActivityDestroyed instead.
                if(stackCount == 0 && !activity.isFinishing()) {

                    // The null check keeps a session from being ended twice, since sessionEnd
                    // clears the hash.
                    if (sessionHash != null) {
                        sessionEnd();
                    }

                    firstAppOpen = true;
                }
            }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        if(stackCount == 0 && activity.isFinishing()) {
            if (sessionHash != null) {
                sessionEnd();
            }
            firstAppOpen = true;
        }
    }

    private void sessionStart() {
        // A new random hash per session; saveEvent copies it into any session event saved without
        // one.
        sessionHash = UUID.randomUUID().toString();
        sessionStartTime = new Date();

        SessionEvent sessionEvent = new SessionEvent(SessionEvent.EVENT_SESSION_START);
        sessionEvent.setNotificationId(lastNotificationId);
        sessionEvent.setSessionHash(sessionHash);

        saveEvent(sessionEvent);
    }

    private void sessionEnd() {
        Date endTime = new Date();
        SessionEvent sessionEvent = new SessionEvent(SessionEvent.EVENT_SESSION_END);
        sessionEvent.setNotificationId(lastNotificationId);
        // Duration in whole seconds, truncated: a start at 0 ms and an end at 95,800 ms give 95.
        // sessionStartTime is set here because sessionEnd only runs while sessionHash is non-null,
        // and both are assigned together in sessionStart.
        long seconds = (endTime.getTime() - sessionStartTime.getTime()) / 1000;
        sessionEvent.setValue(seconds);
        sessionEvent.setSessionHash(sessionHash);

        saveEvent(sessionEvent);
        // Clearing the hash marks the session closed; clearing the notification id keeps it from
        // tagging the next session.
        sessionHash = null;
        lastNotificationId = null;
    }

    protected final String getSessionHash() {
        return sessionHash;
    }

    protected String getSessionNotificationId() {
        return lastNotificationId;
    }

    protected void setEventStorageManager(EventStore eventStorageManager) {
        this.eventStorageManager = eventStorageManager;
    }

    protected void saveEvent(Event event) {

        // Session events saved without a hash get the current session's hash, which is null
        // between sessions.
        if (event instanceof SessionEvent) {
            SessionEvent sessionEvent = (SessionEvent) event;
            if (sessionEvent.getSessionHash() == null) {
                sessionEvent.setSessionHash(sessionHash);
            }
        }

        eventStorageManager.saveEvent(event);
        // Only one post is scheduled at a time: events saved while a post is pending are stored
        // but schedule nothing new.
        if (postEventsFuture == null || postEventsFuture.isDone()) {
            postEventsFuture = runnableExecutor.schedule(
                    new RequestRunnable.PostEventsRunnable(eventStorageManager),
                    getEventPostDelay(),
                    TimeUnit.SECONDS);
        }
    }

    protected void checkForNewMessages(final Context context) {

        // Asks for an in-app message only when in-app notifications are enabled; a non-null result
        // is broadcast locally with its id and the message itself as extras.
        if(Carnival.getInstance().isInAppNotificationsEnabled()) {
            RequestRunnable.ResponseHandler<Message> responseHandler = new RequestRunnable.ResponseHandler<Message>() {

                @Override
                public void onSuccess(int responseCode, Message message) {
                    if (null != message) {

                        // Broadcast the message to local receivers
                        Intent i = new Intent(Global.CARNIVAL_MESSAGE_RECEIVED);
                        i.putExtra("com.belmenia.sdk.MESSAGE_ID", message.getMessageID());
                        i.putExtra("com.belmenia.sdk.PARCELABLE_MESSAGE", message);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    }
                }

                @Override
                public void onFailure(int responseCode, Error error) {
                    // Errors from this request are ignored
                }
            };

            Runnable runnable = new RequestRunnable.GetInAppMessageRunnable(responseHandler);
            runnableExecutor.submit(runnable);
        }
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    protected SessionTracker setLifecycleCallback(LifecycleCallback lifecycleCallback) {
        this.lifecycleCallback = lifecycleCallback;
        return this;
    }

    protected static long getEventPostDelay() {
        return eventPostDelay;
    }

    protected static void setEventPostDelay(long eventPostDelay) {
        SessionTracker.eventPostDelay = eventPostDelay;
    }

    protected void checkNotificationSettings(Context context) {

        RequestRunnable.ResponseHandler<Void> responseHandler = new RequestRunnable.ResponseHandler<Void>() {

            @Override
            public void onSuccess(int responseCode, Void result) {
            }

            @Override
            public void onFailure(int responseCode, Error e) {
            }
        };

        // The runnable is created even when the check is switched off; only the submit depends on
        // the flag.
        Runnable runnable = new RequestRunnable.CheckNotificationSettingsRunnable(context, responseHandler);
        if(checkNotificationSettings) {
            runnableExecutor.submit(runnable);
        }
    }

    protected static void setCheckNotificationSettings(boolean value) {
        checkNotificationSettings = value;
    }
}
