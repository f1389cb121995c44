/*
 * Robolectric tests of the SDK engine's lifecycle and its device registration, run against the
 * device API server from SdkTestBase. The server keeps devices from earlier tests, so each test
 * reads a device count first. It then waits for a device beyond that count. recorder turns a
 * handler's outcome into a string the tests can poll.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evnetix.showcase.LoginActivity;
import com.evnetix.stubs.DeviceApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CarnivalEngineTest extends SdkTestBase {

    @Test
    public void engineStartsOnceAndStopsForANewKeyAndUrl() throws Exception {
        // The second start, with another key, is ignored: the engine keeps the first key.
        Carnival.startEngine(application, "key-harbour");
        Carnival.startEngine(application, "key-lantern");
        assertTrue(Carnival.getInstance().isStarted());
        assertEquals("key-harbour", Carnival.getInstance().getAppKey());
        assertEquals(application, Carnival.getInstance().getApplicationContext());

        // Setting the endpoint to the URL already in use leaves the engine running, while
        // switching to a different URL stops it.
        SdkProxy.setEndpointUrl(server.url());
        assertTrue("the same URL leaves the engine running", Carnival.getInstance().isStarted());
        SdkProxy.setEndpointUrl("http://127.0.0.1:9");
        assertFalse(Carnival.getInstance().isStarted());
    }

    @Test
    public void appsChosenInTurnRegisterADeviceEach() throws Exception {
        int harbour = server.devices("key-harbour").size();
        int lantern = server.devices("key-lantern").size();
        AtomicReference<String> done = new AtomicReference<>();

        Carnival.startEngine(application, "key-harbour");
        Carnival.setUserId("a@example.com", recorder(done));
        await("user id on harbour", () -> "ok".equals(done.get()));
        Carnival.stopEngine();
        // Reset so the next await does not pass on the first app's stale result.
        done.set(null);
        Carnival.startEngine(application, "key-lantern");
        Carnival.setUserId("b@example.com", recorder(done));
        await("user id on lantern", () -> "ok".equals(done.get()));

        // Each app key gets its own new device, carrying the user id set while that key was active
        // and a device id of its own.
        DeviceApiServer.StoredDevice first = awaitNewDevice("key-harbour", harbour);
        DeviceApiServer.StoredDevice second = awaitNewDevice("key-lantern", lantern);
        assertEquals("a@example.com", first.json.getString("user_id"));
        assertEquals("b@example.com", second.json.getString("user_id"));
        assertNotEquals(first.json.getString("id"), second.json.getString("id"));
    }

    @Test
    public void firstActivityStartRegistersTheDeviceAndItsNotificationSetting() throws Exception {
        int before = server.devices("key-harbour").size();
        Carnival.startEngine(application, "key-harbour");
        // The engine is stopped and started again before any activity runs; registration is still
        // expected once the activity is set up.
        Carnival.stopEngine();
        Carnival.startEngine(application, "key-harbour");

        Robolectric.buildActivity(LoginActivity.class).setup();

        DeviceApiServer.StoredDevice device = awaitNewDevice("key-harbour", before);
        await("the notification setting", () -> device.json.has("notifications_allowed"));
        JSONObject json = device.json;
        assertEquals("Android", json.getString("os_name"));
        assertEquals(1, json.getInt("notifications_allowed"));
        String path = "/v7/devices/" + json.getString("id") + ".json";
        await("the session start", () -> device.events.size() > 0);
        // The request log is read while holding the device's monitor. The first request is the
        // POST that creates the device and the second is the PATCH to its own path.
        synchronized (device) {
            assertEquals("POST /v7/devices.json", device.requests.get(0));
            assertEquals("PATCH " + path, device.requests.get(1));
            assertEquals("one tracker, one session start", 1, device.events.size());
        }
        // The id the server assigned is also the one cached on the device side.
        assertEquals(json.getString("id"), Device.fromCache().getDeviceId());
    }

    @Test
    public void lookupOfAnUnknownDeviceRegistersItAgain() throws Exception {
        Carnival.startEngine(application, "key-harbour");
        int before = server.devices("key-harbour").size();
        // Sets up a local device with an id the server does not know.
        new Device("device-gone").setDeviceId("device-gone");
        AtomicReference<Device> registered = new AtomicReference<>();

        // The update runs on the engine's executor queue and is expected to end in a fresh
        // registration, whose device the handler receives.
        Carnival.getInstance().getExecutorQueue().submit(new RequestRunnable.UpdateDeviceRunnable(
                new RequestRunnable.ResponseHandler<Device>() {
                    @Override
                    public void onSuccess(int statusCode, Device device) {
                        registered.set(device);
                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                    }
                }));

        await("registration", () -> registered.get() != null);
        DeviceApiServer.StoredDevice device = awaitNewDevice("key-harbour", before);
        assertEquals(device.json.getString("id"), registered.get().getDeviceId());
    }

    /**
     * Reports success as ok and a failure as failed: followed by the error's message; tests poll
     * the reference for either.
     */
    static Carnival.CarnivalHandler<Void> recorder(AtomicReference<String> result) {
        return new Carnival.CarnivalHandler<Void>() {
            @Override
            public void onSuccess(Void value) {
                result.set("ok");
            }

            @Override
            public void onFailure(java.lang.Error error) {
                result.set("failed: " + error.getMessage());
            }
        };
    }
}
