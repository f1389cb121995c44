/*
 * Keeps the SDK's shared state in one lazily created instance behind static calls. startEngine
 * records the application context and app key, gives the preference store that context and hooks a
 * SessionTracker into the application's activity lifecycle. stopEngine clears the started flag,
 * the cached device, the shared API client and the message cache. The setter, location,
 * message-list and read calls each wrap a RequestRunnable, submit it to the single executor queue,
 * and adapt its ResponseHandler to the caller's handler where one is given. The notification
 * managers and the tracker share that queue, and InAppMessages shows broadcast messages over the
 * foreground activity.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's entry point. One instance owns the request queue, the notification managers, the
 * session tracker and the message cache; startEngine gives it the application and its key.
 */
public class Carnival {

    private static final Logger logger = new Logger();
    /**
     * Created under the class lock in getInstance and never replaced, so every static call sees
     * the same object.
     */
    private static Carnival instance;

    /**
     * The one queue given to all request runnables, to both notification managers and to the
     * session tracker.
     */
    private final LockingExecutorService executorQueue = new LockingExecutorService();
    private final IntentProvider intentProvider = new IntentProvider();
    private final NotificationConfig notificationConfig = new NotificationConfig();
    private final NotificationReceivedManager notificationReceivedManager =
            new NotificationReceivedManager(intentProvider, executorQueue);
    private final NotificationTappedManager notificationTappedManager =
            new NotificationTappedManager(intentProvider, executorQueue);
    /**
     * Keyed by message id; a later message with the same id replaces the earlier one.
     */
    private final Map<String, Message> messageCache = new ConcurrentHashMap<>();

    private Context applicationContext;
    private Application trackedApplication;
    private SessionTracker sessionTracker;
    private String appKey;
    private boolean started;
    private boolean inAppNotificationsEnabled = true;
    private boolean geoIPTrackingDefaultEnabled = true;

    /**
     * Public callbacks for callers; forward adapts the queue's ResponseHandler to this form and
     * drops the status code.
     */
    public interface CarnivalHandler<T> {
        void onSuccess(T value);

        void onFailure(java.lang.Error error);
    }

    public interface MessagesHandler {
        void onSuccess(ArrayList<Message> messages);

        void onFailure(java.lang.Error error);
    }

    public interface TrackHandler {
        void onSuccess();

        void onFailure(java.lang.Error error);
    }

    /**
     * Synchronized so two threads calling first cannot create two instances.
     */
    public static synchronized Carnival getInstance() {
        if (instance == null) {
            instance = new Carnival();
        }
        return instance;
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * Starts the SDK for the given app key. A start while started does nothing.
     */
    public static void startEngine(Context context, String appKey) {
        Carnival carnival = getInstance();
        // Locking on the instance orders starts against each other, against stopEngine's flag
        // reset and against isStarted, which is synchronized on the same object.
        synchronized (carnival) {
            // A second start keeps the first context and app key, even if the new key differs.
            if (carnival.started) {
                return;
            }
            carnival.applicationContext = context.getApplicationContext();
            carnival.appKey = appKey;
            PreferenceStore.setContext(carnival.applicationContext);
            // getApplicationContext of an app component yields its Application, which this cast
            // requires.
            carnival.trackSessions((Application) carnival.applicationContext);
            // started turns true only after every step above, so a throw partway leaves the engine
            // unstarted and a later start tries again.
            carnival.started = true;
        }
    }

    /**
     * Ends the started state; the cached device, the shared client and the cached messages go
     * with it, so the next start registers afresh against the base URL of that time.
     */
    public static void stopEngine() {
        Carnival carnival = getInstance();
        synchronized (carnival) {
            // The session tracker stays registered, so a later start on the same application
            // reuses it through trackSessions' identity check.
            carnival.started = false;
        }
        Device.clearCache();
        RequestRunnable.setApiClient(null);
        carnival.clearMessageCache();
    }

    public static void setDeviceToken(String token) {
        // No handler is taken, so the outcome of the token refresh is not reported to the caller.
        getInstance().executorQueue.submit(new RequestRunnable.RefreshFcmTokenRunnable(token));
    }

    public static void setUserId(String userId, CarnivalHandler<Void> handler) {
        getInstance().executorQueue.submit(new RequestRunnable.PutUserIdRunnable(userId, forward(handler)));
    }

    public static void setUserEmail(String userEmail, CarnivalHandler<Void> handler) {
        getInstance().executorQueue.submit(new RequestRunnable.PutUserEmailRunnable(userEmail, forward(handler)));
    }

    public static void getMessages(final MessagesHandler handler) {
        getInstance().executorQueue.submit(new RequestRunnable.GetMessagesRunnable(
                new RequestRunnable.ResponseHandler<List<Message>>() {
                    @Override
                    public void onSuccess(int statusCode, List<Message> messages) {
                        // Copied into a fresh ArrayList because the handler's signature asks for
                        // ArrayList while the runnable yields any List.
                        handler.onSuccess(new ArrayList<>(messages));
                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                        handler.onFailure(error);
                    }
                }));
    }

    public static void updateLocation(Location location) {
        getInstance().executorQueue.submit(new RequestRunnable.PostLocationRunnable(location));
    }

    public static void handleNotification(RemoteMessage remoteMessage) {
        Carnival carnival = getInstance();
        carnival.notificationReceivedManager.onMessageReceived(carnival.applicationContext, remoteMessage);
    }

    public static void registerMessageImpression(CarnivalImpressionType type, Message message) {
        // The impression becomes a session event whose code comes from the type
        // (IMPRESSION_TYPE_DETAIL_VIEW gives "2002") and is tagged with the message id.
        SessionEvent impression = new SessionEvent(type.getEventCode());
        impression.setMessageId(message.getMessageID());
        // Stored through the session tracker, so startEngine must have run first.
        getInstance().logEvent(impression);
    }

    public static void setMessageRead(Message message, CarnivalHandler<Void> handler) {
        getInstance().executorQueue.submit(new RequestRunnable.PostMessagesMarkAsReadRunnable(
                Collections.singletonList(message), forward(handler)));
    }

    /**
     * Wraps a handler that may be null: status codes are dropped, and a null handler turns both
     * outcomes into no-ops.
     */
    private static <T> RequestRunnable.ResponseHandler<T> forward(final CarnivalHandler<T> handler) {
        return new RequestRunnable.ResponseHandler<T>() {
            @Override
            public void onSuccess(int statusCode, T value) {
                if (handler != null) {
                    handler.onSuccess(value);
                }
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };
    }

    /**
     * One SessionTracker per application: it follows the activities, the notification taps, and
     * shows in-app messages over the activity in the foreground.
     */
    private void trackSessions(Application application) {
        // Identity check: a restart with the same application keeps the existing tracker, so its
        // callbacks are never registered twice for it.
        if (application == trackedApplication) {
            return;
        }
        trackedApplication = application;
        // The tracker shares the SDK's queue and gets InAppMessages to drive in-app display for
        // each activity.
        sessionTracker = new SessionTracker(application, executorQueue).setLifecycleCallback(new InAppMessages());
        application.registerActivityLifecycleCallbacks(sessionTracker);
        notificationTappedManager.addListener(sessionTracker);
    }

    /**
     * Listens, while an activity is in the foreground, for in-app messages to show and for taps
     * on the banner.
     */
    private class InAppMessages implements SessionTracker.LifecycleCallback {
        /**
         * Both receivers are set in onActivityStarted and cleared together in onActivityPaused, so
         * checking messageReceiver alone is enough when unregistering.
         */
        private BroadcastReceiver messageReceiver;
        private BroadcastReceiver interactionReceiver;

        @Override
        public void onActivityStarted(final Activity activity) {
            // Unregisters any receivers left from a previous activity first, so a start without a
            // matching pause never leaves two sets registered.
            onActivityPaused(activity);
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
            messageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Message message = intent.getParcelableExtra("com.belmenia.sdk.PARCELABLE_MESSAGE");
                    if (message != null) {
                        showInAppNotification(activity, message);
                    }
                }
            };
            broadcastManager.registerReceiver(messageReceiver, new IntentFilter(Global.CARNIVAL_MESSAGE_RECEIVED));
            // Taps on the banner return as CARNIVAL_IN_APP_TAPPED broadcasts, which this receiver
            // handles for the same activity.
            interactionReceiver = new InAppInteractionReceiver().setActivity(activity);
            broadcastManager.registerReceiver(interactionReceiver, new IntentFilter(Global.CARNIVAL_IN_APP_TAPPED));
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // LocalBroadcastManager.getInstance returns one manager per application, so any
            // activity here reaches the manager the receivers were registered with.
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
            if (messageReceiver != null) {
                broadcastManager.unregisterReceiver(messageReceiver);
                broadcastManager.unregisterReceiver(interactionReceiver);
                messageReceiver = null;
                interactionReceiver = null;
            }
        }

        private void showInAppNotification(final Activity activity, final Message message) {
            new InAppNotification.Builder(activity)
                    .setTitle(message.getTitle())
                    .setText(message.getText())
                    .setImageUrl(message.getImageURL())
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The tap is broadcast locally rather than handled here, so the
                            // interaction receiver registered for the foreground activity handles
                            // it; it carries both the id and the whole message.
                            Intent tapped = new Intent(Global.CARNIVAL_IN_APP_TAPPED);
                            tapped.putExtra("com.belmenia.sdk.MESSAGE_ID", message.getMessageID());
                            tapped.putExtra("com.belmenia.sdk.PARCELABLE_MESSAGE", message);
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(tapped);
                        }
                    })
                    .build()
                    .show();
        }
    }

    public String getAppKey() {
        return appKey;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public NotificationConfig getNotificationConfig() {
        return notificationConfig;
    }

    RunnableExecutor getExecutorQueue() {
        return executorQueue;
    }

    SessionTracker getSessionTracker() {
        return sessionTracker;
    }

    NotificationTappedManager getNotificationTappedManager() {
        return notificationTappedManager;
    }

    /**
     * ConcurrentHashMap takes no null keys or values, so a message must have an id to be cached.
     */
    void putCachedMessage(Message message) {
        if (message != null) {
            messageCache.put(message.getMessageID(), message);
        }
    }

    Message getCachedMessage(String messageId) {
        // ConcurrentHashMap.get throws on a null key, so a null id returns null instead.
        return messageId == null ? null : messageCache.get(messageId);
    }

    void clearMessageCache() {
        messageCache.clear();
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public boolean isInAppNotificationsEnabled() {
        return inAppNotificationsEnabled;
    }

    public boolean isGeoIPTrackingDefaultEnabled() {
        return geoIPTrackingDefaultEnabled;
    }

    void logEvent(Event event) {
        sessionTracker.saveEvent(event);
    }
}
