/*
 * Lists the apps returned by WebServicesHandler.getAppList and lets the user pick one for the demo
 * screen. updateAppList runs on every resume and on the refresh button. The updateInProgress flag
 * keeps it to one request at a time. Its callbacks post to the UI thread, replace and sort
 * applicationArrayList, then switch between the list, the error layout and the spinner. Tapping a
 * row stores that app as JSON under AppDemoActivity.KEY_APPLICATION and opens AppDemoActivity. A
 * 401 response or the logout button clears WebView cookies and returns to LoginActivity, and the
 * 401 path also removes the saved app.
 */
package com.evnetix.showcase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnetix.showcase.models.Application;
import com.evnetix.showcase.networking.WebServicesHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

public class AppListActivity extends AppCompatActivity {

    private static final String TAG = AppListActivity.class.getSimpleName();

    private RecyclerView.Adapter mAdapter;
    private RecyclerView mRecyclerView;
    private View errorLayout;
    private ProgressBar loadingProgress;
    /**
     * Font loaded in onCreate; it is applied to the error text and to each row's title as its
     * holder is created.
     */
    private Typeface helvetica;

    /**
     * Set when a request starts and cleared only inside the UI-thread callbacks, so calls made
     * while a request is pending return at once.
     */
    private boolean updateInProgress = false;
    /**
     * Backing list for the adapter; binding, item ids and row taps read it by position, and it is
     * changed only on the UI thread.
     */
    private ArrayList<Application> applicationArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar starts hidden and is shown only after a non-empty list has loaded.
        hideActionBar();

        mRecyclerView = findViewById(R.id.my_recycler_view);
        errorLayout = findViewById(R.id.errorLayout);
        loadingProgress = findViewById(R.id.loadingProgress);
        Button logoutButton = findViewById(R.id.logout);

        // use a linear layout manager
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // specify an adapter
        mAdapter = new AppListAdapter();
        mRecyclerView.setAdapter(mAdapter);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CookieManager cookieManager = CookieManager.getInstance();
                // Clears every cookie from the shared WebView cookie store, then brings
                // LoginActivity forward with CLEAR_TOP and SINGLE_TOP.
                cookieManager.removeAllCookie();
                Intent i = new Intent(AppListActivity.this, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
        });

        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // The touch position indexes applicationArrayList, the same list the
                        // adapter binds from.
                        Application application = applicationArrayList.get(position);
                        SharedPreferences preferences = getSharedPreferences(AppDemoActivity.PREF_APP, MODE_PRIVATE);
                        SharedPreferences.Editor edit = preferences.edit();
                        try {
                            // Save the selected application
                            edit.putString(AppDemoActivity.KEY_APPLICATION, application.toJSON().toString());
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to save Carnival App data: " + e.getLocalizedMessage());
                            Toast.makeText(AppListActivity.this, "Failed to save Carnival App data, please try again", Toast.LENGTH_LONG).show();
                            // Nothing has been applied when serialization fails, so the previous
                            // selection stays stored and the user stays on the list.
                            return;
                        }
                        edit.apply();
                        Intent intent = new Intent(AppListActivity.this, AppDemoActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        // Finishing takes the list off the back stack; AppDemoActivity opens it
                        // again itself when it has no usable app.
                        AppListActivity.this.finish();
                    }
                }));

        Button refreshButton = findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAppList();
            }
        });

        helvetica = Typeface.createFromAsset(getAssets(), "fonts/helvetica_light.ttf");

        TextView whoopsText = findViewById(R.id.whoopsText);
        whoopsText.setTypeface(helvetica);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the first one after onCreate; the in-progress flag
        // drops a reload that would overlap a pending one.
        updateAppList();
    }

    private void showActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    private void hideActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public void updateAppList() {
        // Re-entry guard. It is read and written only on the UI thread (onResume, the click
        // listener and the runOnUiThread callbacks), so no locking is involved.
        if (updateInProgress) {
            return;
        } else {
            updateInProgress = true;
        }

        loadingProgress.setVisibility(View.VISIBLE);

        // If items are already shown, the old list stays visible under the spinner; only an empty
        // screen hides the list and the error layout while loading.
        if (applicationArrayList.isEmpty()) {
            mRecyclerView.setVisibility(View.INVISIBLE);
            errorLayout.setVisibility(View.GONE);
        }

        WebServicesHandler.getAppList(new WebServicesHandler.AppListResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final ArrayList<Application> response) {
                AppListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The response replaces the whole list rather than merging into it, so
                        // apps no longer returned disappear; the order comes from
                        // Application.compareTo.
                        applicationArrayList.clear();
                        applicationArrayList.addAll(response);

                        Collections.sort(applicationArrayList, new Comparator<Application>() {
                            @Override
                            public int compare(Application lhs, Application rhs) {
                                return lhs.compareTo(rhs);
                            }
                        });

                        // The adapter is notified before the empty check, so its count matches the
                        // new list even when the error layout takes over.
                        mAdapter.notifyDataSetChanged();

                        updateInProgress = false;

                        // A successful but empty response is shown as an error using
                        // error_zero_apps.
                        if (applicationArrayList.isEmpty()) {
                            Error error = new Error(getString(R.string.error_zero_apps));
                            displayError(error);
                        } else {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            errorLayout.setVisibility(View.GONE);
                            showActionBar();
                        }

                        loadingProgress.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onFailure(final int statusCode, final Error error) {
                AppListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateInProgress = false;
                        // Only 401 and 408 get their own handling; every other code falls to the
                        // generic connection error. The user sees fixed string resources, and the
                        // server's error text is only logged, not at all for a timeout.
                        switch (statusCode) {
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                Log.e(TAG, "Error getting app list: " + statusCode + " - " + error.getMessage());
                                // Clear prefs and open login activity
                                SharedPreferences preferences = getSharedPreferences(AppDemoActivity.PREF_APP, MODE_PRIVATE);
                                SharedPreferences.Editor edit = preferences.edit();
                                // Removing the saved app makes AppDemoActivity route back to the
                                // list on its next start instead of using the old selection.
                                edit.remove(AppDemoActivity.KEY_APPLICATION);
                                edit.apply();
                                CookieManager cookieManager = CookieManager.getInstance();
                                cookieManager.removeAllCookie();
                                Intent i = new Intent(AppListActivity.this, LoginActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(i);
                                // Finishing removes this screen, so going back from login does not
                                // return to it.
                                finish();
                                break;
                            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                                Error sanitisedError = new Error(getString(R.string.error_timeout));
                                displayError(sanitisedError);
                                break;
                            default:
                                Log.e(TAG, "Error getting app list: " + statusCode + " - " + error.getMessage());
                                sanitisedError = new Error(getString(R.string.connection_error));
                                displayError(sanitisedError);
                                break;
                        }
                        loadingProgress.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Hides the list, shows error.getMessage() in the error layout and hides the action bar again,
     * undoing what a successful non-empty load does.
     */
    private void displayError(Error error) {
        mRecyclerView.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        TextView errorText = errorLayout.findViewById(R.id.errorText);
        errorText.setText(error.getMessage());
        hideActionBar();
    }

    /**
     * The adapter reads straight from the outer applicationArrayList, so it has to be notified
     * after each change to that list.
     */
    private class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {

        private Transformation transformation;

        // Provide a suitable constructor (depends on the kind of dataset)
        public AppListAdapter() {
            // Stable ids must be enabled before the adapter has observers, which is why this runs
            // in the constructor, before setAdapter in onCreate. One transformation built here is
            // reused for every row's icon.
            this.setHasStableIds(true);
            transformation = new RoundedTransformation(100, 1);
        }

        // Create new views (invoked by the layout manager)
        @Override
        public AppListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int viewType) {

            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_application, parent, false);

            ViewHolder viewHolder = new ViewHolder(v);

            // The typeface is set once per holder when it is created; binding only updates the
            // texts and the image, because recycled holders keep their font.
            viewHolder.mTextView.setTypeface(helvetica);

            return viewHolder;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(AppListAdapter.ViewHolder viewHolder, final int i) {
            Application app = applicationArrayList.get(i);
            viewHolder.mTextView.setText(app.getName());
            viewHolder.subTextView.setText(app.getBundleId());

            // Picasso loads the icon into the recycled ImageView; a new request for the same
            // target view replaces any earlier one still pending for it.
            Picasso.with(getApplicationContext()).load(app.getIconUri()).transform(transformation).into(viewHolder.mImageView);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return applicationArrayList.size();
        }

        @Override
        public long getItemId(int position) {
            // The stable item id is the hash of the app's id, so a row keeps its id across
            // re-sorts as long as that id is unchanged.
            Application app = applicationArrayList.get(position);
            return app.getId().hashCode();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTextView;
            public TextView subTextView;
            public ImageView mImageView;
            public ViewHolder(View v) {
                super(v);
                // The row layout has to provide text1, text2 and imageView; findViewById returns
                // null for any id that is missing.
                mTextView = v.findViewById(android.R.id.text1);
                subTextView = v.findViewById(android.R.id.text2);
                mImageView = v.findViewById(R.id.imageView);
            }
        }
    }
}
