/*
 * Shows the app picked on the list screen and connects the device to the messaging SDK for it.
 * onCreate reads the saved app JSON from the PREF_APP file and goes back to the list if it is
 * missing or cannot be parsed. Otherwise it restarts the SDK engine with that app's key, passes
 * the stored user email and device token, and starts location updates when the location preference
 * allows. The test-message button fetches messages and shows the first one, with an animated
 * progress indicator around the request. Location start-up is checked again after the permission
 * prompt and whenever the settings sheet closes.
 */
package com.evnetix.showcase;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.belmenia.sdk.Carnival;
import com.belmenia.sdk.Message;
import com.belmenia.sdk.SdkProxy;
import com.evnetix.showcase.models.Application;
import com.evnetix.stream.card.CardStreamActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDemoActivity extends FragmentActivity {

    /**
     * Name of the private preferences file shared with the list screen; the selected app JSON, the
     * SDK key and the token are read from or written to it.
     */
    public static final String PREF_APP = "com.evnetix.showcase.PREF_APP";
    public static final String KEY_APPLICATION = "com.evnetix.showcase.KEY_APPLICATION";
    public static final String KEY_SDK_KEY = "com.evnetix.showcase.KEY_SDK_KEY";
    /**
     * This key is read from the default preferences, not from PREF_APP; the login screen writes
     * the user's email there.
     */
    public static final String KEY_USER = "com.evnetix.showcase.KEY_USER";
    public static final String KEY_TOKEN = "com.evnetix.showcase.KEY_TOKEN";

    private static final String TAG = AppDemoActivity.class.getSimpleName();
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only when the
     * callback carries this same code.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 2468;

    /**
     * Settings bottom sheet, built once in onCreate and shown by onSettingsPressed; it stays null
     * if onCreate returned early.
     */
    private BottomSheetDialog dialog;

    private View notificationProgress;
    private Button notificationButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.activity_app_demo);
        notificationProgress = findViewById(R.id.notificationProgress);
        notificationButton = findViewById(R.id.notificationButton);

        Application application = loadCarnivalApplication();
        // Without a usable app there is nothing to show. The list screen is opened as the root of
        // a new task, this activity finishes, and the return stops the rest of onCreate from using
        // the null app.
        if (application == null) {
            Intent i = new Intent(this, AppListActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
            return;
        }

        // Stop runs before start, so the engine is started with this app's key each time onCreate
        // reaches this point.
        SdkProxy.stopEngine();
        Carnival.startEngine(this, application.getAppKey());

        SharedPreferences prefs = getSharedPreferences(PREF_APP, MODE_PRIVATE);
        // The token may be absent; null is then logged and passed to setDeviceToken unchanged.
        String token = prefs.getString(KEY_TOKEN, null);
        // Writing the key back keeps PREF_APP holding the key the engine was last started with.
        prefs.edit().putString(KEY_SDK_KEY, application.getAppKey()).apply();

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The same stored value, possibly null, is sent both as user id and as user email; the two
        // calls are independent and their results are only logged.
        String userEmail = sharedPreferences.getString(KEY_USER, null);
        Carnival.setUserId(userEmail, new Carnival.CarnivalHandler<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i("Showcase", "Successfully set User ID");
            }

            @Override
            public void onFailure(Error error) {
                Log.e("Showcase", "Failed to set User ID: " + error.getLocalizedMessage());
            }
        });
        Carnival.setUserEmail(userEmail, new Carnival.CarnivalHandler<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i("Showcase", "Successfully set user email");
            }

            @Override
            public void onFailure(Error error) {
                Log.e("Showcase", "Failed to set user email: " + error.getLocalizedMessage());
            }
        });

        Log.d(TAG, "Setting token: " + token);
        Carnival.setDeviceToken(token);
        startLocationUpdates();

        formatActivityWithApplication(application);

        dialog = new BottomSheetDialog(this);
        // Closing the sheet runs startLocationUpdates again, so the location preference is re-read
        // every time the settings are dismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                startLocationUpdates();
            }
        });
        dialog.setContentView(R.layout.settings_sheet);
    }

    /**
     * Any running updates are stopped first, then restarted only when pref_location_enabled is
     * true and fine location is granted. Without the permission it requests it and returns. After
     * a grant, onRequestPermissionsResult calls back here, and this time the start branch runs.
     */
    private void startLocationUpdates() {
        SharedPreferences prefs =
                androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ShowcaseApplication application = (ShowcaseApplication) getApplication();
        application.stopLocationUpdates();
        if (prefs.getBoolean("pref_location_enabled", false)) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_LOCATION);
            } else {
                application.startLocationUpdates(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the prompt is cancelled, counts as a denial. A
        // denial turns the preference off, so later calls from the sheet's dismiss listener do not
        // prompt again.
        if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            } else {
                SharedPreferences prefs =
                        androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefs.edit().putBoolean("pref_location_enabled", false).apply();
            }
        }
    }

    /**
     * Returns null when no app is stored (the read falls back to an empty string) or when the
     * stored JSON fails to parse; a parse error is only logged.
     */
    private Application loadCarnivalApplication() {
        Application application = null;
        SharedPreferences preferences = getSharedPreferences(PREF_APP, MODE_PRIVATE);
        String applicationString = preferences.getString(KEY_APPLICATION, "");
        if (!TextUtils.isEmpty(applicationString)) {
            try {
                JSONObject applicationJson = new JSONObject(applicationString);
                application = new Application(applicationJson);
            } catch (JSONException e) {
                Log.d(TAG, "Failed to load App settings: " + e.getLocalizedMessage());
            }
        }
        return application;
    }

    private void formatActivityWithApplication(Application application) {
        TextView appTitle = findViewById(R.id.appNameTextView);
        ImageView appIcon = findViewById(R.id.appIconImageView);
        // Transformation applied to the icon bitmap before Picasso puts it into the image view.
        Transformation transformation = new RoundedTransformation(5, 0);

        // Set App Name
        appTitle.setText(getString(R.string.welcome, application.getName()));

        // Set Typeface
        Typeface helvetica = Typeface.createFromAsset(getAssets(), "fonts/helvetica_light.ttf");
        appTitle.setTypeface(helvetica);

        Picasso.with(this)
                .load(application.getIconUri())
                .transform(transformation)
                .into(appIcon);
    }

    /**
     * NEW_TASK with CLEAR_TASK removes the existing task, so the list becomes the only screen and
     * this activity goes away without calling finish.
     */
    public void onAppListPressed(View v) {
        Intent i = new Intent(this, AppListActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Both SDK callbacks post to the UI thread before touching views or showing toasts. Only the
     * first message is displayed, an empty result gives a toast, and the progress indicator is
     * hidden in every outcome.
     */
    public void displayTestMessage(View v) {
        showProgress(notificationButton, notificationProgress);
        Carnival.getMessages(new Carnival.MessagesHandler() {
            @Override
            public void onSuccess(final ArrayList<Message> arrayList) {
                AppDemoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (arrayList.size() > 0) {
                            SdkProxy.displayTestMessage(AppDemoActivity.this, arrayList.get(0));
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.no_messages_found, Toast.LENGTH_LONG).show();
                        }
                        hideProgress(notificationButton, notificationProgress);
                    }
                });
            }

            @Override
            public void onFailure(Error error) {
                AppDemoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.failed_to_get_messages, Toast.LENGTH_LONG).show();
                        hideProgress(notificationButton, notificationProgress);
                    }
                });
            }
        });
    }

    /**
     * Fades the button text from primary_dark to the colour int 0, which is fully transparent,
     * over 200 ms, while the progress view fades in over 300 ms. ArgbEvaluator makes the int
     * animation blend each colour channel instead of stepping through raw integers.
     */
    private void showProgress(Button myButton, View notificationProgress) {
        ObjectAnimator colorAnim = ObjectAnimator.ofInt(myButton, "textColor",
                ContextCompat.getColor(getApplicationContext(), R.color.primary_dark), 0);
        colorAnim.setDuration(200);
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.start();

        // Alpha is set to zero before the view becomes visible, so it does not flash at full
        // opacity before the fade starts.
        notificationProgress.setAlpha(0f);
        notificationProgress.setVisibility(View.VISIBLE);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(notificationProgress, "alpha", 0, 1);
        alphaAnim.setDuration(300);
        alphaAnim.setEvaluator(new FloatEvaluator());
        alphaAnim.start();
    }

    /**
     * Waits 1000 ms before reversing both fades, so the indicator stays up for at least that
     * second after the result arrives. The progress view ends at alpha 0 but stays VISIBLE. The
     * Handler binds to the calling thread's looper, which is the UI thread because both callers
     * run inside runOnUiThread.
     */
    private void hideProgress(final Button myButton, final View notificationProgress) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator colorAnim = ObjectAnimator.ofInt(myButton, "textColor", 0,
                        ContextCompat.getColor(getApplicationContext(), R.color.primary_dark));
                colorAnim.setDuration(200);
                colorAnim.setEvaluator(new ArgbEvaluator());
                colorAnim.start();

                ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(notificationProgress, "alpha", 1, 0);
                alphaAnim.setDuration(300);
                alphaAnim.setEvaluator(new FloatEvaluator());
                alphaAnim.start();
            }
        }, 1000);
    }

    /**
     * Opens the card stream on top of this activity, which stays in the back stack.
     */
    public void onStreamButtonPressed(View v) {
        Intent i = new Intent(this, CardStreamActivity.class);
        startActivity(i);
    }

    public void onSettingsPressed(View v) {
        dialog.show();
    }

}
