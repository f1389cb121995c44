/*
 * Drives the SDK's push handling under Robolectric. Pushes built from key-value data enter through
 * FcmService, Carnival.handleNotification or a NotificationReceivedManager. The tests then check
 * the posted notification, the local broadcast, the activity a tap or action button starts, and
 * the session event that follows. Other tests exercise single pieces: NotificationBundle parsing,
 * the tap-intent priority in NotificationTappedIntentBuilder, and CarnivalNotificationExtender's
 * sound, badge and vibrate rules. Most tests start the engine under one app key, and the
 * notification config lives on the Carnival singleton, so the After hook resets what tests change
 * there.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evnetix.showcase.AppListActivity;
import com.evnetix.showcase.LoginActivity;
import com.evnetix.stubs.DeviceApiServer;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends SdkTestBase {

    /**
     * Runs after every test because setSilencer and addAction change the config held by the
     * Carnival singleton, which would otherwise carry a silencer or an action category into the
     * next test.
     */
    @After
    public void clearConfig() {
        Carnival.getInstance().getNotificationConfig().setSilencer(null);
        Carnival.getInstance().getNotificationConfig().actionCategories.clear();
    }

    /**
     * Robolectric's shadow of the system notification manager, whose list holds what the SDK has
     * posted.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Builds an FCM message from alternating keys and values, e.g. push("alert", "Hi", "_nid",
     * "n-1") adds alert=Hi and _nid=n-1; an odd count makes the last key read past the array and
     * throw.
     */
    private static RemoteMessage push(String... keyValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm");
        for (int i = 0; i < keyValues.length; i += 2) {
            builder.addData(keyValues[i], keyValues[i + 1]);
        }
        return builder.build();
    }

    @Test
    public void pushPostsTheNotificationAndBroadcastsItsMessage() throws Exception {
        Carnival.startEngine(application, "key-harbour");
        // Registers a button for category "offer"; a push naming that category gets it as its
        // first action, which the check on actions[0] relies on.
        Carnival.getInstance().getNotificationConfig().addAction("offer", 0, "Later",
                new Intent(application, AppListActivity.class), PendingIntent.FLAG_IMMUTABLE);
        List<String> broadcast = new ArrayList<>();
        // The SDK announces a handled message through the local broadcast manager under this
        // action, with the id taken from _st's mid in the MESSAGE_ID extra.
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getStringExtra("com.belmenia.sdk.MESSAGE_ID"));
            }
        }, new IntentFilter("com.belmenia.MessageIntent"));

        // _st is JSON holding the message id and an image URL on the test server, which becomes
        // the big picture; the test waits for the broadcast rather than assuming it arrives during
        // the call.
        new FcmService().onMessageReceived(push("title", "Spring sale", "alert", "20% off everything",
                "badge", "3", "sound", "chime.mp3", "category", "offer", "_nid", "n-1",
                "_st", "{\"mid\":\"msg-sale\",\"image_url\":\"" + server.url() + "/images/FF8F00.png\"}"));
        await("the broadcast", () -> !broadcast.isEmpty());

        assertEquals(1, notifications().size());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Spring sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("20% off everything", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull("the _st image as big picture", notification.extras.get(Notification.EXTRA_PICTURE));
        // The badge string "3" becomes the notification's number.
        assertEquals(3, notification.number);
        // With no channel named in the push, the SDK posts to channel_default and also creates
        // that channel on the manager.
        assertEquals("channel_default", notification.getChannelId());
        assertNotNull(((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("channel_default"));
        assertEquals("Later", notification.actions[0].title.toString());
        assertEquals("msg-sale", broadcast.get(0));
    }

    @Test
    public void tapOpensTheMessageAndTheNextSessionCarriesTheNotification() throws Exception {
        // Counted before the engine starts so awaitNewDevice can pick out the device this run
        // registers.
        int before = server.devices("key-harbour").size();
        Carnival.startEngine(application, "key-harbour");
        Carnival.handleNotification(push("alert", "Your order shipped", "_nid", "n-42", "_st", "{\"mid\":\"msg-read\"}"));
        Notification notification = notifications().getAllNotifications().get(0);

        // Sending the content intent stands for the user's tap; the started activity shows up
        // asynchronously, hence the await.
        notification.contentIntent.send();
        await("the tap", () -> shadowOf(application).peekNextStartedActivity() != null);

        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("msg-read", opened.getStringExtra("com.belmenia.sdk.MESSAGE_ID"));
        // The tap also stores n-42 on the session tracker, which is how the next session start can
        // report it.
        assertEquals("n-42", Carnival.getInstance().getSessionTracker().getSessionNotificationId());
        // Starting an activity begins a session, and that session's first event must carry the
        // tapped notification's id.
        Robolectric.buildActivity(LoginActivity.class).setup();
        DeviceApiServer.StoredDevice device = awaitNewDevice("key-harbour", before);
        await("the session start", () -> device.events.size() > 0);
        assertEquals("n-42", device.events.get(0).getString("notification_id"));
    }

    @Test
    public void actionButtonTapFiresTheActionsIntent() throws Exception {
        Carnival.startEngine(application, "key-harbour");
        // Category "reply" maps to a button whose intent opens AppListActivity; sending
        // actions[0]'s intent must start exactly that activity.
        Carnival.getInstance().getNotificationConfig().addAction("reply", 0, "Browse",
                new Intent(application, AppListActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Carnival.handleNotification(push("alert", "New apps", "category", "reply", "_nid", "n-7"));

        notifications().getAllNotifications().get(0).actions[0].actionIntent.send();
        await("the action", () -> shadowOf(application).peekNextStartedActivity() != null);

        assertEquals(AppListActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void silencerStopsPostingButNotDeepLinksAndMayNotMakeRequests() throws Exception {
        Carnival.startEngine(application, "key-harbour");
        AtomicInteger refusal = new AtomicInteger();
        // The silencer submits a device request to the SDK queue; the test expects its failure
        // handler to have run with status -1 by the time handleNotification returns.
        Carnival.getInstance().getNotificationConfig().setSilencer(new NotificationSilencer() {
            @Override
            public boolean isSilent(Context context, Bundle bundle) {
                Carnival.getInstance().getExecutorQueue().submit(new RequestRunnable.GetDeviceRunnable(
                        new RequestRunnable.ResponseHandler<Device>() {
                            @Override
                            public void onSuccess(int statusCode, Device device) {
                            }

                            @Override
                            public void onFailure(int statusCode, Error error) {
                                refusal.set(statusCode);
                            }
                        }));
                return true;
            }
        });

        Carnival.handleNotification(push("alert", "Quiet please"));
        // Silenced, so nothing is posted.
        assertEquals(0, notifications().size());
        assertEquals(-1, refusal.get());

        // A push with a _u deep link is posted even though the silencer answers true.
        Carnival.handleNotification(push("alert", "Open the sale", "_u", "harbour://sale"));
        assertEquals(1, notifications().size());
        Carnival.handleNotification(push("badge", "2", "_u", "harbour://sale"));
        assertEquals("neither title nor alert posts nothing", 1, notifications().size());
    }

    @Test
    public void listenersRunLockedAndSeeEveryPush() throws Exception {
        Carnival.startEngine(application, "key-harbour");
        LockingExecutorService executor = new LockingExecutorService();
        NotificationReceivedManager manager = new NotificationReceivedManager(new IntentProvider(), executor);
        List<String> seen = new ArrayList<>();
        manager.addListener(new NotificationReceivedListener() {
            @Override
            public void onNotificationReceived(Context context, Bundle bundle) {
                seen.add(bundle.getString("alert"));
                assertNull("locked while the listener runs", executor.submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                }));
            }
        });

        // Calls the manager directly, so the only listener is the one registered above.
        manager.onMessageReceived(application, push("alert", "Hello"));

        assertEquals("Hello", seen.get(0));
        assertNotNull("unlocked afterwards", executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }));
        // Shuts down the executor created for this test.
        executor.shutdownNow();
    }

    @Test
    public void payloadIsReadFromTheBundle() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("_st", "{\"mid\":42,\"image_url\":null}");
        bundle.putString("_nid", "n-1");
        NotificationBundle payload = new NotificationBundle(bundle);
        // A numeric mid comes back as the string "42", and a JSON null image_url as null.
        assertEquals("42", payload.getMessageIdFromPayload());
        assertNull(payload.getImageUrlFromPayload());
        // Without collapse_key the Android id is the hash of _nid; once collapse_key is set, its
        // hash is used instead.
        assertEquals("n-1".hashCode(), payload.generateAndroidNotificationID());
        bundle.putString("collapse_key", "sale");
        assertEquals("sale".hashCode(), payload.generateAndroidNotificationID());
        // Unparseable _st yields a null message id rather than an exception.
        bundle.putString("_st", "not json");
        assertNull(payload.getMessageIdFromPayload());
        // An empty _u still counts as a deep link.
        assertTrue(new NotificationBundle(push("_u", "")).isDeepLinkNotification());
    }

    @Test
    public void tapIntentPrefersDeepLinkThenBuilderThenRawIntentThenMessageThenLauncher() throws Exception {
        Carnival.startEngine(application, "key-harbour");
        NotificationConfig config = new NotificationConfig();
        IntentProvider provider = new IntentProvider();

        assertEquals(LoginActivity.class.getName(), target(provider, config, new Bundle()).getComponent().getClassName());
        Bundle withMessage = new Bundle();
        withMessage.putString("com.belmenia.sdk.MESSAGE_ID", "msg-1");
        assertEquals(MessageActivity.class.getName(), target(provider, config, withMessage).getComponent().getClassName());
        // Building twice with one builder must not pile intents onto its task stack: after two
        // builds it still holds two.
        NotificationTappedIntentBuilder reused = new NotificationTappedIntentBuilder(application, provider, new NotificationConfig());
        reused.build(withMessage);
        reused.build(withMessage);
        assertEquals("a second tap's stack is the launcher and its message", 2, reused.getTaskStackBuilder().getIntentCount());
        config.setDefaultContentIntent(new Intent(application, AppListActivity.class), 5, PendingIntent.FLAG_IMMUTABLE);
        assertEquals(AppListActivity.class.getName(), target(provider, config, withMessage).getComponent().getClassName());
        PendingIntent custom = PendingIntent.getBroadcast(application, 1, new Intent("custom"), PendingIntent.FLAG_IMMUTABLE);
        config.setContentIntentBuilder(new ContentIntentBuilder() {
            @Override
            public PendingIntent build(Context context, Bundle bundle) {
                return custom;
            }
        });
        // The custom PendingIntent is returned as is, so it is compared directly instead of
        // through target.
        assertEquals(custom, new NotificationTappedIntentBuilder(application, provider, config).build(withMessage));
        withMessage.putString("_u", "harbour://sale");
        // The config still holds the default intent and the custom builder, yet the deep link
        // yields an ACTION_VIEW intent on the _u URI.
        Intent deepLink = target(provider, config, withMessage);
        assertEquals(Intent.ACTION_VIEW, deepLink.getAction());
        assertEquals(Uri.parse("harbour://sale"), deepLink.getData());
    }

    /**
     * Builds the tap PendingIntent and returns the Intent Robolectric saved inside it, so tests
     * can inspect its component, action or data.
     */
    private Intent target(IntentProvider provider, NotificationConfig config, Bundle bundle) {
        PendingIntent pendingIntent = new NotificationTappedIntentBuilder(application, provider, config).build(bundle);
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void extenderSetsRawOrUriSoundsAndBadgeAndVibratesWhenSilent() throws Exception {
        Carnival.startEngine(application, "key-harbour");
        Bundle bundle = new Bundle();
        bundle.putString("alert", "a");
        bundle.putString("sound", "default");
        bundle.putInt("badge", 7);

        // From O on the channel carries the sound, so the builder records what it was given.
        RecordingBuilder builder = extended(bundle);
        assertNull("default leaves the sound to the defaults", builder.sound);
        // An int badge of 7 sets number, just as the string badge does in the push test.
        assertEquals(7, builder.build().number);

        bundle.putString("sound", "content://media/ring.ogg");
        // A content URI sound is passed on with its file extension removed: ring.ogg becomes ring.
        assertEquals(Uri.parse("content://media/ring"), extended(bundle).sound);

        ((android.media.AudioManager) application.getSystemService(Context.AUDIO_SERVICE))
                .setRingerMode(android.media.AudioManager.RINGER_MODE_VIBRATE);
        // In vibrate ringer mode the extender sets no sound and uses the vibrate and lights
        // defaults instead.
        builder = extended(bundle);
        assertNull(builder.sound);
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, builder.defaults);
    }

    /**
     * Applies CarnivalNotificationExtender to a fresh RecordingBuilder carrying bundle as its
     * extras.
     */
    private RecordingBuilder extended(Bundle bundle) {
        RecordingBuilder builder = new RecordingBuilder(application);
        builder.setExtras(bundle).extend(new CarnivalNotificationExtender());
        return builder;
    }

    /**
     * Keeps the last arguments given to setSound and setDefaults before delegating; channel "c"
     * plays no part in the assertions.
     */
    private static class RecordingBuilder extends NotificationCompat.Builder {
        Uri sound;
        int defaults;

        RecordingBuilder(Context context) {
            super(context, "c");
        }

        @Override
        public NotificationCompat.Builder setSound(Uri sound) {
            this.sound = sound;
            return super.setSound(sound);
        }

        @Override
        public NotificationCompat.Builder setDefaults(int defaults) {
            this.defaults = defaults;
            return super.setDefaults(defaults);
        }
    }
}
