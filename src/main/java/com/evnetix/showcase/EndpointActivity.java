/*
 * Lets the user point the app at another backend, either by tapping a preset that pairs a web API
 * URL with an SDK URL or by typing both URLs and saving. Every choice goes through setEndpoint,
 * which updates the live WebServicesHandler and SdkProxy at once and also stores the pair so it
 * survives a restart. Each path then navigates up to the parent activity, and only the typed-in
 * save reports RESULT_OK to the caller.
 */
package com.evnetix.showcase;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.app.NavUtils;

import com.belmenia.sdk.SdkProxy;
import com.evnetix.showcase.networking.WebServicesHandler;

/**
 * Screen for switching the web API and SDK endpoints. The preset and save buttons store their
 * choice under PREFS_NAME, and ShowcaseApplication reads it back at startup.
 */
public class EndpointActivity extends Activity
{
    /**
     * The preference file name and keys are public so ShowcaseApplication reads the same entries
     * this screen writes.
     */
    public static final String PREFS_NAME = "com.evnetix.showcase.PREFS_NAME";
    public static final String KEY_SDK_URL = "com.evnetix.showcase.KEY_SDK_URL";
    public static final String KEY_WEB_URL = "com.evnetix.showcase.KEY_WEB_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_endpoint);

        // This is the default result, so leaving through back, up or a preset reports cancellation
        // to an activity that started this one for a result.
        setResult(RESULT_CANCELED);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Button saveButton = findViewById(R.id.save_button);
        final EditText webEditText = findViewById(R.id.web_edit_text);
        final EditText sdkEditText = findViewById(R.id.sdk_edit_text);

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String webUrl = webEditText.getText().toString();
                String sdkUrl = sdkEditText.getText().toString();

                // Both fields must be non-empty; if either is blank the click is ignored and the
                // screen stays open with no message.
                if (TextUtils.isEmpty(webUrl))
                {
                    return;
                }
                if (TextUtils.isEmpty(sdkUrl))
                {
                    return;
                }

                setEndpoint(webUrl, sdkUrl);

                setResult(RESULT_OK);

                NavUtils.navigateUpFromSameTask(EndpointActivity.this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back goes to the parent the same way as the up button does, instead of just finishing
        // this activity.
        NavUtils.navigateUpFromSameTask(this);
    }

    public void onProductionClicked(View view)
    {
        String webUrl = "https://web.api.example";
        String sdkUrl = "https://devices.api.example";

        setEndpoint(webUrl, sdkUrl);

        NavUtils.navigateUpFromSameTask(this);
    }

    public void onStagingClicked(View view)
    {
        String webUrl = "https://web.staging.api.example";
        String sdkUrl = "https://devices.staging.api.example";

        setEndpoint(webUrl, sdkUrl);

        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * The running clients are updated before anything is saved, and apply() writes to disk
     * asynchronously, so the new URLs take effect at once even if the write has not finished.
     */
    private void setEndpoint(String webUrl, String sdkUrl)
    {
        WebServicesHandler.setBaseUrl(webUrl);
        SdkProxy.setEndpointUrl(sdkUrl);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(KEY_WEB_URL, webUrl);
        edit.putString(KEY_SDK_URL, sdkUrl);
        edit.apply();
    }
}
