/*
 * Runs the web login inside a WebView and treats navigation to the site root as the end of the
 * login. It then asks WebServicesHandler for the current user's email, stores it under
 * AppDemoActivity.KEY_USER in the default preferences, where AppDemoActivity reads it, and opens
 * the app list.
 */
package com.evnetix.showcase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.evnetix.showcase.networking.WebServicesHandler;

public class Auth0LoginActivity extends AppCompatActivity {

    private WebView mAuth0WebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String baseUrl = WebServicesHandler.getBaseUrl();

        setContentView(R.layout.activity_auth0_login);
        Log.d("Auth0", baseUrl);
        mAuth0WebView = findViewById(R.id.auth0_web_view);
        // JavaScript is enabled for the login page loaded from the base URL.
        mAuth0WebView.getSettings().setJavaScriptEnabled(true);
        mAuth0WebView.loadUrl(baseUrl + "/web/v1/user/auth/auth0p");
        mAuth0WebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps every navigation inside this WebView, so the load of the
                // root URL reaches onPageStarted.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Reaching the site root means the login has completed
                if (url.equals(baseUrl + "/")) {
                    // Loading stops at the root. AppListActivity is started right away without
                    // waiting for the email request, and a failed request leaves KEY_USER as it
                    // was.
                    mAuth0WebView.stopLoading();
                    WebServicesHandler.getCurrentUserEmail(new WebServicesHandler.CurrentUserEmailResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, String email) {
                            SharedPreferences prefs =
                                    PreferenceManager.getDefaultSharedPreferences(
                                            getApplicationContext());
                            prefs.edit().putString(AppDemoActivity.KEY_USER, email).apply();
                        }

                        @Override
                        public void onFailure(int statusCode, Error error) {
                        }
                    });
                    Intent i = new Intent(Auth0LoginActivity.this, AppListActivity.class);
                    startActivity(i);
                }
            }
        });
    }
}
