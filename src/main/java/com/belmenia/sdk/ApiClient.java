package com.belmenia.sdk;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The device API: paths are relative to Global's base URL, answers are JSON objects.
 */
interface ApiClient {
    JSONObject get(String path) throws IOException;

    JSONObject post(String path) throws IOException;

    JSONObject post(String path, JSONObject body) throws IOException;

    JSONObject put(String path, JSONObject body) throws IOException;

    JSONObject patch(String path, JSONObject body) throws IOException;

    JSONObject delete(String path) throws IOException;

    /**
     * Fetches a whole page at a full URL.
     */
    String getHTML(String url) throws IOException;

    /**
     * Requests a tracked link, following its redirects, and drops the answer.
     */
    void followSailthruLink(String url) throws IOException;
}
