/*
 * Robolectric tests of the screens around the demo: startup reading stored endpoints and SDK key,
 * the endpoint screen, sign-in through a WebView, and the app list with its empty, signed-out,
 * time-out and logout cases. A session is modelled as a cookie that signIn sets for the web
 * server's URL, and setUp clears every cookie so no test inherits one. WebServicesHandler keeps
 * its base URL between calls, so later steps of a test see what earlier steps set, and setUp
 * points it back at the local web server. Results that arrive on the main thread are awaited with
 * TestSupport.await.
 */
package com.evnetix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belmenia.sdk.Carnival;
import com.evnetix.showcase.networking.WebServicesHandler;
import com.evnetix.stubs.DeviceApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseScreensTest {
    private ShowcaseApplication application;

    @Before
    public void setUp() throws Exception {
        application = (ShowcaseApplication) RuntimeEnvironment.getApplication();
        TestSupport.useStubs();
        com.belmenia.sdk.SdkProxy.stopEngine();
        // CookieManager hands out one process-wide instance, so without this cookies from one test
        // would reach the next.
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Sets, under the web server's URL, the cookie string the server's signIn returns for this
     * email; switching users means calling it again with another email.
     */
    private void signIn(String email) throws Exception {
        CookieManager.getInstance().setCookie(TestSupport.web().url(), TestSupport.web().signIn(email));
    }

    /**
     * The preferences file in which AppDemoActivity keeps the chosen app and the SDK key.
     */
    private SharedPreferences appPrefs() {
        return application.getSharedPreferences(AppDemoActivity.PREF_APP, Context.MODE_PRIVATE);
    }

    @Test
    public void startAppliesStoredEndpointsAndStartsTheEngineForTheStoredKey() throws Exception {
        DeviceApiServer devices = TestSupport.devices();
        // The first onCreate runs with no stored endpoints or key, so the default base URL applies
        // and the engine is not started.
        application.onCreate();
        assertEquals("defaults without stored endpoints", "https://web.api.example", WebServicesHandler.getBaseUrl());
        assertFalse(Carnival.getInstance().isStarted());

        application.getSharedPreferences(EndpointActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(EndpointActivity.KEY_WEB_URL, TestSupport.web().url())
                .putString(EndpointActivity.KEY_SDK_URL, devices.url()).commit();
        // The SDK key lives in the app preferences, apart from the endpoint preferences; both must
        // be stored before onCreate runs again.
        appPrefs().edit().putString(AppDemoActivity.KEY_SDK_KEY, "key-lantern").commit();
        int before = devices.devices("key-lantern").size();
        application.onCreate();

        assertEquals(TestSupport.web().url(), WebServicesHandler.getBaseUrl());
        assertEquals("key-lantern", Carnival.getInstance().getAppKey());
        // Registration is awaited only after an activity has been set up on top of the restarted
        // application.
        Robolectric.buildActivity(LoginActivity.class).setup();
        TestSupport.await("registration at the stored SDK URL", () -> devices.devices("key-lantern").size() > before);
    }

    @Test
    public void endpointScreenStoresPresetsAppliesTypedUrlsAndReturnsToLogin() throws Exception {
        EndpointActivity presets = Robolectric.buildActivity(EndpointActivity.class).setup().get();
        // A preset button applies its web URL at once, stores its device URL, and hands over to
        // login while finishing.
        presets.findViewById(R.id.staging_button).performClick();
        assertEquals("https://web.staging.api.example", WebServicesHandler.getBaseUrl());
        assertEquals("https://devices.staging.api.example", application.getSharedPreferences(EndpointActivity.PREFS_NAME,
                Context.MODE_PRIVATE).getString(EndpointActivity.KEY_SDK_URL, null));
        assertEquals(LoginActivity.class.getName(), shadowOf(presets).getNextStartedActivity().getComponent().getClassName());
        assertTrue(presets.isFinishing());

        EndpointActivity typed = Robolectric.buildActivity(EndpointActivity.class).setup().get();
        ((EditText) typed.findViewById(R.id.web_edit_text)).setText(TestSupport.web().url());
        // With only the web field filled, Save reports RESULT_CANCELED and the base URL is still
        // the staging one the first activity set, because the handler's value outlives that
        // activity.
        typed.findViewById(R.id.save_button).performClick();
        assertEquals("an empty field changes nothing", "https://web.staging.api.example", WebServicesHandler.getBaseUrl());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(typed).getResultCode());
        ((EditText) typed.findViewById(R.id.sdk_edit_text)).setText(TestSupport.devices().url());
        // Once both fields hold URLs, Save applies the web URL, stores the device URL and reports
        // RESULT_OK.
        typed.findViewById(R.id.save_button).performClick();
        assertEquals(TestSupport.web().url(), WebServicesHandler.getBaseUrl());
        assertEquals(Activity.RESULT_OK, shadowOf(typed).getResultCode());
        assertEquals("typed endpoints are kept for the next start", TestSupport.devices().url(), application.getSharedPreferences(
                EndpointActivity.PREFS_NAME, Context.MODE_PRIVATE).getString(EndpointActivity.KEY_SDK_URL, null));

        EndpointActivity back = Robolectric.buildActivity(EndpointActivity.class).setup().get();
        // Back from the endpoint screen also goes to login rather than only closing.
        back.onBackPressed();
        assertEquals(LoginActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInStoresTheUsersEmailAndOpensTheAppList() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The sign-in button's intent is replayed into a separately built Auth0LoginActivity,
        // since Robolectric records started activities without launching them.
        login.findViewById(R.id.auth0_sign_in_button).performClick();
        Intent signInIntent = shadowOf(login).getNextStartedActivity();
        Auth0LoginActivity activity = Robolectric.buildActivity(Auth0LoginActivity.class, signInIntent).setup().get();
        WebView webView = activity.findViewById(R.id.auth0_web_view);
        ShadowWebView shadowWebView = shadowOf(webView);
        // The WebView starts at the web server's auth0p path.
        assertEquals(TestSupport.web().url() + "/web/v1/user/auth/auth0p", shadowWebView.getLastLoadedUrl());

        signIn("demo@example.com");
        // With the cookie in place, a page start at the server's root URL is reported to the
        // WebView's client, as a redirect after login would be; that opens the app list and stores
        // the email.
        shadowWebView.getWebViewClient().onPageStarted(webView, TestSupport.web().url() + "/", null);

        assertEquals(AppListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        // The email is stored off the main thread, so it is polled for before being compared.
        TestSupport.await("the email", () -> prefs.getString(AppDemoActivity.KEY_USER, null) != null);
        assertEquals("demo@example.com", prefs.getString(AppDemoActivity.KEY_USER, null));
    }

    @Test
    public void appListShowsTheUsersAppsSortedAndATapChoosesOne() throws Exception {
        signIn("demo@example.com");
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // Rows appear only after the list request returns to the main thread, so their count is
        // polled for.
        TestSupport.await("the rows", () -> list.getChildCount() == 2);

        // Rows come in name order, Harbour before Lantern, each giving its name and then its
        // package text.
        assertEquals(List.of("Harbour", "com.example.harbour"), TestSupport.texts(list.getChildAt(0)));
        assertEquals(List.of("Lantern", "com.example.lantern"), TestSupport.texts(list.getChildAt(1)));
        TestSupport.await("a round icon", () -> ((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.imageView)).getDrawable() != null);

        View row = list.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // The tap goes through the RecyclerView as touch events at x 20 and the row's vertical
        // middle; a row with top 100 and height 80 gives y 140, and the up event follows the down
        // by 50 ms.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, y, 0));

        assertEquals(AppDemoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The tapped row's app JSON is what gets stored, so its app_key names the second row's
        // app.
        JSONObject saved = new JSONObject(appPrefs().getString(AppDemoActivity.KEY_APPLICATION, null));
        assertEquals("key-lantern", saved.getString("app_key"));
    }

    @Test
    public void appListShowsZeroAppsAndRefreshes() throws Exception {
        // For this email the web server lists no apps, so the list shows the zero-apps error.
        signIn("nobody@example.com");
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        TextView errorText = activity.findViewById(R.id.errorText);
        TestSupport.await("the error", () -> errorText.getText().length() > 0);
        assertEquals(activity.getString(R.string.error_zero_apps), errorText.getText().toString());

        // Switching the cookie to a user with apps and pressing refresh reloads the list and hides
        // the error layout.
        signIn("demo@example.com");
        activity.findViewById(R.id.refreshButton).performClick();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        TestSupport.await("the rows", () -> list.getChildCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.errorLayout).getVisibility());
    }

    @Test
    public void appListWithoutSessionReturnsToLoginAndForgetsTheApp() throws Exception {
        // An app entry is stored first so the test can see it removed when the list finds no
        // session.
        appPrefs().edit().putString(AppDemoActivity.KEY_APPLICATION, "{}").commit();
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        // No cookie is set, so the list goes back to login and finishes; its finishing is what the
        // test waits for.
        TestSupport.await("the way back", () -> activity.isFinishing());

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(appPrefs().getString(AppDemoActivity.KEY_APPLICATION, null));
    }

    @Test
    public void appListTellsATimeoutFromOtherFailures() throws Exception {
        // A loopback ServerSocket on a free port with a backlog of one is never accepted from, so
        // a connection can open but no reply comes, which the list reports as a time-out; the wait
        // is raised to 30 seconds to give the request time to time out.
        try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            WebServicesHandler.setBaseUrl("http://127.0.0.1:" + silent.getLocalPort());
            AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
            TextView errorText = activity.findViewById(R.id.errorText);
            TestSupport.await("the time-out", 30, () -> errorText.getText().length() > 0);
            assertEquals(activity.getString(R.string.error_timeout), errorText.getText().toString());
        }

        // After the socket is closed, a second loopback address is used where the test expects the
        // connection itself to fail, giving the general connection error instead.
        WebServicesHandler.setBaseUrl("http://127.0.0.1:9");
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        TextView errorText = activity.findViewById(R.id.errorText);
        TestSupport.await("the failure", () -> errorText.getText().length() > 0);
        assertEquals(activity.getString(R.string.connection_error), errorText.getText().toString());
    }

    @Test
    public void logoutClearsCookiesAndReturnsToLogin() throws Exception {
        signIn("demo@example.com");
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();

        // Logout must clear the session cookie as well as start login.
        activity.findViewById(R.id.logout).performClick();

        assertNull(CookieManager.getInstance().getCookie(TestSupport.web().url()));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
