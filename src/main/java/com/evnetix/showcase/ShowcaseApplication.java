/*
 * Process-wide setup that runs before any activity: it applies the saved endpoints, starts the
 * Carnival engine with the SDK key saved by AppDemoActivity, and begins connecting a Google API
 * client for fused location. Activities later call startLocationUpdates and stopLocationUpdates.
 * Starting reads the user's location preferences and, if the client is not yet connected, retries
 * every two seconds until it connects or onConnectionFailed clears the retry flag. Each location
 * fix received is passed on to Carnival.
 */
package com.evnetix.showcase;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.belmenia.sdk.Carnival;
import com.belmenia.sdk.SdkProxy;
import com.evnetix.showcase.networking.WebServicesHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;

public class ShowcaseApplication extends Application implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = ShowcaseApplication.class.getSimpleName();

    private GoogleApiClient googleApiClient;

    /**
     * Only onConnectionFailed clears this flag; while it is true, startLocationUpdates keeps
     * rescheduling itself as long as the client is not connected.
     */
    private boolean retry = true;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Retrieve the stored endpoint URLs and apply them to the web services and the SDK.
        initializeEndpoint();

        // Get the SharedPreferences storing the application info
        SharedPreferences prefs = getSharedPreferences(AppDemoActivity.PREF_APP, Context.MODE_PRIVATE);
        String sdkKey = prefs.getString(AppDemoActivity.KEY_SDK_KEY, null);

        // Start the Carnival engine
        if (sdkKey != null)
        {
            // Without a stored key the engine is not started and only an error is logged; the
            // location client is still set up below.
            Carnival.startEngine(this, sdkKey);
        }
        else
        {
            Log.e("Showcase", "Failed to initialize Carnival: no SDK key defined. Please log back into Carnival Showcase and select an app.");
        }

        // Set up the Google API client for location updates
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // connect() returns before the connection is made, which is why startLocationUpdates may
        // find the client unconnected and retry.
        googleApiClient.connect();
    }

    private void initializeEndpoint()
    {
        SharedPreferences settings = getSharedPreferences(EndpointActivity.PREFS_NAME, Context.MODE_PRIVATE);
        // These defaults are the same URLs as EndpointActivity's production preset, so production
        // is used until another endpoint has been saved.
        String webUrl = settings.getString(EndpointActivity.KEY_WEB_URL, "https://web.api.example");
        String sdkUrl = settings.getString(EndpointActivity.KEY_SDK_URL, "https://devices.api.example");

        // Both URLs are applied together or neither is; if either stored value is empty, the
        // handlers keep whatever URLs they already hold.
        if (!TextUtils.isEmpty(webUrl) && !TextUtils.isEmpty(sdkUrl))
        {
            WebServicesHandler.setBaseUrl(webUrl);
            SdkProxy.setEndpointUrl(sdkUrl);
        }
    }

    public void startLocationUpdates(Activity activity)
    {
        // The activity is held weakly so a pending retry does not keep a destroyed activity alive;
        // once it has been collected, the retry chain ends.
        final WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (googleApiClient.isConnected())
        {
            // Updates start only when fine-location permission is granted and the
            // pref_location_enabled switch, default false, is on; otherwise the call does nothing
            // and schedules no retry.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && prefs.getBoolean("pref_location_enabled", false))
            {
                // The priority is stored as a string and parsed here, while the interval is in
                // seconds and the displacement in metres. For example, the default interval of 60
                // becomes 60 * 1000 = 60000 ms, equal to the fixed fastest interval.
                int priority = Integer.valueOf(prefs.getString("pref_location_priority", "102"));
                int interval = prefs.getInt("pref_location_interval", 60);
                int smallestDisplacement = prefs.getInt("pref_location_distance", 0);

                Log.d(TAG, "Starting location updates.\nPriority: " + priority + "\n Interval: " + interval
                        + "\n Displacement: " + smallestDisplacement);

                LocationRequest locationRequest = new LocationRequest()
                        .setPriority(priority)
                        .setFastestInterval(60000)
                        .setInterval(interval * 1000)
                        .setSmallestDisplacement(smallestDisplacement);

                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }
        }
        else if (retry)
        {
            // Delay, to allow the GoogleApiClient to connect
            Handler handler = new Handler();
            // Posted on a Handler bound to the calling thread's looper; after 2000 ms the call
            // repeats with the same activity if it still exists.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d(TAG, "Delaying startLocationUpdates()");
                    if (activityWeakReference.get() != null)
                    {
                        startLocationUpdates(activityWeakReference.get());
                    }
                }
            }, 2000);
        }
    }

    public void stopLocationUpdates()
    {
        // Without a connection nothing is removed and nothing is logged; updates are only ever
        // requested while the client is connected.
        if (googleApiClient.isConnected())
        {
            Log.d(TAG, "Stopping location updates");
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // Intentionally left blank
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        // Intentionally left blank
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        Log.d(TAG, "GoogleApiClient failed to connect, location will be unavailable.");
        // This stops further retries of startLocationUpdates; a retry already posted still runs
        // once but will not reschedule.
        retry = false;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        Log.d(TAG, "Updated Location: " + location.toString());
        Carnival.updateLocation(location);
    }
}
