/*
 * Robolectric tests of the device requests the SDK sends to the test server, and of how device
 * JSON and retry back-off are computed. Tests that hit the server wait on handler results or on a
 * new device. They then read the stored device under its monitor.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnetix.stubs.DeviceApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DeviceRequestsTest extends SdkTestBase {

    @Test
    public void tokenUserIdAndEmailArePatchedOntoTheDevice() throws Exception {
        int before = server.devices("key-harbour").size();
        Carnival.startEngine(application, "key-harbour");
        AtomicReference<String> email = new AtomicReference<>();

        Carnival.setDeviceToken("token-1");
        // A null handler is passed here; the test waits only on the calls that have handlers.
        Carnival.setUserId("user-7", null);
        Carnival.setUserEmail("user7@example.com", CarnivalEngineTest.recorder(email));
        await("the email", () -> email.get() != null);
        // Repeating the same token after the email is sent lets the request count show whether an
        // unchanged token goes out again.
        Carnival.setDeviceToken("token-1");
        AtomicReference<String> again = new AtomicReference<>();
        Carnival.setUserId("user-7", CarnivalEngineTest.recorder(again));
        await("the second user id", () -> again.get() != null);

        DeviceApiServer.StoredDevice device = awaitNewDevice("key-harbour", before);
        assertEquals("ok", email.get());
        assertEquals("token-1", device.json.getString("token"));
        assertEquals("user-7", device.json.getString("user_id"));
        assertEquals("user7@example.com", device.json.getString("user_email"));
        synchronized (device) {
            assertEquals("POST, token, id, email, id again: an unchanged token is not sent", 5, device.requests.size());
        }
    }

    @Test
    public void wrapperInfoSetBeforeAnyDeviceIsCachedReachesTheDevice() throws Exception {
        int before = server.devices("key-harbour").size();
        Carnival.startEngine(application, "key-harbour");

        // Runs on the test thread right after start, before the engine has a cached device; the
        // values must still end up on the registered device.
        new RequestRunnable.SetWrapperInfoRunnable("unity", "2.1").run();

        DeviceApiServer.StoredDevice device = awaitNewDevice("key-harbour", before);
        synchronized (device) {
            assertEquals("unity", device.json.getString("wrapper_name"));
            assertEquals("2.1", device.json.getString("wrapper_version"));
        }
    }

    @Test
    public void userIdFailureReachesTheHandler() throws Exception {
        // The endpoint is changed before the engine starts, so the user id request fails and the
        // handler receives a failure string.
        SdkProxy.setEndpointUrl("http://127.0.0.1:9");
        Carnival.startEngine(application, "key-harbour");
        AtomicReference<String> result = new AtomicReference<>();

        Carnival.setUserId("user-7", CarnivalEngineTest.recorder(result));

        await("the failure", () -> result.get() != null);
        assertTrue(result.get(), result.get().startsWith("failed: "));
    }

    @Test
    public void deviceAttributesAreReadByTheirTypes() throws Exception {
        Carnival.startEngine(application, "key-harbour");
        // One attribute per case: a string, an integer array, a plain integer, a date given as
        // 1500, and a type the reader does not know.
        JSONObject response = new JSONObject("{\"device\":{\"id\":\"device-x\",\"custom\":{"
                + "\"name\":{\"type\":\"string\",\"value\":\"Ann\"},"
                + "\"sizes\":{\"type\":\"integer\",\"value\":[1,2]},"
                + "\"age\":{\"type\":\"integer\",\"value\":3},"
                + "\"seen\":{\"type\":\"date\",\"value\":1500},"
                + "\"odd\":{\"type\":\"colour\",\"value\":1}}}}");

        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR")); // where "I" lowercases to a dotless i
        Device device;
        try {
            // The Turkish default locale checks that type names are matched without that locale's
            // case rules; finally restores the old locale for later tests.
            device = DeviceJSONBuilder.fillDevice(new Device(), response);
        } finally {
            Locale.setDefault(locale);
        }

        assertEquals("Ann", device.getAttribute("name").getValue());
        assertEquals("integer", device.getAttribute("sizes").toJson().getString("type"));
        assertEquals("integer", device.getAttribute("age").toJson().getString("type"));
        // A date value is read as seconds: 1500 becomes Date(1500000) in milliseconds, and toJson
        // writes 1500 back.
        assertEquals(new Date(1500000L), device.getAttribute("seen").getValue());
        assertEquals(1500, device.getAttribute("seen").toJson().getLong("value"));
        // An unknown type keeps its key but maps to a null attribute, and that key is then sent as
        // JSON null.
        assertTrue(device.getAttributes().containsKey("odd"));
        assertNull(device.getAttribute("odd"));
        assertEquals("device-x", device.getDeviceId());
        JSONObject sent = new DeviceJSONBuilder(device).addAllAttributes().toJson().getJSONObject("device").getJSONObject("custom");
        assertEquals(JSONObject.NULL, sent.get("odd"));
    }

    @Test
    public void backOffGrowsByHalfWithinItsRandomRangeUpToAMinute() {
        // Over the range 500 ± 50%, a fraction of 0 picks the low end, 250, and a fraction of
        // 0.999 picks the high end, 750.
        assertEquals(250, RequestRunnable.getRandomValueFromInterval(0.5, 0, 500));
        assertEquals(750, RequestRunnable.getRandomValueFromInterval(0.5, 0.999, 500));

        RequestRunnable<Void> request = new RequestRunnable.PostMessageMarkAsReadRunnable("msg-1");
        // The base grows by half on each call (500, 750, 1125), and each result lies within ±50%
        // of it; for example, 1125 gives 562 to 1688.
        long[][] ranges = {{250, 750}, {375, 1125}, {562, 1688}};
        for (long[] range : ranges) {
            long next = request.nextBackOffMillis();
            assertTrue(next + " in " + range[0] + ".." + range[1], next >= range[0] && next <= range[1]);
        }
        // Twenty more calls push the base past the one-minute cap, so the value settles at 60000 ±
        // 50%.
        for (int i = 0; i < 20; i++) {
            request.nextBackOffMillis();
        }
        long capped = request.nextBackOffMillis();
        assertTrue(String.valueOf(capped), capped >= 30000 && capped <= 90000);
    }
}
