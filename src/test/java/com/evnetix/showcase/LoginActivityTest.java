/*
 * Checks that the launcher the manifest declares is the login screen and that it shows its
 * subtitle with a typeface set, plus the sign-in and endpoint buttons labelled from their string
 * resources.
 */
package com.evnetix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherActivityShowsSubtitleAndButtons() throws Exception {
        ShowcaseApplication application = (ShowcaseApplication) RuntimeEnvironment.getApplication();
        // The launcher is resolved through the package manager rather than named, so a wrong
        // launcher entry in the manifest fails the first assertion.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(LoginActivity.class, activity.getClass());
        assertEquals(activity.getString(R.string.subtitle), ((TextView) activity.findViewById(R.id.subtitle)).getText().toString());
        // Only the presence of a typeface is checked, not which one.
        assertNotNull(((TextView) activity.findViewById(R.id.subtitle)).getTypeface());
        assertEquals(activity.getString(R.string.sign_in), ((Button) activity.findViewById(R.id.auth0_sign_in_button)).getText().toString());
        assertEquals(activity.getString(R.string.endpoints), ((Button) activity.findViewById(R.id.endpoint_button)).getText().toString());
    }
}
