/*
 * Sends one GET per call on the calling thread and reports the outcome to the handler. A 2xx
 * answer's body is parsed as a JSON value; anything else is a failure with the HTTP status, 408 or
 * 0. The connection is disconnected in the finally block, whichever path the call took.
 */
package com.evnetix.showcase.networking;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Blocking GETs against the web API, sent with the sign-in WebView's cookies. A time-out is
 * reported as 408, a failure without an answer as 0.
 */
public class ApiClient
{
    private static final int TIMEOUT_MILLIS = 15000;

    public interface HttpResponseHandler
    {
        void onSuccess(int statusCode, Object response);

        void onFailure(int statusCode, Error error);
    }

    public static void get(String url, HttpResponseHandler responseHandler)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            // getCookie returns null when the cookie store holds nothing for the URL, and then no
            // Cookie header is sent.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null)
            {
                connection.setRequestProperty("Cookie", cookies);
            }

            int statusCode = connection.getResponseCode();
            // A status outside 2xx is reported without reading the body; for example, a 404 gives
            // onFailure(404, ...).
            if (statusCode < 200 || statusCode > 299)
            {
                responseHandler.onFailure(statusCode, new Error("GET " + url + " answered " + statusCode));
                return;
            }
            // nextValue can yield a JSONObject, JSONArray, string, number, boolean or
            // JSONObject.NULL, hence the Object type. An empty body throws JSONException and is
            // reported as status 0.
            Object response = new JSONTokener(read(connection.getInputStream())).nextValue();
            responseHandler.onSuccess(statusCode, response);
        }
        catch (SocketTimeoutException e)
        {
            // This catch has to precede the IOException one, because a socket time-out is itself
            // an IOException.
            responseHandler.onFailure(HttpURLConnection.HTTP_CLIENT_TIMEOUT, new Error(e));
        }
        catch (IOException | JSONException e)
        {
            responseHandler.onFailure(0, new Error(e));
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException
    {
        try (InputStream input = in)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream. The bytes are decoded as UTF-8 whatever
            // charset the response declares.
            for (int n; (n = input.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
