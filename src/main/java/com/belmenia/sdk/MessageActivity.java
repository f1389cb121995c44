/*
 * Shows one message in a WebView, styled with the message's own colours in the action bar.
 * onCreate finds the message in this order: the parcel in the intent, then the cache by id, then a
 * network fetch. Each network callback moves its view work onto the UI thread. loadUrlForMessage
 * picks one of three routes: hand a non-http content URL to another app, load a link message's URL
 * straight into the WebView, or fetch the message HTML and load it with its own base URL. The
 * nested WebView client keeps navigation on the message's host and sends other URLs to external
 * apps. It also builds the share intent that the menu uses, and it drives the error layout that
 * the refresh handler clears.
 */
package com.belmenia.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmenia.R;

import java.util.Locale;

/**
 * Shows a rich media message, styled with the message's colours.
 */
public final class MessageActivity extends Activity {
    static private final String TAG = MessageActivity.class.getSimpleName();
    /**
     * Null until the message is found from the intent, the cache or the network; the menu, the
     * loading code and the WebView client all read it.
     */
    private Message mMessage;
    private WebView mWebView;
    /**
     * Stays null until the first page finishes loading, so until then the share item falls through
     * to the default menu handling.
     */
    private Intent mShareIntent;
    private RelativeLayout errorLayout;

    /**
     * Returns an intent for viewing a given message.
     *
     * @param context The context that will launch the intent.
     * @param message The message to display in the activity.
     */
    public static Intent intentForMessage(final Context context, final Bundle extras, final Message message) {
        // Puts both the id and the parcel in the intent, so onCreate needs no cache or network
        // lookup. The extras are merged last, so an entry under either of the same keys replaces
        // the one set here.
        final Intent intent = new Intent(context, MessageActivity.class);

        intent.putExtra("com.belmenia.sdk.MESSAGE_ID", message.getMessageID());
        intent.putExtra("com.belmenia.sdk.PARCELABLE_MESSAGE", message);
        intent.putExtras(extras);

        return intent;
    }

    /**
     * Returns an intent for viewing a given message.
     *
     * @param context The context that will launch the intent.
     * @param messageId The id of the message to display in the activity.
     */
    public static Intent intentForMessage(final Context context, final Bundle extras, final String messageId) {
        // Carries only the id, so onCreate has to resolve the message from the cache or by a
        // network fetch.
        final Intent intent = new Intent(context, MessageActivity.class);

        intent.putExtra("com.belmenia.sdk.MESSAGE_ID", messageId);
        intent.putExtras(extras);

        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.carnival_activity_stream);

        errorLayout = findViewById(R.id.errorLayout);

        if (TextUtils.isEmpty(getTitle())) {
            setTitle(R.string.carnival_message);
        }

        // Built before the chrome client is set because the progress callback captures this bar.
        final ProgressBar progressBar = buildProgressBar();

        mWebView = findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MessageWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Eliminating the indeterminate progress once the webview has fired a progress
                if (progressBar.isIndeterminate()) {
                    progressBar.setIndeterminate(false);
                }
                progressBar.setProgress(newProgress);
                // At full progress the bar fades to alpha 0 over 600 ms on newer APIs. It stays in
                // the layout, only invisible, while older APIs remove it with GONE.
                if (newProgress == 100) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(progressBar, "alpha", 1f, 0f);
                        anim.setDuration(600);
                        anim.start();
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Remote WebView debugging is switched on only when the app is built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // A parcel in the intent wins, and its id then replaces the id extra; without a parcel the
        // cache is asked for the id extra.
        setMessage(getIntent().getParcelableExtra("com.belmenia.sdk.PARCELABLE_MESSAGE"));
        String messageId = getIntent().getStringExtra("com.belmenia.sdk.MESSAGE_ID");
        if (mMessage == null) {
            setMessage(Carnival.getInstance().getCachedMessage(messageId));
        } else {
            messageId = mMessage.getMessageID();
        }

        // A network fetch happens only with a non-empty id; with no message and no id the page
        // stays blank.
        if (mMessage == null && !TextUtils.isEmpty(messageId)) {
            requestMessageForCache(messageId);
        }

        // Called even when the message is still null, in which case the default colours and title
        // are used.
        styleActionBar(mMessage);

        if (mMessage != null) {
            // On first creation the message is loaded, broadcast, counted as a detail impression
            // and marked read. When the activity is recreated, only non-link messages are
            // reloaded, and the impression and read marking are not repeated.
            if (savedInstanceState == null) {
                loadUrlForMessage(mMessage);
                broadcastMessageViewed(mMessage);
                Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_DETAIL_VIEW, mMessage);
                if (!mMessage.isRead()) {
                    Carnival.setMessageRead(mMessage, null);
                }
            } else if (!isLinkMessage(mMessage)) {
                // Link messages are restored from the WebView state, the rest
                // are reloaded
                loadUrlForMessage(mMessage);
            }
        }
    }

    private void setMessage(Message message) {
        mMessage = message;
    }

    private void requestMessageForCache(final String messageId) {
        // The fetched message is cached from the worker thread. Storing it, restyling and loading
        // then happen in one UI-thread task.
        final RequestRunnable<Message> runnable = new RequestRunnable.GetMessageRunnable(messageId, new RequestRunnable.ResponseHandler<Message>() {
            @Override
            public void onSuccess(int statusCode, Message message) {
                // This runs on the executor thread. The message is cached here, but it is stored
                // and all view work is done on the UI thread.
                Carnival.getInstance().putCachedMessage(message);

                MessageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setMessage(message);
                        styleActionBar(mMessage);
                        // Re-runs onCreateOptionsMenu so the share item can follow the fetched
                        // message's shareable flag.
                        invalidateOptionsMenu();
                        loadUrlForMessage(mMessage);

                        if (mMessage != null) {
                            Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_DETAIL_VIEW, mMessage);
                            if (!mMessage.isRead()) {
                                Carnival.setMessageRead(mMessage, null);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, final Error error) {
                // A failed fetch is logged with its status code and then shown through the error
                // layout.
                Carnival.getLogger().e(TAG, String.format("Failed to fetch Message for MessageActivity: %d %s", statusCode, error.getMessage()));
                MessageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(true);
                    }
                });
            }
        });
        Carnival.getInstance().getExecutorQueue().submit(runnable);
    }

    private void styleActionBar(final Message message) {
        // These defaults apply while no message is known.
        int foregroundColour = Color.WHITE;
        int backgroundColour = Color.BLACK;

        String title = this.getResources().getString(R.string.carnival_message);

        if (message != null) {
            // The colours are stored as hex without a leading '#', so "FF0000" becomes "#FF0000".
            // parseColor throws IllegalArgumentException for a value it cannot parse.
            foregroundColour = Color.parseColor("#" + message.getForegroundColour());
            backgroundColour = Color.parseColor("#" + message.getBackgroundColour());
            title = message.getTitle();
        }

        // Styling the ActionBar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (getActionBar() != null) {
                ActionBar mActionBar = getActionBar();

                // We want to colour the action bar background with appropriate message background
                mActionBar.setIcon(android.R.color.transparent);
                // The background is painted with the message's colour, and the icon is cleared so
                // only the coloured title shows.
                mActionBar.setBackgroundDrawable(new ColorDrawable(backgroundColour));

                // Display the home up button
                mActionBar.setDisplayHomeAsUpEnabled(true);

                // SpannableString allows for colouring the title text
                Spannable text = new SpannableString(title);
                // The span covers the whole title, so the entire text takes the message's
                // foreground colour.
                text.setSpan(new ForegroundColorSpan(foregroundColour), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                mActionBar.setTitle(text);
            }
        }
    }

    private ProgressBar buildProgressBar() {
        // Horizontal style, so setProgress can show determinate progress once loading reports it.
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);

        // The bar is 18dp tall, and a negative top margin of 7dp pulls it up against the action
        // bar edge.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getPixels(18));

        // Align with the top of the ActionBar to make it look like it's apart of the ActionBar
        layoutParams.topMargin -= getPixels(7);
        progressBar.setLayoutParams(layoutParams);

        // Attach the progress bar to the top content view.
        FrameLayout topView = (FrameLayout) getWindow().getDecorView();
        // The bar is added to the window's content frame rather than to the inflated layout, so it
        // overlays the top of the content.
        FrameLayout content = topView.findViewById(android.R.id.content);
        content.addView(progressBar);

        return progressBar;
    }

    // Get the path where this message is located
    private String uriForMessage(Message message) {
        // Link messages use their stored content URL. All other messages use the template filled
        // with the API version, device id and message id.
        if ("link_message".equals(message.getType())) {
            return message.getContentURL();
        }
        Device device = new Device();
        // With version 2, device d1 and message m7 this gives base +
        // "/v2/devices/d1/messages/m7.html". Locale.US keeps the formatting the same whatever the
        // device locale is.
        return String.format(Locale.US, this.getBaseUri(), Global.API_VERSION, device.getDeviceId(), message.getMessageID());
    }

    private String getBaseUri() {
        return Global.getBaseURL() + "/v%s/devices/%s/messages/%s.html";
    }

    private void loadUrlForMessage(Message message) {
        // The error layout is hidden first, so a retry from refresh clears an earlier failure.
        showError(false);

        if (message != null) {
            String rootUrl = this.uriForMessage(message);

            // The deep-link check runs before the type check, so any non-http content URL goes to
            // an external app whatever the message type. The activity finishes on success and
            // shows the error layout if no app can handle the URL.
            if (isDeepLink(message.getContentURL())) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                final Uri uri = Uri.parse(message.getContentURL());
                i.setData(uri);

                if (!safeStartActivity(i)) {
                    showError(true);
                } else {
                    this.finish();
                }
            } else if (isLinkMessage(message)) {
                // Link messages are loaded straight into the WebView, so their history is what
                // saveState keeps across recreation.
                mWebView.loadUrl(message.getContentURL());
            } else {
                // All other messages have their HTML fetched off the UI thread and then handed to
                // the WebView.
                loadHtml(rootUrl);
            }
        }
    }

    private void loadHtml(final String url) {
        final RequestRunnable<String> runnable = new RequestRunnable.GetHtmlRunnable(url, new RequestRunnable.ResponseHandler<String>() {
            @Override
            public void onSuccess(int statusCode, final String response) {
                MessageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The full url is passed as the base URL and the history URL, so history and
                        // relative resolution refer to the fetched page.
                        mWebView.loadDataWithBaseURL(url, response, "text/html", "utf-8", url);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                // Any failed HTML fetch, whatever its status code, shows the error layout.
                Carnival.getLogger().w(TAG, String.format("Received Error: %s, %d %s", url, statusCode, error.getMessage()));
                MessageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(true);
                    }
                });
            }
        });
        Carnival.getInstance().getExecutorQueue().submit(runnable);
    }

    private void broadcastMessageViewed(Message message) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The broadcast stays inside the app process and carries the id, the type and the message
        // parcel.
        Intent intent = new Intent("com.belmenia.sdk.MESSAGE_READ");
        intent.putExtra("com.belmenia.sdk.MESSAGE_ID", message.getMessageID());
        intent.putExtra("com.belmenia.sdk.MESSAGE_TYPE", message.getType());
        intent.putExtra("com.belmenia.sdk.PARCELABLE_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    private int getPixels(int dipValue) {
        Resources r = getResources();
        // Converts dp to pixels using the screen density; 18dp at density 2.0 is 36px, and the
        // cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
    }

    private boolean isLinkMessage(Message message) {
        return message != null && "link_message".equals(message.getType());
    }

    private boolean isDeepLink(String rootUrl) {
        boolean isDeepLink = false;

        if (!TextUtils.isEmpty(rootUrl) && rootUrl.length() > 4 && !rootUrl.substring(0, 4).equalsIgnoreCase("http")) {
            isDeepLink = true;
        }

        return isDeepLink;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message, menu);

        final MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        // The share item shows only for a loaded message that is marked shareable.
        if (mMessage != null) {
            shareItem.setVisible(mMessage.isShareable());
        } else {
            shareItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The up button closes the activity instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_item_share) {
            // With no share intent yet, or when no app handles the chooser's share intent, control
            // does not reach the default handling that follows.
            if (mShareIntent != null) {
                return safeStartActivity(Intent.createChooser(mShareIntent, null));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Keeps the WebView's own pause and resume in step with the activity lifecycle.
            mWebView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward history; link messages rely on this when they are
        // recreated, because onCreate skips reloading them.
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        final WebBackForwardList webBackForwardList = mWebView.copyBackForwardList();

        // Back steps through WebView history first and leaves the activity only from the first
        // entry.
        if (webBackForwardList.getCurrentIndex() > 0) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Takes a View so it can serve as a click handler. With no message it only hides the error
     * layout.
     */
    public void onRefreshPressed(View view) {
        loadUrlForMessage(mMessage);
    }

    private class MessageWebViewClient extends WebViewClient {
        /**
         * URLs on the message's host, or on any subdomain of it, stay in the WebView; the host
         * falls back to the base URL while no message is set. Other URLs go to an external app. If
         * none can open them, the WebView loads them itself, and a link message's activity closes
         * after a successful hand-off.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String baseUrl = Global.getBaseURL();

            if (mMessage != null) {
                baseUrl = uriForMessage(mMessage);
            }

            final Uri rootUri = Uri.parse(baseUrl);
            final Uri uri = Uri.parse(url);

            if (isHostWithin(uri.getHost(), rootUri.getHost())) {
                return false;
            }

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(uri);

            if (!safeStartActivity(i)) {
                return false;
            }

            if ("link_message".equals(mMessage.getType())) {
                MessageActivity.this.finish();
            }

            return true;
        }

        /**
         * Matches the host exactly or as a subdomain, ignoring case: "cdn.example.org" lies within
         * "example.org", but "otherexample.org" does not, because a dot is required before the
         * root. An empty host on either side never matches.
         */
        private boolean isHostWithin(String host, String rootHost) {
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(rootHost)) {
                return false;
            }
            final String h = host.toLowerCase(Locale.US);
            final String r = rootHost.toLowerCase(Locale.US);
            return h.equals(r) || h.endsWith("." + r);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // For one fixed host the app key is sent as the user name with an empty password;
            // every other host gets the default handling.
            if ("devices.push-messages.example".equals(host)) {
                handler.proceed(Carnival.getInstance().getAppKey(), "");
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);

            // Each finished page replaces the share intent, so the latest page's URL and the
            // activity title are what gets shared.
            final Uri uri = Uri.parse(url);
            setShareIntent(getTitle().toString(), uri);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Carnival.getLogger().w(TAG, String.format("Received Error: %s, %d %s", failingUrl, errorCode, description));
            // A 404 is only logged; any other error code shows the error layout.
            if (errorCode != 404) {
                showError(true);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // The guard keeps this callback's API 21 members from running on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Carnival.getLogger().w(TAG, "Received HTTP Error: " + request.getUrl() + ", " + errorResponse.getReasonPhrase());
                if (errorResponse.getStatusCode() != 404) {
                    showError(true);
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The guard limits this overload to API 23 and later; on those devices it receives the
            // errors.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Carnival.getLogger().w(TAG, String.format("Received Error: %s, %d %s", request.getUrl().toString(), error.getErrorCode(), error.getDescription()));
                if (error.getErrorCode() != 404) {
                    showError(true);
                }
            }
        }

        private void setShareIntent(final String title, final Uri linkUri) {
            // Shares plain text: the title goes in EXTRA_TITLE and the page URL is the text.
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_TITLE, title);
            i.putExtra(android.content.Intent.EXTRA_TEXT, linkUri.toString());
            mShareIntent = i;
        }
    }

    private void showError(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade
        // the error layout in or out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Fades alpha to 1 or 0 over the platform's short duration. Visibility is set only
            // when the fade ends, so a layout that was GONE becomes visible only after its fade-in
            // finishes.
            errorLayout.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            errorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });
        } else {
            errorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private boolean safeStartActivity(Intent i) {
        // Returns false instead of throwing when no app can handle the intent; callers use that to
        // show the error layout or to leave a URL in the WebView.
        try {
            startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            Carnival.getLogger().w(TAG, String.format("Activity not found"));
            return false;
        }
    }
}
