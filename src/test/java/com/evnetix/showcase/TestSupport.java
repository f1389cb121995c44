package com.evnetix.showcase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmenia.sdk.SdkProxy;
import com.belmenia.sdk.SdkQueue;
import com.evnetix.showcase.networking.WebServicesHandler;
import com.evnetix.stubs.DeviceApiServer;
import com.evnetix.stubs.WebApiServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the stub servers once per test JVM and waits for work that ends on the main thread.
 */
public final class TestSupport {
    private static DeviceApiServer devices;
    private static WebApiServer web;

    private TestSupport() {
    }

    public static synchronized DeviceApiServer devices() throws Exception {
        if (devices == null) {
            devices = new DeviceApiServer(0);
        }
        return devices;
    }

    public static synchronized WebApiServer web() throws Exception {
        if (web == null) {
            web = new WebApiServer(0);
        }
        return web;
    }

    /**
     * Points the app at the stubs, as the endpoint screen's Save does, once the SDK has run the
     * requests earlier tests queued.
     */
    public static void useStubs() throws Exception {
        SdkQueue.drain();
        WebServicesHandler.setBaseUrl(web().url());
        SdkProxy.setEndpointUrl(devices().url());
    }

    /**
     * Runs the main looper, its clock going along with real time, until the condition holds, for
     * at most ten seconds.
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, 10, condition);
    }

    public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The in-app banner the SDK shows over the window, while it shows. */
    public static View banner() {
        return banner(null);
    }

    /** The shown banner with this title, or any shown banner for null. */
    public static View banner(String title) {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            TextView titleView = view.findViewById(R.id.titleTextView);
            if (view.findViewById(R.id.interactionButton) != null && view.getVisibility() == View.VISIBLE
                    && (title == null || title.contentEquals(titleView.getText()))) {
                return view;
            }
        }
        return null;
    }

    /** The texts of the shown TextViews (buttons too) under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
