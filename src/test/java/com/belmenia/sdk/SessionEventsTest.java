/*
 * Checks that session and custom events reach the device API server, survive in the event store,
 * and round-trip through their CSV form. The first test follows a foreground period from activity
 * setup to stop and expects a start and an end event sharing one session hash. The second saves an
 * event, lets a post fail and finds the event still stored. The last two feed valid and malformed
 * CSV to the parsers.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnetix.showcase.LoginActivity;
import com.evnetix.stubs.DeviceApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.ParseException;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionEventsTest extends SdkTestBase {

    @Test
    public void foregroundPeriodPostsSessionStartAndEnd() throws Exception {
        // Counting first lets awaitNewDevice return the device this engine start registers.
        int before = server.devices("key-lantern").size();
        Carnival.startEngine(application, "key-lantern");

        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        DeviceApiServer.StoredDevice device = awaitNewDevice("key-lantern", before);
        await("the start event", () -> device.events.size() == 1);
        // An event saved while a post is under way waits for the next one: let the post end first.
        SdkQueue.drain();
        // Pausing and stopping the activity ends the foreground period, which posts the end event.
        controller.pause().stop();

        await("start and end events", () -> device.events.size() == 2);
        JSONObject start = device.events.get(0);
        JSONObject end = device.events.get(1);
        // The start is expected with code 1100 and no value, the end with code 1000 and the
        // session length as value, under 30 seconds in a test this short.
        assertEquals("1100", start.getString("code"));
        assertFalse("a start has no value", start.has("value"));
        assertEquals("1000", end.getString("code"));
        assertTrue("the session's length in seconds", end.getLong("value") >= 0 && end.getLong("value") < 30);
        assertEquals(start.getString("session_hash"), end.getString("session_hash"));
    }

    @Test
    public void eventsOutliveARestartAndAFailedPost() throws Exception {
        SessionEvent event = new SessionEvent(SessionEvent.EVENT_IN_APP_TAP);
        event.setMessageId("msg-sale");
        new EventStoreImpl(application).saveEvent(event);

        // With the endpoint moved, the post below fails, and the saved event must stay in the
        // store.
        SdkProxy.setEndpointUrl("http://127.0.0.1:9");
        Carnival.startEngine(application, "key-lantern");
        EventStore restarted = new EventStoreImpl(application);
        // Runs the post synchronously on this thread against a store opened after the restart, so
        // the event is read back from storage.
        new RequestRunnable.PostEventsRunnable(restarted).run();

        // clearEvents returns the stored events and empties the store, so a second store finds
        // nothing.
        assertEquals(Collections.singletonList(event), new EventStoreImpl(application).clearEvents());
        assertTrue(new EventStoreImpl(application).clearEvents().isEmpty());
    }

    @Test
    public void sessionEventCsvRules() throws Exception {
        // A value and a session hash survive toCsv and createEventFromCsv unchanged.
        SessionEvent event = new SessionEvent(SessionEvent.EVENT_SESSION_END, 42L);
        event.setSessionHash("hash");
        assertEquals(event, SessionEvent.createEventFromCsv(event.toCsv()));

        // The token null reads as a null field, while empty fields make parsing fail; a record
        // tagged custom is refused by the session parser.
        SessionEvent empty = SessionEvent.createEventFromCsv("session,1100,5000,null,null,null,null");
        assertNull(empty.getValue());
        assertNull(empty.getMessageId());
        assertParseFails("session,1100,5000,0,,,");
        assertParseFails("custom,1100,5000,0,a,b,c");
        // Aa and BB share a String hash code, so this catches an equals that compares only hashes.
        assertNotEquals("equal hash codes alone are not equality", SessionEvent.createEventFromCsv("session,1100,5000,null,Aa,null,null"),
                SessionEvent.createEventFromCsv("session,1100,5000,null,BB,null,null"));
    }

    @Test
    public void customEventCsvRules() throws Exception {
        // A null source is accepted, and the comma inside the sku var must not split the CSV
        // record.
        CustomEvent event = new CustomEvent(null, "purchase", new JSONObject("{\"sku\":\"a,b\",\"qty\":2}"));
        CustomEvent read = CustomEvent.createEventFromCsv(event.toCsv());
        assertEquals("purchase", read.getValue());
        assertEquals(event.getVars(), read.getVars());

        assertNotEquals("equal hash codes alone are not equality", CustomEvent.createEventFromCsv("custom,Aa,1000,null,null"),
                CustomEvent.createEventFromCsv("custom,BB,1000,null,null"));
        // Saving to the store and reading back must keep the vars as well.
        List<Event> stored = storeAndRead(event);
        assertEquals(event.getVars(), ((CustomEvent) stored.get(0)).getVars());
        try {
            // A record whose last two fields are empty is refused with ParseException.
            CustomEvent.createEventFromCsv("custom,a,1,,");
            fail("three tokens are refused");
        } catch (ParseException expected) {
        }
        try {
            // A source outside the known set makes the constructor throw.
            new CustomEvent("Unknown Analytics", "x");
            fail("unknown sources are refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Each call opens a fresh store, so the event is read from storage, and clearEvents leaves the
     * store empty afterwards.
     */
    private List<Event> storeAndRead(Event event) {
        new EventStoreImpl(application).saveEvent(event);
        return new EventStoreImpl(application).clearEvents();
    }

    private static void assertParseFails(String csv) {
        try {
            SessionEvent.createEventFromCsv(csv);
            fail("parsed " + csv);
        } catch (ParseException expected) {
        }
    }
}
