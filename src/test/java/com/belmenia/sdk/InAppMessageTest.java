/*
 * Robolectric tests of the in-app banner. It is shown at session start with the message the test
 * server offers and dismissed by its timer, by a swipe or by dismiss(); a tap opens the message.
 * Tests find the banner through TestSupport and advance time with the main looper's shadow, while
 * swipe synthesises a horizontal drag. configurationReceiverRegistered reports whether a
 * configuration-change receiver is still registered on the application.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belmenia.R;
import com.evnetix.showcase.LoginActivity;
import com.evnetix.showcase.TestSupport;
import com.evnetix.stubs.DeviceApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InAppMessageTest extends SdkTestBase {

    private static View banner() {
        return TestSupport.banner();
    }

    /**
     * Starts the engine and an activity, then waits until the session start has put a banner on
     * screen.
     */
    private Activity sessionWithBanner() throws Exception {
        Carnival.startEngine(application, "key-harbour");
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await("the in-app banner", () -> banner() != null);
        return activity;
    }

    @Test
    public void sessionStartShowsTheOfferedMessageUntilItsTimeout() throws Exception {
        sessionWithBanner();

        // The title and body come from the message the test server offers.
        assertEquals("Spring sale", ((TextView) banner().findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Everything is 20% off this week.", ((TextView) banner().findViewById(R.id.bodyTextView)).getText().toString());
        // Advancing the main looper six seconds runs the banner's timer, after which the banner is
        // expected to leave.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await("the banner to leave", () -> banner() == null);
    }

    @Test
    public void swipeDismissesTheBanner() throws Exception {
        sessionWithBanner();
        swipe(banner());

        await("the banner to leave", () -> banner() == null);
    }

    private static void swipe(View banner) {
        View button = banner.findViewById(R.id.interactionButton);
        long now = SystemClock.uptimeMillis();

        // The three events form one gesture sharing the down time now: the pointer moves from x 10
        // to 400 to 1000 over 100 ms at a constant y.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 400, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 1000, 10, 0));
    }

    @Test
    public void dismissedBannersEndTheirStateOnceAndShowAgain() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity activity = controller.get();
        AtomicInteger dismissals = new AtomicInteger();
        // The listener counts dismissals, so the test can check that each showing ends once.
        InAppNotification banner = new InAppNotification.Builder(activity).setTitle("Again")
                .setOnDismissListener(notification -> dismissals.incrementAndGet()).build();

        banner.show();
        await("the banner", () -> TestSupport.banner("Again") != null);
        banner.dismiss();
        // dismiss() must both remove the banner and report one dismissal before the banner is
        // shown again.
        await("the banner to leave", () -> TestSupport.banner("Again") == null && dismissals.get() == 1);
        banner.show();
        await("the banner again", () -> TestSupport.banner("Again") != null);

        swipe(TestSupport.banner("Again"));
        await("the swiped banner to leave", () -> TestSupport.banner("Again") == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Two dismissals in all: one from dismiss() and one from the swipe.
        assertEquals("the timer does not dismiss a swiped banner again", 2, dismissals.get());
        assertFalse("a swipe releases the receiver", configurationReceiverRegistered());

        InAppNotification detached = new InAppNotification.Builder(activity).setTitle("Detached").build();
        detached.show();
        await("the second banner", () -> TestSupport.banner("Detached") != null);
        // This banner is never dismissed, so only the owner's teardown can release its receiver.
        controller.pause().stop().destroy();
        assertFalse("a detached owner releases the receiver", configurationReceiverRegistered());
    }

    private boolean configurationReceiverRegistered() {
        // Scans every receiver registered on the application for the configuration-changed action.
        for (ShadowApplication.Wrapper wrapper : shadowOf(application).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction(Intent.ACTION_CONFIGURATION_CHANGED)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anImageUrlThatIsNoImageStillShowsTheBanner() throws Exception {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no image decodes to null

        // The URL points at a page on the web test server that is not an image, so decoding fails
        // and the banner must show without an image.
        new InAppNotification.Builder(activity).setTitle("No image")
                .setImageUrl(TestSupport.web().url() + "/web/v1/user/auth/auth0p").build().show();

        await("the banner", () -> TestSupport.banner("No image") != null);
    }

    @Test
    public void tapLogsTheInAppTapAndOpensTheMessage() throws Exception {
        int before = server.devices("key-harbour").size();
        Activity activity = sessionWithBanner();
        DeviceApiServer.StoredDevice device = awaitNewDevice("key-harbour", before);

        // A click on the banner's interaction button both starts MessageActivity and logs an event
        // with code 2003 for the tapped message.
        banner().findViewById(R.id.interactionButton).performClick();
        // peek leaves the intent queued for the getNextStartedActivity call below.
        await("the message screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        await("the tap event", () -> MessageActivityTest.event(device, "2003") != null);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("msg-sale", opened.getStringExtra("com.belmenia.sdk.MESSAGE_ID"));
        JSONObject tap = MessageActivityTest.event(device, "2003");
        assertEquals("msg-sale", tap.getString("message_id"));
    }
}
