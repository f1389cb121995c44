/*
 * Provides the base for background tasks that act on this app's device registration, plus one
 * nested subclass per request. Each subclass implements safeRun, and run() catches the HTTP, I/O
 * and JSON failures it throws and passes them to an optional ResponseHandler with a status code.
 * Most tasks first obtain the device through getDevice, which returns the cached device or looks
 * one up or registers it. They then send one request through a static ApiClient shared by every
 * task, and usually report success with status 200. Each instance also keeps exponential back-off
 * state, started at construction or reset(), which the Firebase token retry path uses. Helpers
 * that return a device merge the server's response back into it and cache the result.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class RequestRunnable<T> implements Runnable{

    /**
     * Preference key under which CheckNotificationSettingsRunnable stores the
     * notifications-enabled value it last sent, so that a later run sends a patch only when the
     * value has changed.
     */
    protected static final String PREFS_KEY_NOTIFICATION_SETTINGS = "com.belmenia.sdk.PREFS_KEY_NOTIFICATION_SETTINGS";

    /**
     * The initial retry interval in milliseconds.
     */
    private static final int RETRY_INTERVAL = 500;

    /**
     * The maximum retry interval in milliseconds.
     */
    private static final int MAX_INTERVAL = 60000;

    /**
     * The multiplier for generating the next retry interval.
     */
    private static final double MULTIPLIER = 1.5;

    /**
     * The randomization factor to use for creating a range around the retry interval.
     *
     * <p>A randomization factor of 0.5 results in a random period ranging between 50% below and 50%
     * above the retry interval.
     */
    private static final double RANDOMIZATION_FACTOR = 0.5;

    /**
     * The maximum elapsed time after instantiation to use for deciding if a request should be
     * retried.
     */
    private static final int RETRY_TIMEOUT = 2 * 60 * 1000;

    /**
     * A constant returned if no more retries should be attempted.
     */
    final static long STOP = -1;

    /**
     * Shared JSON Key for Vars
     **/
    final static String VARS_KEY = "vars";

    /**
     * One client shared by every runnable in the process. getApiClient builds it lazily from the
     * app key, and setApiClient can replace it; nothing else ever resets it.
     */
    private static ApiClient apiClient;

    /**
     * The start time in nanoseconds.
     */
    private long startTimeNanos;

    /**
     * The current retry interval in milliseconds.
     */
    private int currentIntervalMillis = RETRY_INTERVAL;

    /**
     * Handler given at construction or through setResponseHandler. It may be null, and every
     * callback site in this file checks for that before calling it.
     */
    protected ResponseHandler<T> responseHandler;

    /**
     * Callback contract used by all tasks here. onSuccess gets a status code and the typed result,
     * which is null for Void tasks and sometimes for Message tasks. onFailure gets a status code
     * and the wrapped cause; 0 means no HTTP status was available.
     */
    protected interface ResponseHandler<T> {
        void onSuccess(int statusCode, T object);
        void onFailure(int statusCode, com.belmenia.sdk.Error error);
    }

    /**
     * Construction also starts the back-off clock, so the two-minute retry window is measured from
     * when the task object is created, not from when it first runs.
     */
    public RequestRunnable(ResponseHandler<T> responseHandler) {
        this.responseHandler = responseHandler;
        startTimeNanos = System.nanoTime();
    }

    @Override
    public void run() {
        // Executors invoke run(), and safeRun receives the current handler field. An
        // HttpResponseException passes the server's status on; other I/O and JSON failures report
        // 0. With a null handler these failures are dropped silently, and any other unchecked
        // exception leaves run() unhandled.
        try {
            safeRun(responseHandler);
        } catch (final HttpResponseException e) {
            if (responseHandler != null) {
                responseHandler.onFailure(e.getStatusCode(), new com.belmenia.sdk.Error(e));
            }
        } catch (IOException e) {
            if (responseHandler != null) {
                responseHandler.onFailure(0, new com.belmenia.sdk.Error(e));
            }
        } catch (JSONException e) {
            if (responseHandler != null) {
                responseHandler.onFailure(0, new com.belmenia.sdk.Error(e));
            }
        }
    }

    /**
     * This should be overridden by any runnable that executes any network transactions so that we can
     * catch any unexpected exceptions and hand off the exception to any user-defined response handler.
     */
    abstract void safeRun(ResponseHandler<T> responseHandler) throws IOException, JSONException;

    ResponseHandler<T> getResponseHandler() {
        return responseHandler;
    }

    /**
     * Returns the next back off in milliseconds.
     */
    public long nextBackOffMillis() {
        // Check for timeout.
        if (getElapsedTimeMillis() > RETRY_TIMEOUT) {
            // Once more than RETRY_TIMEOUT (120000 ms) has passed since construction or the last
            // reset(), STOP (-1) tells the caller to give up; the interval is not advanced in that
            // case.
            return STOP;
        }
        // Worked example: on the first call currentIntervalMillis is 500, so the delay returned
        // lies between 250 and 750 ms, and the interval then grows to 750 for the next call.
        int retry = getRandomValueFromInterval(RANDOMIZATION_FACTOR, Math.random(), currentIntervalMillis);
        // Increment for next retry.
        incrementCurrentInterval();
        return retry;
    }

    /**
     * Returns the elapsed time in milliseconds.
     */
    private long getElapsedTimeMillis() {
        // nanoTime is monotonic, so changes to the wall clock do not shorten or stretch the
        // timeout; dividing by 1,000,000 converts nanoseconds to milliseconds.
        return (System.nanoTime() - startTimeNanos) / 1000000;
    }

    /**
     * Generates a randomized interval based on the randomization factor, a random value, and the
     * current interval.
     *
     * <p>The number is a random value from the range
     * [currentInterval - randomizationFactor * currentInterval,
     * currentInterval + randomizationFactor * currentInterval].
     *
     * @param randomizationFactor the randomization factor
     * @param random              a random value, between 0 and 1
     * @param currentInterval     the current interval, in milliseconds
     */
    static int getRandomValueFromInterval(double randomizationFactor, double random, int currentInterval) {
        // Example with interval 500 and factor 0.5: delta is 250, so the range is 250..750.
        // Because random is below 1, the result is int(250 + random * 501), which never exceeds
        // 750 after truncation.
        double delta = randomizationFactor * currentInterval;
        double minInterval = currentInterval - delta;
        double maxInterval = currentInterval + delta;
        // Get a random value from the range [minInterval, maxInterval]. The formula used below has a
        // +1 because if the minInterval is 1 and the maxInterval is 3 then we want a 33% chance
        // for selecting either 1, 2 or 3.
        return (int) (minInterval + (random * (maxInterval - minInterval + 1)));
    }

    /**
     * Increments the current interval by multiplying it with the multiplier.
     */
    private void incrementCurrentInterval() {
        // Check for overflow, if overflow is detected set the current interval to the max interval.
        if (currentIntervalMillis >= MAX_INTERVAL / MULTIPLIER) {
            // The check compares against MAX_INTERVAL / MULTIPLIER (40000) instead of multiplying
            // first, then jumps straight to the cap. Traced from 500: 750, 1125, 1687, 2530, 3795,
            // 5692, 8538, 12807, 19210, 28815, 43222. After that, 43222 ≥ 40000, so the next value
            // is 60000 and it stays there.
            currentIntervalMillis = MAX_INTERVAL;
        } else {
            // The compound assignment casts the double product back to int and truncates any
            // fraction, for example 1125 * 1.5 = 1687.5 becomes 1687.
            currentIntervalMillis *= MULTIPLIER;
        }
    }

    /**
     * Sets the interval back to the initial retry interval and restarts the timer.
     */
    public final void reset() {
        // Both the interval and the clock are reset together. If only the interval were reset, a
        // task older than two minutes would still get STOP on its first back-off.
        currentIntervalMillis = RETRY_INTERVAL;
        startTimeNanos = System.nanoTime();
    }

    /**
     * Returns the existing {@link Device}, if there is one. Otherwise returns the device that is
     * created.
     */
    Device getDevice() throws IOException, JSONException {
        // When the cache holds a device, it is returned with no network call. Otherwise
        // createDevice runs, so the first task to execute may block on network I/O here.
        return Device.fromCache() == null ? createDevice() : Device.fromCache();
    }

    /**
     * This will either find a {@link Device} with the current identifiers or it will create one. It
     * will also request a Firebase FCM token if the device has none.
     */
    Device createDevice() throws IOException, JSONException {
        // The fresh device is cached before any request, so it stays in the cache even if the
        // lookup or registration below throws.
        Device device = new Device().cache();
        // A device that already has an id is looked up with GET and posted only on a 404; a device
        // without an id is posted directly.
        device = device.hasDeviceId() ? findOrCreateDevice(device) : postDevice(device);

        // if a token does not currently exist on the device then we need to query for one
        if (device.getToken() == null) {
            // The token request is only queued on the executor. createDevice returns without
            // waiting, so the device it returns may still have no token.
            retrieveFirebaseToken(device);
        }

        return device;
    }

    /**
     * This will retrieve the Firebase token and set it as the device token if the
     * {@link Device} has none.
     */
    void retrieveFirebaseToken(final Device device) {
        // This one token runnable is submitted now and rescheduled after each failure, so every
        // attempt shares the handler built below.
        final RetrieveFirebaseTokenRunnable retrieveFirebaseTokenRunnable = new RetrieveFirebaseTokenRunnable();

        /* Callback for when we have the FCM token, which is then set if there is currently
           no token set for the device. */
        ResponseHandler<InstanceIdResult> firebaseResponseHandler = new ResponseHandler<InstanceIdResult>() {
            @Override
            public void onSuccess(int statusCode, InstanceIdResult object) {

                if (object !=null) {
                    String token = object.getToken();

                    // Checked again at callback time because this runs after createDevice has
                    // returned; a token already on the device is kept, and an empty token is
                    // ignored.
                    if (!TextUtils.isEmpty(token) && device.getToken() == null) {
                        Carnival.setDeviceToken(token);
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Error error) {
                // retry with back off until the retry timeout is reached
                long retry = nextBackOffMillis();
                // nextBackOffMillis is resolved on the enclosing RequestRunnable, the task that
                // ran createDevice, not on the token runnable. The back-off state and its
                // two-minute window therefore belong to that outer task. After STOP no further
                // attempt is scheduled, and the failure is not reported anywhere else.
                if (retry != RequestRunnable.STOP) {
                    RunnableExecutor queue = Carnival.getInstance().getExecutorQueue();
                    queue.schedule(retrieveFirebaseTokenRunnable, retry, TimeUnit.MILLISECONDS);
                }
            }
        };

        // The handler must be attached before submission because the token runnable is built with
        // a null handler. Task listeners added without an executor run on the main thread, so
        // these callbacks arrive there.
        retrieveFirebaseTokenRunnable.setResponseHandler(firebaseResponseHandler);
        Carnival.getInstance().getExecutorQueue().submit(retrieveFirebaseTokenRunnable);
    }

    private Device findOrCreateDevice(Device device) throws IOException, JSONException {
        try {
            // The GET result is merged into the same device object, not a new one, and then
            // cached.
            JSONObject deviceJson = getApiClient().get(device.getPath());
            return DeviceJSONBuilder.fillDevice(device, deviceJson).cache();
        } catch (HttpResponseException e) {
            // Only 404 falls back to registration with POST; every other status is rethrown with
            // its status code intact.
            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return postDevice(device);
            }

            throw e;
        }
    }

    /**
     * Uses PUT on the same putPath that patchDevice sends PATCH to.
     * PutAttributeMapOnDeviceRunnable uses it when attributes are to be replaced, not merged.
     */
    Device putDevice(Device device, JSONObject deviceJson) throws IOException {
        JSONObject responseJson = getApiClient().put(device.putPath(), deviceJson);
        return DeviceJSONBuilder.fillDevice(device, responseJson).cache();
    }

    Device postDevice(Device device) throws IOException, JSONException {
        // The body carries every field the builder adds through addAll, and the response is merged
        // back into the device before caching.
        JSONObject deviceJson = new DeviceJSONBuilder(device).addAll().toJson();
        JSONObject responseJson = getApiClient().post(device.postPath(), deviceJson);

        return DeviceJSONBuilder.fillDevice(device, responseJson).cache();
    }

    /**
     * Sends the full device body as a PATCH; the two-argument overload lets callers send only the
     * fields they changed.
     */
    Device patchDevice(Device device) throws IOException, JSONException {
        return patchDevice(device, new DeviceJSONBuilder(device).addAll().toJson());
    }

    Device patchDevice(Device device, JSONObject deviceJson) throws IOException {
        JSONObject responseJson = getApiClient().patch(device.putPath(), deviceJson);

        return DeviceJSONBuilder.fillDevice(device, responseJson).cache();
    }

    /**
     * Needs no device; the link string is handed straight to the shared API client.
     */
    protected void followSailthruLink(final String sailthruLink) throws IOException {
        getApiClient().followSailthruLink(sailthruLink);
    }

    public void setResponseHandler(ResponseHandler<T> responseHandler) {
        this.responseHandler = responseHandler;
    }

    /**
     * The app key is read only when the client is first built. The key in effect at the first
     * request is used until setApiClient replaces the client.
     */
    private static ApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = new ApiClientImpl(Carnival.getInstance().getAppKey());
        }

        return apiClient;
    }

    /**
     * Replaces the client for every runnable at once. Passing null makes the next getApiClient
     * call build a new default client.
     */
    protected static void setApiClient(ApiClient client) {
        apiClient = client;
    }

    static class PurchaseRunnable extends RequestRunnable<Void> {

        /**
         * Serialized with toJSON at run time, not at construction, so changes made before the task
         * runs are included.
         */
        protected Purchase purchase;

        public PurchaseRunnable(Purchase purchase, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.purchase = purchase;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            // The purchase path is derived from the device, so a device is obtained or registered
            // first. The patch response is ignored, and 200 is reported once the call returns
            // without throwing.
            Device device = getDevice();
            JSONObject purchaseObject = purchase.toJSON();
            getApiClient().patch(device.purchasePath(), purchaseObject);
            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
            }
        }
    }

    /**
     * Retrieves the Firebase instance id result so that a token can be registered if it
     * needs to be.
     */
    static class RetrieveFirebaseTokenRunnable extends RequestRunnable<InstanceIdResult> {

        /**
         * Built with no handler; retrieveFirebaseToken attaches one before submitting it.
         */
        public RetrieveFirebaseTokenRunnable() {
            super(null);
        }

        @Override
        void safeRun(final ResponseHandler<InstanceIdResult> responseHandler) throws IOException {

            // safeRun returns as soon as the listener is registered, so run() never sees Firebase
            // failures. They arrive later through the listener and go to onFailure with status 0.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                        if (task.isSuccessful()) {
                            if (responseHandler != null) {
                                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, task.getResult());
                            }
                        } else {
                            Exception e = task.getException();
                            Carnival.getLogger().e("Carnival", "FCM Registration Error: " + e.getMessage());
                            if (responseHandler != null) {
                                responseHandler.onFailure(0, new com.belmenia.sdk.Error(e));
                            }
                        }
                        }
                    });

        }
    }

    /**
     * Sends the device's notifications-enabled value to the server only when it differs from the
     * value last stored in shared preferences.
     */
    static class CheckNotificationSettingsRunnable extends RequestRunnable<Void> {
        private Context context;

        public CheckNotificationSettingsRunnable(Context context, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.context = context;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            int notificationsEnabled = device.getNotificationsEnabled();

            SharedPreferences prefs = context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
            // Defaults to -1 when nothing has been stored yet, so the first run sends a patch
            // unless the device value itself is -1.
            final int oldNotificationsEnabled = prefs.getInt(RequestRunnable.PREFS_KEY_NOTIFICATION_SETTINGS, -1);

            if(oldNotificationsEnabled != notificationsEnabled) {
                //updated so patch the server
                JSONObject requestBody = new DeviceJSONBuilder(device)
                        .addNotificationsEnabled()
                        .toJson();

                // Only the notifications field is sent. The preference is written after the patch
                // succeeds, so a failed patch leaves the old value and the next run tries again.
                // commit() writes synchronously on this worker thread.
                patchDevice(device, requestBody);

                //update prefs
                prefs.edit()
                        .putInt(RequestRunnable.PREFS_KEY_NOTIFICATION_SETTINGS, notificationsEnabled)
                        .commit();
            }

            // Success is reported whether or not a patch was needed.
            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
            }
        }
    }

    /**
     * Fetches the Vars data for the device
     */
    static class GetVarsRunnable extends RequestRunnable<JSONObject> {

        public GetVarsRunnable(ResponseHandler<JSONObject> responseHandler) {
            super(responseHandler);
        }

        @Override
        void safeRun(ResponseHandler<JSONObject> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            JSONObject response = getApiClient().get(device.varsPath());
            // getJSONObject throws JSONException when "vars" is missing or is not an object, and
            // run() reports that as a failure with status 0.
            JSONObject vars = response.getJSONObject(VARS_KEY);
            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, vars);
            }
        }

    }

    /**
     * Modifies the Vars data for the device
     */
    static class SetVarsRunnable extends RequestRunnable<Void> {

        private JSONObject vars;

        public SetVarsRunnable(JSONObject vars, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.vars = vars;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            // The caller's object is wrapped under the same "vars" key that GetVarsRunnable reads
            // back, giving {"vars": {...}}.
            JSONObject varsObject = new JSONObject().put(VARS_KEY, vars);
            getApiClient().patch(device.varsPath(), varsObject);
            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
            }
        }
    }

    /**
     * Sets the wrapper name and version on the cached device.
     */
    static class SetWrapperInfoRunnable extends RequestRunnable<Void> {

        private String wrapperName;
        private String wrapperVersion;

        /**
         * No handler is set, so run() drops any failure and nothing learns of it.
         */
        public SetWrapperInfoRunnable(String name, String version){
            super(null);
            wrapperName = name;
            wrapperVersion = version;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            // The cached device is used, or created when there is none yet; there is no handler
            // to report to.
            Device device = getDevice();
            // The wrapper fields are set on the device object before the request, so they remain
            // on it even if the patch fails.
            device.setWrapperName(wrapperName);
            device.setWrapperVersion(wrapperVersion);
            // Only the two wrapper fields go into the body; other device fields are not sent.
            JSONObject requestBody = new DeviceJSONBuilder(device)
                    .addWrapperName()
                    .addWrapperVersion()
                    .toJson();
            patchDevice(device, requestBody);
        }
    }

    /**
     * Updates whether geo IP tracking is disabled on the device registration.
     */
    static class PutGeoIpEnabledRunnable extends RequestRunnable<Void> {

        protected boolean geoIpEnabled;

        public PutGeoIpEnabledRunnable(boolean geoIpEnabled, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.geoIpEnabled = geoIpEnabled;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
                // The server field records tracking as disabled, so the flag is inverted:
                // geoIpEnabled true sends disabled false, and the reverse.
                device.setDisabledGeoIpTracking(!geoIpEnabled);
                JSONObject requestBody = new DeviceJSONBuilder(device)
                        .addGeoIpTrackingDisabled()
                        .toJson();
                patchDevice(device, requestBody);
                if (responseHandler != null) {
                    responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
                }

        }
    }

    /**
     * Downloads the HTML page at the given url
     */

    static class GetHtmlRunnable extends RequestRunnable<String> {

        private String url;

        public GetHtmlRunnable(String url, ResponseHandler<String> responseHandler) {
            super(responseHandler);
            this.url = url;
        }

        @Override
        void safeRun(ResponseHandler<String> responseHandler) throws IOException {


            // No device is needed; the URL is fetched as given and the HTML string is handed to
            // the handler unchanged.
            String html = getApiClient().getHTML(url);
            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, html);
            }
        }
    }

    /**
     * Posts the given location, with city and country when they can be found, for the device.
     */
    static class PostLocationRunnable extends RequestRunnable<Void> {

        private Location location;

        public PostLocationRunnable(Location location) {
            // No handler is set, so failures from the device lookup or the POST are dropped by
            // run().
            super(null);
            this.location = location;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            JSONObject object = new JSONObject();
            JSONObject innerObject = new JSONObject();
            List<Address> addresses = new ArrayList<Address>();
            try {
                // Reverse geocoding is skipped when no geocoder backend exists or no application
                // context is set. In that case addresses stays empty and only the coordinates are
                // sent.
                if (Geocoder.isPresent() && Carnival.getInstance().getApplicationContext() != null) {
                    Geocoder geocoder = new Geocoder(Carnival.getInstance().getApplicationContext());
                    // At most one result is requested. An IOException here is swallowed, so the
                    // post still goes out without city and country.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                }
            } catch (IOException e) {
                //Location info can't be filled in
            }

            // The inner object is attached before it is filled; JSONObject keeps the reference, so
            // the values added below still appear. The body has the shape {"location":
            // {"latitude", "longitude", optional "city", optional "country"}}.
            try {
                // Required inner JSON object
                object.putOpt("location", innerObject);

                // Required lat/lng values
                innerObject.put("latitude", Double.toString(location.getLatitude()));
                // Both coordinates are sent as strings, so a latitude of 52.5 becomes "52.5".
                innerObject.put("longitude", Double.toString(location.getLongitude()));

                // Optional because they may fail to be parsed out
                if(addresses != null && addresses.size() > 0)
                {
                    // Only the first address is used, matching the single result requested above.
                    Address address = addresses.get(0);
                    String city = address.getLocality();
                    if (TextUtils.isEmpty(city)) {
                        // When the locality is null or empty, the sub-admin area is used as the
                        // city. putOpt skips null values, so a missing city or country is left out
                        // instead of being sent as null.
                        city = address.getSubAdminArea();
                    }
                    innerObject.putOpt("city", city);

                    String country = address.getCountryName();
                    innerObject.putOpt("country", country);
                }

            } catch (JSONException e) {
                // Location may still be passed, but other location data may be lost if the JSONException is thrown
            }

            // Get or create the device
            Device device = getDevice();
            // The device is obtained only after the body is built, and the POST response is
            // ignored.
            getApiClient().post(device.postLocationPath(), object);
        }
    }

    /**
     * Writes a new FCM token onto the device registration when it differs from the stored one, and
     * reports the resulting device.
     */
    static class RefreshFcmTokenRunnable extends RequestRunnable<Device> {

        private String token;

        public RefreshFcmTokenRunnable(String token) {
            // Without a handler, both an empty token and any failure are dropped silently.
            this(token, null);
        }

        public RefreshFcmTokenRunnable(String token, ResponseHandler<Device> responseHandler) {
            super(responseHandler);
            this.token = token;
        }

        @Override
        void safeRun(ResponseHandler<Device> responseHandler) throws IOException, JSONException {
            // The device is fetched, and registered if needed, before the token is checked, so
            // even an empty token can cause network calls.
            Device device = getDevice();

            if (TextUtils.isEmpty(token)) {
                if (responseHandler != null) {
                    // A null or empty token is reported as a failure with status 200, since no
                    // HTTP request failed. Error here resolves to this package's own Error class,
                    // not java.lang.Error, because same-package types take precedence over
                    // java.lang.
                    responseHandler.onFailure(HttpURLConnection.HTTP_OK, new Error("No FCM token received"));
                }

                return;
            }

            // Patches the token onto the device unless the device is already set to the given token
            if (!TextUtils.equals(device.getToken(), token)) {
                // TextUtils.equals handles a null stored token, so a device with no token always
                // gets the new one.
                device.setToken(token);
                // Only the token field is sent, and the handler receives the device returned from
                // the patch, with the server's fields merged in.
                device = patchDevice(device, new DeviceJSONBuilder(device).addToken().toJson());
            }

            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, device);
            }
        }
    }

    /**
     * Asks the server to clear selected kinds of device data, chosen by bit flags, and returns the
     * device refreshed from the response.
     */
    static class ClearDeviceRunnable extends RequestRunnable<Device> {

        public static final String JSON_KEY_ATTRIBUTES = "custom";
        public static final String JSON_KEY_MESSAGE_STREAM = "message_stream";
        public static final String JSON_KEY_EVENTS = "events";
        public static final String JSON_KEY_CLEAR = "clear";

        /**
         * Combination of the flag bits tested in safeRun; any bits other than 1, 2 and 4 are
         * ignored.
         */
        int clearValues;

        public ClearDeviceRunnable(int clearValues, ResponseHandler<Device> responseHandler) {
            super(responseHandler);
            this.clearValues = clearValues;
        }

        @Override
        void safeRun(ResponseHandler<Device> responseHandler) throws IOException, JSONException {
            JSONObject requestBody = new JSONObject();
            JSONArray dataArray = new JSONArray();
            try {
                // The array is attached first and filled afterwards through the same reference.
                // Example: clearValues 5 (1 + 4) yields {"clear": ["custom", "events"]}, and 0
                // sends an empty array.
                requestBody.put(JSON_KEY_CLEAR, dataArray);
                // bit flags: 1 attributes, 2 message stream, 4 events
                if ((clearValues & 1) == 1) {
                    dataArray.put(ClearDeviceRunnable.JSON_KEY_ATTRIBUTES);
                }
                if ((clearValues & 2) == 2) {
                    dataArray.put(ClearDeviceRunnable.JSON_KEY_MESSAGE_STREAM);
                    // The local message cache is cleared as soon as this flag is seen, before the
                    // request is sent, so it is emptied even if the request later fails.
                    Carnival.getInstance().clearMessageCache();
                }
                if ((clearValues & 4) == 4) {
                    dataArray.put(ClearDeviceRunnable.JSON_KEY_EVENTS);
                }
            } catch (JSONException e) {
                Carnival.getLogger().w("Carnival", "Failed to clear device: " + e.getLocalizedMessage());
            }
            // The device is resolved only after the body is ready; the response is merged into it
            // and cached before the handler is called.
            Device device = getDevice();

            JSONObject responseJson = getApiClient().post(device.postDeviceClearPath(), requestBody);
            device = DeviceJSONBuilder.fillDevice(device, responseJson).cache();

            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, device);
            }
        }
    }

    /**
     * Force the devices attributes and other information
     * to refresh
     */
    static class UpdateDeviceRunnable extends RequestRunnable<Device> {
        public UpdateDeviceRunnable(ResponseHandler<Device> responseHandler) {
            super(responseHandler);
        }

        @Override
        void safeRun(ResponseHandler<Device> responseHandler) throws IOException, JSONException {
            // createDevice is used instead of getDevice, so the cache is bypassed and the device
            // is looked up or registered again. A full PATCH with every field follows.
            Device device = createDevice();
            device = patchDevice(device);

            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, device);
            }
        }
    }

    /**
     * Get the existing device, or create one if none is cached
     */
    static class GetDeviceRunnable extends RequestRunnable<Device> {

        public GetDeviceRunnable(ResponseHandler<Device> responseHandler) {
            super(responseHandler);
        }

        @Override
        void safeRun(ResponseHandler<Device> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, device);
            }
        }
    }

    /**
     * Deletes the message with the given id at the device's message path and reports 200 once the
     * call returns.
     */
    static class DeleteMessageRunnable extends RequestRunnable<Void> {
        private String messageId;

        public DeleteMessageRunnable(String messageId, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.messageId = messageId;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            getApiClient().delete(device.getMessagePath(messageId));
            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
            }
        }
    }

    /**
     * Marks one message as read and updates the locally held unread count from the response; no
     * handler is ever set.
     */
    static class PostMessageMarkAsReadRunnable extends RequestRunnable<Void> {
        private String messageId;

        public PostMessageMarkAsReadRunnable(String messageId) {
            super(null);
            this.messageId = messageId;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            // POST with no body. A null response skips the count update, and a missing or
            // non-integer unread_count is only logged.
            JSONObject object = getApiClient().post(device.postMessageMarkAsReadPath(messageId));
            if (object != null) {
                try {
                    Integer unread = object.getInt("unread_count");
                    Message.setUnreadMessageCount(unread);
                } catch (JSONException e) {
                    Carnival.getLogger().w("Carnival", "Unable to update unread Message count.");
                }
            }
        }
    }

    /**
     * Marks several messages as read in a single request and refreshes the unread count.
     */
    static class PostMessagesMarkAsReadRunnable extends RequestRunnable<Void> {
        private List<Message> messages;

        public PostMessagesMarkAsReadRunnable(List<Message> messages, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.messages = messages;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            JSONObject body = new JSONObject();
            try {
                JSONArray ar = new JSONArray();
                // The array is attached before it is filled, giving {"message_ids": [...]} with
                // one id per message in list order; an empty list sends an empty array.
                body.put("message_ids", ar);
                for (Message message : messages) {
                    ar.put(message.getMessageID());
                }
            } catch (JSONException e) {
            }
            Device device = getDevice();
            JSONObject object = getApiClient().post(device.postMessagesMarkAsReadPath(), body);
            // The handler is told of success before the unread count is updated, and only when the
            // response is non-null; a null response produces no callback at all.
            if (object != null) {
                if (responseHandler != null) {
                    responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
                }
                try {
                    int unread = object.getInt("unread_count");
                    Message.setUnreadMessageCount(unread);
                } catch (JSONException e) {
                    Carnival.getLogger().w("Carnival", "Unable to update unread Message count.");
                }
            }
        }
    }

    /**
     * Reads the unread message count from the server, stores it locally and reports it.
     */
    static class GetMessageUnreadCountRunnable extends RequestRunnable<Integer> {

        public GetMessageUnreadCountRunnable(ResponseHandler<Integer> responseHandler) {
            super(responseHandler);
        }

        @Override
        void safeRun(ResponseHandler<Integer> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            JSONObject object = getApiClient().get(device.getMessageUnreadCountPath());
            // A null response produces no callback of either kind.
            if (object != null) {
                try {
                    int unread = object.getInt("unread_count");
                    Message.setUnreadMessageCount(unread);
                    if (responseHandler != null) {
                        responseHandler.onSuccess(HttpURLConnection.HTTP_OK, unread);
                    }
                } catch (JSONException e) {
                    // A missing or non-integer unread_count is reported with status 400 instead of
                    // being thrown to run().
                    Carnival.getLogger().w("Carnival", "Unable to retrieve unread Message count.");
                    if (responseHandler != null) {
                        responseHandler.onFailure(HttpURLConnection.HTTP_BAD_REQUEST, new Error(e));
                    }
                }
            }
        }
    }

    /**
     * Drains the stored events and posts them to the device's session path, restoring them to the
     * store on failure.
     */
    static class PostEventsRunnable extends RequestRunnable<Void> {
        private static final String TAG = PostEventsRunnable.class.getSimpleName();
        private static final String JSON_SESSION = "session";
        private static final String JSON_EVENTS = "events";
        private static final String JSON_CUSTOM_EVENTS = "custom_events";

        private EventStore storageManager;

        public PostEventsRunnable(EventStore storageManager) {
            super(null);
            this.storageManager = storageManager;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            // clearEvents removes the events from the store before sending, so they exist only in
            // this list while the request is in flight.
            List<Event> events = storageManager.clearEvents();

            try {
                JSONObject eventJson = getEventJson(events);
                Device device = getDevice();
                getApiClient().post(device.postSessionPath(), eventJson);
            } catch (Exception e) {
                // On any failure, whether building the body, getting the device or posting, the
                // drained list is saved back before rethrowing, so the next run sends it again;
                // run() has no handler to notify.
                storageManager.saveEvents(events);
                throw e;
            }

            return;
        }

        /**
         * Sorts events by type: session events go under "events" and custom events under
         * "custom_events", both inside a "session" object; events of any other type are not
         * included. With no events the result is {"session": {"events": [], "custom_events": []}}.
         */
        public JSONObject getEventJson(List<Event> events) {
            JSONObject root = new JSONObject();
            JSONObject session = new JSONObject();
            JSONArray predefinedEvents = new JSONArray();
            JSONArray customEvents = new JSONArray();
            try {
                for (Event event : events) {
                    if (event.getType() == EventType.TYPE_SESSION) {
                        predefinedEvents.put(event.toJson());
                    } else if (event.getType() == EventType.TYPE_CUSTOM) {
                        customEvents.put(event.toJson());
                    }
                }

                // The session object is attached before its arrays are added, and the shared
                // reference keeps them visible in root.
                root.put(JSON_SESSION, session);
                session.put(JSON_EVENTS, predefinedEvents);
                session.put(JSON_CUSTOM_EVENTS, customEvents);
            } catch (JSONException e) {
                // Will always return session object
            }

            return root;
        }
    }

    /**
     * Fetches the device's message list, updates the unread count and reports the parsed messages.
     */
    static class GetMessagesRunnable extends RequestRunnable<List<Message>> {

        public GetMessagesRunnable(ResponseHandler<List<Message>> responseHandler) {
            super(responseHandler);
        }

        @Override
        void safeRun(ResponseHandler<List<Message>> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            JSONObject jsonResponse = getApiClient().get(device.getMessagesPath());
            JSONArray objects = jsonResponse.optJSONArray("messages");
            // optInt gives 0 when unread_count is missing or not a number, so the stored count is
            // then set to 0.
            Integer unread = jsonResponse.optInt("unread_count");
            Message.setUnreadMessageCount(unread);

            // Messages keep the server's order. Each entry is read with optJSONObject, which gives
            // null for an entry that is not an object.
            ArrayList<Message> messages = new ArrayList<>(objects.length());
            for (int i = 0; i< objects.length(); i++) {
                messages.add(new Message(objects.optJSONObject(i)));
            }

            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, messages);
            }
        }
    }

    /**
     * Fetches a single message by id at the device's message path.
     */
    static class GetMessageRunnable extends RequestRunnable<Message> {
        private String messageId;

        GetMessageRunnable(String messageId, ResponseHandler<Message> responseHandler) {
            super(responseHandler);
            this.messageId = messageId;
        }

        @Override
        void safeRun(ResponseHandler<Message> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            JSONObject response = getApiClient().get(device.getMessagePath(messageId));
            try {
                // A response without a "message" object is reported through onFailure with status
                // 200, not thrown to run().
                JSONObject messageJSON = response.getJSONObject("message");
                Message message = new Message(messageJSON);
                if (responseHandler != null) {
                    responseHandler.onSuccess(HttpURLConnection.HTTP_OK, message);
                }
            } catch (JSONException e) {
                if (responseHandler != null) {
                    responseHandler.onFailure(HttpURLConnection.HTTP_OK, new com.belmenia.sdk.Error(e));
                }
            }
        }
    }

    /**
     * Fetches the device's pending in-app message, if there is one.
     */
    static class GetInAppMessageRunnable extends RequestRunnable<Message> {

        GetInAppMessageRunnable(ResponseHandler<Message> responseHandler) {
            super(responseHandler);
        }

        @Override
        void safeRun(ResponseHandler<Message> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            JSONObject response = getApiClient().get(device.getInAppMessagePath());
            try {
                // The unread count is updated only when the key is present; otherwise the stored
                // count is left as it was.
                if (response.has("unread_count")) {
                    Integer unread = response.getInt("unread_count");
                    Message.setUnreadMessageCount(unread);
                }
                // isNull is true both for a missing key and for an explicit JSON null, and either
                // case reports success with a null message.
                if (!response.isNull("message")) {
                    JSONObject messageJSON = response.getJSONObject("message");
                    Message message = new Message(messageJSON);
                    if (responseHandler != null) {
                        responseHandler.onSuccess(HttpURLConnection.HTTP_OK, message);
                    }

                } else {
                    if (responseHandler != null) {
                        responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
                    }
                }
            } catch (JSONException e) {
                if (responseHandler != null) {
                    responseHandler.onFailure(HttpURLConnection.HTTP_OK, new com.belmenia.sdk.Error(e));
                }
            }
        }
    }

    /**
     * Looks up the message linked to a notification id and caches it. It can also be run
     * synchronously through getMessage.
     */
    static class GetMessageFromNotificationIdRunnable extends RequestRunnable<Message> {
        private String notificationId;

        /**
         * Holds the message most recently parsed by safeRun, for getMessage to return.
         */
        private Message message;

        GetMessageFromNotificationIdRunnable(String notificationId, ResponseHandler<Message> responseHandler) {
            super(responseHandler);
            this.notificationId = notificationId;
        }

        private JSONObject getMessageByNotificationId(Device device, String notificationId) throws IOException, JSONException {
            try {
                return getApiClient().get(device.getNotificationMessagePath(notificationId));
            } catch (HttpResponseException e) {
                // On a 404, a brand-new device (not the current one) is registered with POST, and
                // the lookup is retried once using its path; a second failure propagates. Other
                // statuses are rethrown.
                if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    device = postDevice(new Device());
                    return getApiClient().get(device.getNotificationMessagePath(notificationId));
                }
                throw e;
            }
        }

        @Override
        void safeRun(ResponseHandler<Message> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            JSONObject response = getMessageByNotificationId(device, notificationId);
            try {
                if (response.has("unread_count")) {
                    Integer unread = response.getInt("unread_count");
                    Message.setUnreadMessageCount(unread);
                }
                if (response.has("message")) {
                    JSONObject messageJSON = response.getJSONObject("message");
                    message = new Message(messageJSON);
                    // The message is cached and kept in the field for every type, even when the
                    // handler receives null.
                    Carnival.getInstance().putCachedMessage(message);
                    // For "push_message" the handler receives null instead of the message; every
                    // other type delivers the message itself.
                    if ("push_message".equals(message.getType())) {
                        if (responseHandler != null) {
                            responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
                        }
                    } else {
                        if (responseHandler != null) {
                            responseHandler.onSuccess(HttpURLConnection.HTTP_OK, message);
                        }
                    }
                } else {
                    if (responseHandler != null) {
                        responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
                    }
                }
            } catch (JSONException e) {
                if (responseHandler != null) {
                    responseHandler.onFailure(HttpURLConnection.HTTP_OK, new com.belmenia.sdk.Error(e));
                }
            }
        }

        /**
         * Runs the whole request on the calling thread, blocking for the network calls. It returns
         * whatever message this run or an earlier one stored, or null. Failures reach only the
         * handler, not the caller.
         */
        Message getMessage() {
            run();
            return message;
        }
    }

    /**
     * Removes the value for a given key
     */
    static class RemoveAttributeRunnable extends RequestRunnable<Void> {

        private String key;

        public RemoveAttributeRunnable(String key, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.key = key;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            // Removal is sent as the key with a null value typed as String, and only that key goes
            // into the patch body.
            final Device.Attribute nullAttribute = new Device.GenericAttribute<>(null, String.class);
            device.setAttribute(key, nullAttribute);

            JSONObject requestBody = new DeviceJSONBuilder(device).addAttribute(key).toJson();
            patchDevice(device, requestBody);
            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
            }

        }

    }

    static class PutAttributeMapOnDeviceRunnable extends RequestRunnable<Device> {

        private AttributeMap attributes;

        PutAttributeMapOnDeviceRunnable(AttributeMap attributes, ResponseHandler<Device> responseHandler) {
            super(responseHandler);
            this.attributes = attributes;
        }

        @Override
        void safeRun(ResponseHandler<Device> responseHandler) throws IOException, JSONException {

            Device device = getDevice();
            // Merge rule 1 adds the given attributes to the device and sends them with PATCH; rule
            // 2 replaces them and sends with PUT. Any other value sends nothing, yet the handler
            // still receives success with the unchanged device.
            switch(this.attributes.getMergeRules()){

                case 1:
                    //Adds the values from the given map to the current device.
                    device.addAttributes(attributes);

                    // The body carries all of the device's attributes after the merge, not only
                    // the ones just added.
                    final JSONObject addRequestBody = new DeviceJSONBuilder(device)
                            .addAllAttributes()
                            .toJson();
                    device = patchDevice(device, addRequestBody);


                    break;

                case 2:

                    //Replaces the device attributes with whats in the given map
                    device.setAttributes(attributes);

                    // After replacement the device's attributes are exactly the given map, and all
                    // of them are sent.
                    final JSONObject putRequestBody = new DeviceJSONBuilder(device)
                            .addAllAttributes()
                            .toJson();
                    device = putDevice(device, putRequestBody);

                    break;

            }

            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, device);
            }
        }
    }

    /**
     * Sets a single attribute on the device
     */
    static class PutAttributesOnDeviceRunnable extends RequestRunnable<Device> {
        private String key;
        private Device.Attribute attribute;

        PutAttributesOnDeviceRunnable(String key, Device.Attribute attribute, ResponseHandler<Device> responseHandler) {
            super(responseHandler);
            this.key = key;
            this.attribute = attribute;
        }

        @Override
        void safeRun(ResponseHandler<Device> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            // Only this key is sent; the device's other attributes are left out of the body.
            device.setAttribute(key, attribute);

            final JSONObject requestBody = new DeviceJSONBuilder(device).addAttribute(key).toJson();
            device = patchDevice(device, requestBody);

            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, device);
            }
        }
    }

    // Posts the given tracking params for the device
    static class PostTrackRunnable extends RequestRunnable<Void> {

        /**
         * Tracking payload posted unchanged; getParams exposes it to callers.
         */
        private JSONObject params;

        JSONObject getParams() {
            return params;
        }

        PostTrackRunnable(JSONObject params, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.params = params;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            // The params object is posted as given, and the response is ignored.
            getApiClient().post(device.getTrackPath(), this.params);

            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
            }
        }

    }

    /**
     * Fetches recommended content items for a section and reports them as a list in server order.
     */
    static class GetRecommendationsRunnable extends RequestRunnable<ArrayList<ContentItem>> {

        private String JSON_KEY_RECOMMENDATIONS = "recommendations";
        private String sectionID;

        GetRecommendationsRunnable(String sectionID, ResponseHandler<ArrayList<ContentItem>> responseHandler) {
            super(responseHandler);
            this.sectionID = sectionID;
        }

        @Override
        void safeRun(ResponseHandler<ArrayList<ContentItem>> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            // Errors from getDevice still go through run(), but errors from this request are
            // handled here. An HTTP error keeps its status, and a missing or malformed
            // "recommendations" array is reported with status 200.
            try {
                JSONObject jsonResponse = getApiClient().get(device.getRecommendationsPath(sectionID));

                ArrayList<ContentItem> recommendations = new ArrayList<>();
                JSONArray recommendationsJsonArray = jsonResponse.getJSONArray(JSON_KEY_RECOMMENDATIONS);
                for (int i = 0; i < recommendationsJsonArray.length(); i++) {
                    JSONObject recommendation = recommendationsJsonArray.getJSONObject(i);
                    recommendations.add(new ContentItem(recommendation));
                }
                if (responseHandler != null) {
                    responseHandler.onSuccess(HttpURLConnection.HTTP_OK, recommendations);
                }
            } catch (HttpResponseException e) {
                if (responseHandler != null) {
                    responseHandler.onFailure(e.getStatusCode(), new com.belmenia.sdk.Error(e));
                }
            } catch (JSONException e) {
                if (responseHandler != null) {
                    responseHandler.onFailure(HttpURLConnection.HTTP_OK, new com.belmenia.sdk.Error(e));
                }
            }
        }
    }

    /**
     * Follows a Sailthru link
     */
    static class FollowSailthruLinkRunnable extends RequestRunnable<Void> {

        String url;

        FollowSailthruLinkRunnable(Uri uri, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            // The Uri is converted to a string at construction, so a null uri throws here and not
            // later in run().
            this.url = uri.toString();
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException {
            // No device is needed; 200 is reported once the client call returns without throwing.
            followSailthruLink(this.url);
            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
            }
        }

    }

    /**
     * Sets email address for the device
     */
    static class PutUserEmailRunnable extends RequestRunnable<Void> {

        private String userEmail;

        PutUserEmailRunnable(String userEmail, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.userEmail = userEmail;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            // The email is set on the device object first, then only that field is sent in the
            // patch.
            device.setUserEmail(userEmail);

            JSONObject requestBody = new DeviceJSONBuilder(device).addUserEmail().toJson();
            patchDevice(device, requestBody);
            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
            }
        }
    }

    /**
     * Sets the app user id for the device
     */
    static class PutUserIdRunnable extends RequestRunnable<Void> {

        private String userId;

        PutUserIdRunnable(String userId, ResponseHandler<Void> responseHandler){
            super(responseHandler);
            this.userId = userId;
        }

        @Override
        void safeRun(ResponseHandler<Void> responseHandler) throws IOException, JSONException {
            Device device = getDevice();
            // The user id is set on the device object first, then only that field is sent in the
            // patch; the response is not passed to the handler.
            device.setUserId(userId);

            JSONObject requestBody = new DeviceJSONBuilder(device).addUserId().toJson();

            patchDevice(device, requestBody);
            if (responseHandler != null) {
                responseHandler.onSuccess(HttpURLConnection.HTTP_OK, null);
            }
        }
    }

}
