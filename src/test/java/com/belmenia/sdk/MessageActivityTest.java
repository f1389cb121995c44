/*
 * Robolectric tests of MessageActivity against the test server. They cover opening a message by
 * object or by id, loading text pages or link URLs into the WebView, and logging the impression.
 * They also cover marking the message read, toggling the share item, leaving for non-web links and
 * showing the error layout when a fetch fails. event and requestCount search a stored device's
 * logs under its monitor.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toolbar;

import com.belmenia.R;
import com.evnetix.stubs.DeviceApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;


@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest extends SdkTestBase {

    @Test
    public void messageShowsItsPageCountsAnImpressionAndIsMarkedRead() throws Exception {
        int before = server.devices("key-harbour").size();
        Carnival.startEngine(application, "key-harbour");
        Message welcome = messages().get(0);
        DeviceApiServer.StoredDevice device = awaitNewDevice("key-harbour", before);
        // The unread count before opening, so the test can expect exactly one fewer after the read
        // mark.
        int unread = device.unreadCount();

        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.intentForMessage(application, new Bundle(), welcome)).setup().get();
        // The shadow records the last loadDataWithBaseURL call, whose data, base URL and history
        // URL are checked below.
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        await("the page", () -> webView.getLastLoadDataWithBaseURL() != null);
        await("the impression and the read mark", () -> event(device, "2002") != null && device.unreadCount() == unread - 1);

        assertTrue(webView.getLastLoadDataWithBaseURL().data.contains("<h1>Welcome aboard</h1>"));
        assertTrue(webView.getLastLoadDataWithBaseURL().historyUrl.endsWith("/messages/msg-welcome.html"));
        assertEquals("relative links resolve against the page", webView.getLastLoadDataWithBaseURL().historyUrl,
                webView.getLastLoadDataWithBaseURL().baseUrl);
        JSONObject impression = event(device, "2002");
        assertEquals("2002", impression.getString("code"));
        assertEquals("msg-welcome", impression.getString("message_id"));
        CharSequence title = activity.getActionBar().getTitle();
        assertEquals("Welcome aboard", title.toString());
        // The title is a Spanned whose first ForegroundColorSpan must be white.
        assertEquals(Color.WHITE, ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        assertTrue("shareable", shareItemShown(activity));
    }

    @Test
    public void messageIsFetchedByIdAndLinkMessagesLoadTheirUrl() throws Exception {
        int before = server.devices("key-harbour").size();
        Carnival.startEngine(application, "key-harbour");
        // Loads the message list first, which fills the message cache that the open by id reads.
        messages();
        DeviceApiServer.StoredDevice device = awaitNewDevice("key-harbour", before);

        // One open by id of an unread text message asks for its page and marks it read once.
        MessageActivity text = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.intentForMessage(application, new Bundle(), "msg-welcome")).setup().get();
        ShadowWebView textView = shadowOf((WebView) text.findViewById(R.id.webView));
        await("the page and the read mark", () -> textView.getLastLoadDataWithBaseURL() != null
                && requestCount(device, "/messages/mark_as_read.json") > 0);
        // Draining the SDK queue and the main looper twice lets follow-up work run, so a duplicate
        // page request or read mark would be counted.
        SdkQueue.drain();
        shadowOf(Looper.getMainLooper()).idle();
        SdkQueue.drain();
        assertEquals("page requests", 1, requestCount(device, "/messages/msg-welcome.html"));
        assertEquals("read marks", 1, requestCount(device, "/messages/mark_as_read.json"));
        Carnival.getInstance().clearMessageCache(); // so the held open below fetches it again

        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.intentForMessage(application, new Bundle(), "msg-sale")).setup().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        await("the link", () -> webView.getLastLoadedUrl() != null);

        // A link message loads its URL directly instead of page data.
        assertEquals("https://shop.example/sale", webView.getLastLoadedUrl());
        assertEquals("Spring sale", activity.getActionBar().getTitle().toString());
        assertFalse("not shareable", shareItemShown(activity));

        // The queue is held until the menu is built, so the fetched message arrives after it.
        CountDownLatch held = new CountDownLatch(1);
        // This task blocks until countDown, so the welcome fetch submitted by the next activity
        // waits behind it on the queue.
        Carnival.getInstance().getExecutorQueue().submit(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        MessageActivity welcome = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.intentForMessage(application, new Bundle(), "msg-welcome")).setup().get();
        assertFalse("no message yet", shareItemShown(welcome));
        held.countDown();
        await("the fetched message", () -> "Welcome aboard".contentEquals(welcome.getActionBar().getTitle()));
        // Idling the main looper lets the menu be rebuilt for the fetched message before the share
        // item is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("shareable once fetched", shareItemShown(welcome));
    }

    /**
     * Returns the first logged event with the given code, or null while none is logged yet, so it
     * can be polled.
     */
    static JSONObject event(DeviceApiServer.StoredDevice device, String code) {
        synchronized (device) {
            for (JSONObject event : device.events) {
                if (code.equals(event.optString("code"))) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Counts logged requests whose text ends with the given path; for example, the page fetch
     * matches /messages/msg-welcome.html.
     */
    private static int requestCount(DeviceApiServer.StoredDevice device, String pathEnd) {
        synchronized (device) {
            int count = 0;
            for (String request : device.requests) {
                count += request.endsWith(pathEnd) ? 1 : 0;
            }
            return count;
        }
    }

    /** Whether the action bar's own menu shows the share item. */
    private static boolean shareItemShown(MessageActivity activity) {
        // Looks up the framework Toolbar by the platform's action_bar id in the decor view.
        Toolbar bar = activity.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar", "id", "android"));
        return bar.getMenu().findItem(R.id.menu_item_share).isVisible();
    }

    @Test
    public void nonHttpContentLeavesAsADeepLink() throws Exception {
        Carnival.startEngine(application, "key-harbour");
        // A link message with a custom-scheme URL, already marked read.
        Message deepLink = new Message(new JSONObject("{\"id\":\"m-dl\",\"title\":\"Go\",\"type\":\"link_message\","
                + "\"url\":\"harbour://sale\",\"is_read\":true}"));

        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.intentForMessage(application, new Bundle(), deepLink)).setup().get();

        // Such a URL is handed to the system as an ACTION_VIEW intent, and the activity finishes
        // instead of loading it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("harbour://sale"), started.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedFetchShowsTheErrorLayoutAndRefreshHidesIt() throws Exception {
        // The endpoint is switched before start so the fetch by id fails and the error layout
        // appears.
        SdkProxy.setEndpointUrl("http://127.0.0.1:9");
        Carnival.startEngine(application, "key-harbour");

        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.intentForMessage(application, new Bundle(), "msg-sale")).setup().get();
        View errorLayout = activity.findViewById(R.id.errorLayout);
        await("the error", () -> errorLayout.getVisibility() == View.VISIBLE);

        // Refresh hides the error layout again; the test only waits for it to be gone.
        activity.findViewById(R.id.refreshButton).performClick();
        await("the error to go", () -> errorLayout.getVisibility() == View.GONE);
    }
}
