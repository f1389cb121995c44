/*
 * Static client for the web API whose base URL can be switched at run time by setEndpoint and at
 * startup. Each request method submits a task to a single-thread executor, so requests run one at
 * a time, in submission order and off the caller's thread. The task builds the URL from baseUrl,
 * calls ApiClient.get and converts the JSON reply into a typed result for the caller's handler.
 * ApiClient failures and JSON parse errors both reach the same onFailure callback with the HTTP
 * status code.
 */
package com.evnetix.showcase.networking;

import com.evnetix.showcase.models.Application;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServicesHandler
{
    /**
     * The URL is read inside each task when it runs, not when it is submitted, so a change made
     * while a request is queued also redirects that request.
     */
    private static String baseUrl = "https://web.api.example";

    private static final ExecutorService executor = Executors.newFixedThreadPool(1);

    public interface CurrentUserEmailResponseHandler
    {
        void onSuccess(int statusCode, String response);

        void onFailure(int statusCode, Error error);
    }

    public interface AppListResponseHandler
    {
        void onSuccess(int statusCode, ArrayList<Application> appList);

        void onFailure(int statusCode, Error error);
    }

    /**
     * Expects a body such as {"apps":[{...},{...}]}, which yields a two-element list; an empty
     * array gives onSuccess with an empty list. The returned Future lets a caller cancel a request
     * still waiting in the queue.
     */
    public static Future getAppList(final AppListResponseHandler responseHandler)
    {
        return executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                ApiClient.get(baseUrl + "/web/v1/apps", new ApiClient.HttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Object response)
                    {
                        JSONObject jsonResponse = (JSONObject) response;
                        ArrayList<Application> appList = new ArrayList<>();

                        try
                        {
                            // A JSON error stops parsing and is reported through onFailure.
                            JSONArray appArray = jsonResponse.getJSONArray("apps");

                            for (int i = 0; i < appArray.length(); i++)
                            {
                                JSONObject appJson = appArray.getJSONObject(i);
                                Application appObject = new Application(appJson);
                                appList.add(appObject);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            // If any element fails to parse, the apps already built are discarded;
                            // the caller gets only onFailure, with the exception wrapped in an
                            // Error.
                            responseHandler.onFailure(statusCode, new Error(e));
                            return;
                        }

                        responseHandler.onSuccess(statusCode, appList);
                    }

                    @Override
                    public void onFailure(int statusCode, Error error)
                    {
                        responseHandler.onFailure(statusCode, error);
                    }
                });
            }
        });
    }

    public static Future getCurrentUserEmail(final CurrentUserEmailResponseHandler responseHandler)
    {
        return executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                ApiClient.get(baseUrl + "/web/v1/sessions/current", new ApiClient.HttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Object response)
                    {
                        JSONObject jsonResponse = (JSONObject) response;
                        // A missing session or email is reported through onFailure.
                        String email = null;
                        try
                        {
                            // Expects a body of the form {"session":{"email":...}}; only the email
                            // string is passed to onSuccess.
                            email = jsonResponse.getJSONObject("session").getString("email");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            responseHandler.onFailure(statusCode, new Error(e));
                            return;
                        }

                        responseHandler.onSuccess(statusCode, email);
                    }

                    @Override
                    public void onFailure(int statusCode, Error error)
                    {
                        responseHandler.onFailure(statusCode, error);
                    }
                });
            }
        });
    }

    public static void setBaseUrl(String url)
    {
        baseUrl = url;
    }

    public static String getBaseUrl()
    {
        return baseUrl;
    }
}
