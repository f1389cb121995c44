/*
 * Robolectric tests of the demo screen for one chosen app: each test stores an app and a user in
 * shared preferences through demo(), builds AppDemoActivity, and checks what reaches the device
 * API server or the screen. setUp points the web and device clients at the servers TestSupport
 * starts and stops the SDK engine, so every test begins with no engine running. Work that ends on
 * the main thread, such as registration, icons, toasts and dialogs, is waited for with
 * TestSupport.await rather than asserted straight away.
 */
package com.evnetix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.belmenia.sdk.Carnival;
import com.belmenia.sdk.SdkProxy;
import com.evnetix.stream.card.CardStreamActivity;
import com.evnetix.stubs.DeviceApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppDemoActivityTest {
    private ShowcaseApplication application;

    @Before
    public void setUp() throws Exception {
        application = (ShowcaseApplication) RuntimeEnvironment.getApplication();
        TestSupport.useStubs();
        SdkProxy.stopEngine();
    }

    /**
     * Stores the app as JSON under KEY_APPLICATION and the user's email under KEY_USER, then
     * builds the activity through setup(), so its onCreate already sees both. Calling it again
     * with another app replaces the stored JSON, which the message-button test relies on for its
     * second and third cases.
     */
    private AppDemoActivity demo(String id, String name, String appKey) throws Exception {
        JSONObject app = new JSONObject().put("id", id).put("name", name).put("app_key", appKey)
                .put("icon_url", TestSupport.web().url() + "/icons/1565C0.png");
        application.getSharedPreferences(AppDemoActivity.PREF_APP, Context.MODE_PRIVATE).edit()
                .putString(AppDemoActivity.KEY_APPLICATION, app.toString()).commit();
        // The framework PreferenceManager is written out in full because the androidx one is
        // imported for the settings test; both are asked for the default shared preferences.
        android.preference.PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString(AppDemoActivity.KEY_USER, "demo@example.com").commit();
        return Robolectric.buildActivity(AppDemoActivity.class).setup().get();
    }

    /**
     * With nothing stored under KEY_APPLICATION the activity hands over to the app list and
     * finishes instead of showing a demo.
     */
    @Test
    public void withoutAChosenAppTheListOpens() {
        AppDemoActivity activity = Robolectric.buildActivity(AppDemoActivity.class).setup().get();

        assertEquals(AppListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void demoRestartsTheEngineForTheAppAndSendsTheUser() throws Exception {
        DeviceApiServer server = TestSupport.devices();
        // Counts the devices already stored for this key, so the one this test registers is the
        // entry at index before; with three earlier devices it is at index 3.
        int before = server.devices("key-harbour").size();
        // Starting the engine with a different key first lets the test check that the demo
        // restarts it for the chosen app's key rather than keeping the running one.
        Carnival.startEngine(application, "key-lantern");

        AppDemoActivity activity = demo("app-harbour", "Harbour", "key-harbour");

        assertEquals("Welcome to Harbour", ((TextView) activity.findViewById(R.id.appNameTextView)).getText().toString());
        assertEquals("key-harbour", Carnival.getInstance().getAppKey());
        TestSupport.await("the device", () -> server.devices("key-harbour").size() > before);
        DeviceApiServer.StoredDevice device = server.devices("key-harbour").get(before);
        // The user fields are awaited apart from the device itself, since they may be sent after
        // the device is first stored.
        TestSupport.await("the user", () -> device.json.has("user_email") && !device.json.isNull("user_email"));
        assertEquals("demo@example.com", device.json.getString("user_id"));
        assertEquals("demo@example.com", device.json.getString("user_email"));
        // The icon is fetched from icon_url off the main thread, so its drawable is polled for
        // rather than asserted at once.
        TestSupport.await("the icon", () -> ((ImageView) activity.findViewById(R.id.appIconImageView)).getDrawable() != null);
    }

    @Test
    public void testMessageButtonShowsTheFirstMessageOrSaysWhyNot() throws Exception {
        // First case: the harbour app's first message appears as an in-app banner with its
        // thumbnail shown.
        AppDemoActivity activity = demo("app-harbour", "Harbour", "key-harbour");
        activity.findViewById(R.id.notificationButton).performClick();
        TestSupport.await("the first message's banner", () -> TestSupport.banner("Welcome aboard") != null);
        assertEquals(View.VISIBLE, TestSupport.banner("Welcome aboard").findViewById(R.id.thumbnailImageView).getVisibility());

        // Second case: for the quiet key the button ends in the no_messages_found toast instead of
        // a banner.
        AppDemoActivity quiet = demo("app-quiet", "Quiet", "key-quiet");
        quiet.findViewById(R.id.notificationButton).performClick();
        TestSupport.await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(quiet.getString(R.string.no_messages_found), ShadowToast.getTextOfLatestToast());

        // Third case: the device endpoint is moved to a loopback address before demo() restarts
        // the engine, so the message request is expected to fail.
        SdkProxy.setEndpointUrl("http://127.0.0.1:9");
        AppDemoActivity offline = demo("app-quiet", "Quiet", "key-quiet");
        offline.findViewById(R.id.notificationButton).performClick();
        // Waiting for a second toast tells the failure toast apart from the one the quiet case
        // already showed.
        TestSupport.await("the failure toast", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(offline.getString(R.string.failed_to_get_messages), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listAndStreamButtonsOpenTheirScreens() throws Exception {
        AppDemoActivity activity = demo("app-harbour", "Harbour", "key-harbour");

        // getNextStartedActivity takes the intent off the queue, so each assertion sees only the
        // screen its own click started.
        activity.findViewById(R.id.appListButton).performClick();
        assertEquals(AppListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.streamButton).performClick();
        assertEquals(CardStreamActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsSheetStoresLocationPreferencesAndAsksForThePermission() throws Exception {
        AppDemoActivity activity = demo("app-harbour", "Harbour", "key-harbour");
        activity.findViewById(R.id.settingsButton).performClick();
        // A condition that is already true still runs the main looper once for 20 ms, which lets
        // the settings sheet's fragment be added before it is looked up.
        TestSupport.await("the sheet", () -> true);
        PreferenceFragmentCompat sheet = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_fragment);

        ((SwitchPreferenceCompat) sheet.findPreference("pref_location_enabled")).setChecked(true);
        ((ListPreference) sheet.findPreference("pref_location_priority")).setValue("100");
        ((SeekBarPreference) sheet.findPreference("pref_location_interval")).setValue(120);
        ((SeekBarPreference) sheet.findPreference("pref_location_distance")).setValue(50);
        // Values set through the preference objects are persisted, each with its own type: a
        // Boolean for the switch, a String for the list and Integers for the two seek bars.
        Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(application).getAll();
        assertEquals(Boolean.TRUE, stored.get("pref_location_enabled"));
        assertEquals("100", stored.get("pref_location_priority"));
        assertEquals(120, stored.get("pref_location_interval"));
        assertEquals(50, stored.get("pref_location_distance"));

        // The permission request is awaited only after the sheet is dismissed, and it asks for
        // fine location alone.
        ShadowDialog.getLatestDialog().dismiss();
        TestSupport.await("the permission request", () -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Feeding back a denial under the request code the activity used must turn location off
        // again in the stored preferences.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // The default of true means the assertion passes only when false was actually stored, not
        // when the key is missing.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(application).getBoolean("pref_location_enabled", true));

        activity.findViewById(R.id.settingsButton).performClick();
        TestSupport.await("the sheet again", () -> true);
        // After the settings button is pressed again, the switch object reads unchecked, matching
        // the stored false.
        assertFalse(((SwitchPreferenceCompat) sheet.findPreference("pref_location_enabled")).isChecked());
    }

    @Test
    public void locationFixReachesTheDeviceApi() throws Exception {
        DeviceApiServer server = TestSupport.devices();
        int before = server.devices("key-lantern").size();
        demo("app-lantern", "Lantern", "key-lantern");
        // The provider name is only the fix's label; the fix goes to the application directly, not
        // through a location service.
        Location fix = new Location("fused");
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);

        application.onLocationChanged(fix);

        TestSupport.await("the device", () -> server.devices("key-lantern").size() > before);
        DeviceApiServer.StoredDevice device = server.devices("key-lantern").get(before);
        // Exactly one location is expected for the new device, carrying the coordinates as the
        // strings "59.91" and "10.75".
        TestSupport.await("the location", () -> device.locations.size() == 1);
        assertEquals("59.91", device.locations.get(0).getString("latitude"));
        assertEquals("10.75", device.locations.get(0).getString("longitude"));
    }
}
