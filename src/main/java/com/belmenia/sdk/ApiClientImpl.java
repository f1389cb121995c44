/*
 * Sends each device API call over HttpURLConnection. The JSON methods put Global's base URL before
 * the path, request carries out the exchange and returns the body text, and json parses that text
 * into an object. getHTML and followSailthruLink use the full URL as given and skip parsing. Every
 * request carries the same Basic authorization header, built once from the app key, and any status
 * outside 200–299 surfaces as an HttpResponseException.
 */
package com.belmenia.sdk;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HttpURLConnection client for the device API, signed in with the app key as the HTTP Basic user.
 */
class ApiClientImpl implements ApiClient {
    /**
     * Used for both the connect and the read timeout, so a call can block up to 30 s while
     * connecting and again up to 30 s on each read.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private final String authorization;

    ApiClientImpl(String appKey) {
        // The key is the user name and the password is empty, so key "k" gives "k:" and a null key
        // gives just ":"; NO_WRAP keeps line breaks out of the header value.
        String credentials = (appKey == null ? "" : appKey) + ":";
        authorization = "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Override
    public JSONObject get(String path) throws IOException {
        return json(request("GET", Global.getBaseURL() + path, null));
    }

    @Override
    public JSONObject post(String path) throws IOException {
        // A bodiless POST still sends an empty JSON object, so it carries a Content-Type and the
        // body "{}".
        return post(path, new JSONObject());
    }

    @Override
    public JSONObject post(String path, JSONObject body) throws IOException {
        return json(request("POST", Global.getBaseURL() + path, body));
    }

    @Override
    public JSONObject put(String path, JSONObject body) throws IOException {
        return json(request("PUT", Global.getBaseURL() + path, body));
    }

    @Override
    public JSONObject patch(String path, JSONObject body) throws IOException {
        return json(request("PATCH", Global.getBaseURL() + path, body));
    }

    @Override
    public JSONObject delete(String path) throws IOException {
        return json(request("DELETE", Global.getBaseURL() + path, null));
    }

    @Override
    public String getHTML(String url) throws IOException {
        return request("GET", url, null);
    }

    @Override
    public void followSailthruLink(String url) throws IOException {
        request("GET", url, null);
    }

    private String request(String method, String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Accept", "application/json");
            try {
                connection.setRequestMethod(method);
            } catch (ProtocolException e) {
                // The JVM's HttpURLConnection refuses PATCH: it goes as a POST that names the method it stands for.
                connection.setRequestProperty("X-HTTP-Method-Override", method);
                connection.setRequestMethod("POST");
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // An error answer's body is never read: the exception carries only the status, the
            // method and the URL.
            if (status < 200 || status > 299) {
                throw new HttpResponseException(status, method + " " + url + " answered " + status);
            }
            return read(connection.getInputStream());
        } finally {
            // Runs after success and after any throw alike.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The answer is decoded as UTF-8 whatever charset it declares.
            return out.toString("UTF-8");
        }
    }

    private static JSONObject json(String body) throws IOException {
        // A blank answer, such as a 204 with no body, counts as an empty object rather than a
        // parse failure.
        if (body.trim().isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            // Wrapping keeps the interface's single IOException contract, so callers handle parse
            // and network failures the same way.
            throw new IOException("Answer is not a JSON object: " + e.getMessage(), e);
        }
    }
}
