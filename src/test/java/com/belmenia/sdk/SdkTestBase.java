package com.belmenia.sdk;

import android.app.Application;

import com.evnetix.showcase.TestSupport;
import com.evnetix.stubs.DeviceApiServer;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each SDK test starts with the engine stopped, pointed at the device-API stand-in, and posting
 * events without delay.
 */
abstract class SdkTestBase {
    protected Application application;
    protected DeviceApiServer server;

    @Before
    public void pointAtStandIn() throws Exception {
        application = RuntimeEnvironment.getApplication();
        server = TestSupport.devices();
        TestSupport.useStubs();
        Carnival.stopEngine();
        SessionTracker.setEventPostDelay(0);
    }

    /** Waits for one more device than count under the key and returns it. */
    protected DeviceApiServer.StoredDevice awaitNewDevice(String appKey, int count) throws Exception {
        TestSupport.await("a device for " + appKey, () -> server.devices(appKey).size() > count);
        List<DeviceApiServer.StoredDevice> devices = server.devices(appKey);
        return devices.get(devices.size() - 1);
    }

    /** The stream's messages as Carnival.getMessages hands them over. */
    protected ArrayList<Message> messages() throws Exception {
        AtomicReference<ArrayList<Message>> received = new AtomicReference<>();
        Carnival.getMessages(new Carnival.MessagesHandler() {
            @Override
            public void onSuccess(ArrayList<Message> list) {
                received.set(list);
            }

            @Override
            public void onFailure(java.lang.Error error) {
            }
        });
        await("messages", () -> received.get() != null);
        return received.get();
    }

    protected static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        TestSupport.await(what, condition);
    }
}
