package com.belmenia.sdk;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Server Pushed Messages - Builds RequestRunnable.PostTrackRunnable
 */
@SuppressWarnings("WeakerAccess")
class SPMRequestBuilder {

    static final String JSON_KEY_TYPE = "type";
    static final String JSON_KEY_SECTION_ID = "section_id";
    static final String JSON_KEY_URL = "url";
    static final String JSON_KEY_URLS = "urls";
    static final String JSON_KEY_TAGS = "tags";
    static final String JSON_KEY_NOTIFICATION_ID = "notification_id";

    static final String EVENT_TYPE_PAGEVIEW = "pageview";
    static final String EVENT_TYPE_CLICK = "click";
    static final String EVENT_TYPE_IMPRESSION = "impression";

    // Constructor
    SPMRequestBuilder() {
    }

    /**
     * Builds a pageview tracking request.
     *
     * @param url     the url of the page to track
     * @param tags    a list of tags for the page to track
     * @param handler the handler to return the result of the work
     */
    RequestRunnable.PostTrackRunnable buildPageview(URI url, List<String> tags, final Carnival.TrackHandler handler) {

        HashMap<String, Object> params = new HashMap<>();
        // url must be non-null; calling toString on it would throw.
        params.put(JSON_KEY_URL, url.toString());
        params.put(JSON_KEY_TAGS, tags);
        params.put(JSON_KEY_TYPE, EVENT_TYPE_PAGEVIEW);
        return build(params, handler);
    }

    /**
     * Builds a click tracking request.
     *
     * @param sectionId the identifier for the specific section that was clicked.
     * @param destUrl   the url the click is tracking through to
     * @param handler   the handler to return the result of the work
     */
    RequestRunnable.PostTrackRunnable buildClick(String sectionId, URI destUrl, final Carnival.TrackHandler handler) {

        HashMap<String, Object> params = new HashMap<>();
        params.put(JSON_KEY_SECTION_ID, sectionId);
        // destUrl must be non-null for the same reason.
        params.put(JSON_KEY_URL, destUrl.toString());
        params.put(JSON_KEY_TYPE, EVENT_TYPE_CLICK);
        return build(params, handler);
    }

    /**
     * Builds an impression tracking request.
     *
     * @param sectionId the identifier for the specific section that was viewed.
     * @param destUrls  the list of urls to be tracked
     * @param handler   the handler to return the result of the work
     */
    RequestRunnable.PostTrackRunnable buildImpression(String sectionId, List<URI> destUrls, final Carnival.TrackHandler handler) {

        HashMap<String, Object> params = new HashMap<>();
        params.put(JSON_KEY_SECTION_ID, sectionId);
        // URIs are sent as strings. An empty list gives an empty array, and a null list throws in
        // the mapper.
        params.put(JSON_KEY_URLS, mapURIListToStrings(destUrls));
        params.put(JSON_KEY_TYPE, EVENT_TYPE_IMPRESSION);
        return build(params, handler);
    }

    // Creates the JSONObject
    private RequestRunnable.PostTrackRunnable build(HashMap<String, Object> params, final Carnival.TrackHandler handler) {

        // Every event carries the notification id of the current session, which is null unless a
        // notification was tapped during that session.
        String notificationId = Carnival.getInstance().getSessionTracker().getSessionNotificationId();
        params.put(JSON_KEY_NOTIFICATION_ID, notificationId);
        // The JSON is built after the notification id is added to params, so that id is included
        // in the request body.
        JSONObject jsonObject = new JSONObject(params);
        RequestRunnable.ResponseHandler<Void> responseHandler = new RequestRunnable.ResponseHandler<Void>() {
            @Override
            public void onSuccess(int responseCode, Void nothing) {
                // The handler is optional; with null, the result is dropped.
                if (null != handler) handler.onSuccess();
            }

            @Override
            public void onFailure(int responseCode, Error e) {
                if (null != handler) handler.onFailure(e);
            }
        };

        // The runnable is only built here; the caller has to submit or run it.
        return new RequestRunnable.PostTrackRunnable(jsonObject, responseHandler);

    }

    // Maps the list of URIs into a list of Strings
    private List<String> mapURIListToStrings(List<URI> destUrls) {
        List<String> urls = new ArrayList<>();
        for (URI uri : destUrls) {
            urls.add(uri.toString());
        }

        return urls;
    }
}
