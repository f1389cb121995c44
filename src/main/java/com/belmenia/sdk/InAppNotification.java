/*
 * Shows a banner across the top of an Activity by adding a FrameLayout straight to the
 * WindowManager as a panel tied to the owner view's window token. Builder collects the text,
 * image, listeners and timing. show waits for the owner to get a token, and setVisible may then
 * fetch the image on a background task before showInAppMessage adds, fills and slides in the
 * container. A ViewHandler on the constructing thread's looper runs the auto-dismiss timer, the
 * show retry and the repositioning after configuration broadcasts. Dismissal can come from
 * dismiss, the timer, a swipe or the owner detaching, and each of these clears mIsVisible and
 * unregisters the configuration receiver.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmenia.R;
import com.belmenia.sdk.vendor.SwipeDismissTouchListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

final class InAppNotification {
    private static final String TAG = InAppNotification.class.getSimpleName();

    /**
     * Codes for ViewHandler. removeMessages before sending, or hasMessages, keeps at most one of
     * each kind queued on the paths that send them.
     */
    private static final int MSG_POST_CONFIGURATION_CHANGED = 2;
    private static final int MSG_DISMISS_MESSAGE_VIEW = 3;
    private static final int MSG_POST_SET_VISIBLE = 4;
    /**
     * Bound to the looper of the thread that builds the notification, so the constructor must run
     * on a thread that has a looper, normally the main thread.
     */
    private final Handler mHandler = new ViewHandler(this);

    private final FrameLayout mContainer;
    private final WindowManager mWindowManager;
    /**
     * Created in createContainer. The first show fills in its token, and
     * refreshPositioningVariables rewrites its x, y and width.
     */
    private WindowManager.LayoutParams mContainerLayoutParams;
    private final int[] mOwnerViewRawLocation = new int[2];
    private final Context mContext;
    private final View mOwnerView;
    private final String title;
    private final String text;
    private final String imageUrl;
    private final OnShowListener onShowListener;
    private final OnDismissListener onDismissListener;
    private final int viewTimeout;
    private final boolean autoDismiss;
    /**
     * Not final because the background fetch assigns it. Once it is non-null, setVisible shows
     * without fetching.
     */
    private Bitmap image;
    private final View.OnClickListener onClickListener;
    private Runnable mPostedVisibleInitializer;
    private View.OnAttachStateChangeListener mOwnerDetachListener;
    /**
     * True from the end of showInAppMessage until a dismiss path runs. setVisible compares against
     * it so a repeated show or hide does no work.
     */
    private boolean mIsVisible;
    /**
     * Scratch array reused by each repositioning for getLocationInWindow.
     */
    private final int[] mTempIntArray = new int[2];

    private final IntentFilter mConfigurationChangedFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);

    /**
     * Lets every release path call unregisterReceiver at most once per registration.
     */
    private boolean isReceiverRegistered = false;
    private final BroadcastReceiver mConfigurationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives while hidden is dropped. Removing the pending message first
            // merges a burst of changes into one handler pass.
            if (!mIsVisible) {
                return;
            }

            mHandler.removeMessages(MSG_POST_CONFIGURATION_CHANGED);
            mHandler.sendEmptyMessage(MSG_POST_CONFIGURATION_CHANGED);
        }
    };

    /**
     * Reached only through Builder.build. mContext holds the application context rather than the
     * owner's, while mOwnerView still references the owner view itself.
     */
    private InAppNotification(Builder builder) {
        if (builder.ownerView.getContext() == null) {
            throw new IllegalArgumentException("MessageView's parent must have a valid context");
        }

        //noinspection ConstantConditions
        mContext = builder.ownerView.getContext().getApplicationContext();
        if (mContext == null) {
            throw new IllegalArgumentException("Unable to get ApplicationContext from parent view");
        }

        mOwnerView = builder.ownerView;
        title = builder.title;
        text = builder.text;
        image = builder.image;
        imageUrl = builder.imageUrl;
        onClickListener = builder.onClickListener;
        onShowListener = builder.onShowListener;
        onDismissListener = builder.onDismissListener;
        viewTimeout = builder.viewTimeout;
        autoDismiss = builder.autoDismiss;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // The container is inflated here but stays out of any window until showInAppMessage adds
        // it.
        mContainer = createContainer();

    }

    private FrameLayout createContainer() {
        final WindowManager.LayoutParams lp =
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
        // NOT_TOUCH_MODAL lets touches outside the banner reach the windows behind it.
        // NOT_FOCUSABLE leaves key input with the Activity.
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        lp.gravity = Gravity.TOP;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // A panel window needs the token of an application window, which showInAppMessage takes
        // from the owner view.
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        lp.format = PixelFormat.TRANSLUCENT;
        mContainerLayoutParams = lp;

        FrameLayout container = new FrameLayout(mContext);

        container.setMeasureAllChildren(true);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout becomes child 0. Both the swipe listener and the slide animations
        // act on that child.
        inflater.inflate(R.layout.carnival_view_message, container);

        return container;
    }

    /**
     * Runs after every addView, so text, click listener, thumbnail and a new swipe listener are
     * applied again on each show.
     */
    private void formatContainer() {
        TextView titleView = mContainer.findViewById(R.id.titleTextView);
        TextView contentView = mContainer.findViewById(R.id.bodyTextView);
        Button viewMessageButton = mContainer.findViewById(R.id.interactionButton);
        ImageView thumbnailView = mContainer.findViewById(R.id.thumbnailImageView);

        titleView.setText(title);
        contentView.setText(text);
        viewMessageButton.setOnClickListener(onClickListener);
        // With no bitmap, the thumbnail takes no space. A failed URL fetch leaves a 1x1 bitmap,
        // which is still shown.
        if (image == null) {
            thumbnailView.setVisibility(View.GONE);
        } else {
            thumbnailView.setImageBitmap(formatThumbnail(image));
        }
        // Dismissing by swipe bypasses setVisible and destroyInAppMessage: the container is hidden
        // at once and removed from the window on a later pass of the looper, and the visible state,
        // the auto-dismiss timer and the receiver end here.
        @SuppressWarnings({"deprecation", "ConstantConditions"})
        SwipeDismissTouchListener swipeDismissTouchListener = new SwipeDismissTouchListener(mContainer.getChildAt(0), null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        // Every swipe that crosses the listener's threshold dismisses.
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        mContainer.setVisibility(View.GONE);
                        mIsVisible = false;
                        mHandler.removeMessages(MSG_DISMISS_MESSAGE_VIEW);
                        unregisterConfigurationReceiver();
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the removal when an owner detach has already taken the
                                // container out of its window.
                                if (mContainer.getWindowToken() != null) {
                                    mWindowManager.removeView(mContainer);
                                }
                            }
                        });

                        if (onDismissListener != null) {
                            onDismissListener.onDismiss(InAppNotification.this);
                        }
                    }
                });

        // Swipe to dismiss is only enabled from API 12 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // Touches are watched on the button, but it is child 0, the whole banner, that moves
            // and is dismissed.
            viewMessageButton.setOnTouchListener(swipeDismissTouchListener);
        }
    }

    /**
     * Paints a rounded rectangle into a new ARGB_8888 bitmap of the same size, then draws the
     * source with SRC_IN so only the pixels inside the shape survive. With COMPLEX_UNIT_PX,
     * applyDimension returns its input, so the radius is 3 pixels. The rectangle runs 50 pixels
     * past the right edge, so only the left corners come out rounded.
     */
    private Bitmap formatThumbnail(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        float roundPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 3, mContext.getResources().getDisplayMetrics());

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectf = new RectF(0, 0, bitmap.getWidth() + 50, bitmap.getHeight());

        paint.setAntiAlias(true);
        // Starts fully transparent, so the corners cut away by the shape stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectf, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    private void setVisible(boolean visible) {
        /**
         * These safeguards keep us from using the ViewHandler when trying to set visible without a window attached, but
         * keeps the user from having to ensure the view has completed its first pass (i.e. isShown)
         */
        if (visible) {
            // With the owner attached, the auto-dismiss timer restarts on every visible call, even
            // when the banner is already shown. For example, a second show 3000 ms after the
            // first, with the 5000 ms default, moves dismissal to 8000 ms.
            if (mOwnerView.getWindowToken() == null) {
                // Queues one immediate retry. The handler shows only if the owner has a token by
                // then; otherwise this request is dropped.
                if (!mHandler.hasMessages(MSG_POST_SET_VISIBLE)) {
                    mHandler.sendEmptyMessage(MSG_POST_SET_VISIBLE);
                }
                return;
            } else {
                dismissControlsDelayed(viewTimeout);
            }
        }

        if (mIsVisible == visible) return;

        if (visible) {
            // The fetch happens only when no bitmap was given and the URL is non-empty. Afterwards
            // image is non-null, so the repeat call from onPostExecute goes straight to
            // showInAppMessage and restarts the timer again.
            if (image == null && !TextUtils.isEmpty(imageUrl)) {
                loadImageUrlBeforeShowing();
            } else {
                showInAppMessage();
            }
        } else {
            destroyInAppMessage();
        }
    }

    private void loadImageUrlBeforeShowing() {
        // Any IOException, or content that is no image, yields a 1x1 ALPHA_8 bitmap instead of
        // null, so image is non-null afterwards and the fetch is not repeated.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(imageUrl);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    // try-with-resources closes the stream, and the finally block disconnects even
                    // after a return.
                    try (InputStream input = connection.getInputStream()) {
                        Bitmap bitmap = BitmapFactory.decodeStream(input);
                        return bitmap != null ? bitmap : Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
                    }
                } catch (IOException e) {
                    Carnival.getLogger().e(Global.LOG_TAG, "IO Error loading message thumbnail:" + e.getLocalizedMessage());
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            // Runs on the UI thread and goes back into setVisible, which re-checks the owner's
            // token before showing.
            @Override
            protected void onPostExecute(Bitmap result) {
                image = result;
                setVisible(true);
            }
        }.execute();
    }

    private void showInAppMessage() {
        // The token is taken only on the first show. Later shows reuse it and attach to the window
        // the owner had at that time.
        if (mContainerLayoutParams.token == null) {
            mContainerLayoutParams.token = mOwnerView.getWindowToken();
        }

        mWindowManager.addView(mContainer, mContainerLayoutParams);
        formatContainer();

        // Built once and reused, so destroyInAppMessage can cancel it by identity with
        // removeCallbacks.
        if (mPostedVisibleInitializer == null) {
            mPostedVisibleInitializer = new Runnable() {
                @Override
                public void run() {
                    // By the time this posted runnable runs, mIsVisible has been set further down
                    // this method, so refreshPositioningVariables applies its values through
                    // updateViewLayout.
                    refreshPositioningVariables();

                    Animation animationSlideInLeft = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
                    if (animationSlideInLeft != null) {
                        View view = mContainer.getChildAt(0);
                        animationSlideInLeft.setDuration(250);
                        if (view != null) {
                            view.startAnimation(animationSlideInLeft);
                        }
                    }
                }
            };
        }
        mHandler.post(mPostedVisibleInitializer);

        // A second show before the receiver is released does not register it twice.
        if (!isReceiverRegistered) {
            mContext.registerReceiver(mConfigurationChangedReceiver, mConfigurationChangedFilter);
            isReceiverRegistered = true;
        }

        mIsVisible = true;

        /*
        Because we are manually adding views to the WindowManager, we have to ensure that we manually
        remove those views when the owner view detaches from the window (e.g. because the Activity
        has been destroyed for configuration change).
         */
        destroyItselfWhenViewIsDetached();

        // Called last, after the banner is attached and the state and detach listener are in
        // place.
        if (onShowListener != null) {
            onShowListener.onShow(this);
        }
    }

    /**
     * removeViewImmediate is used because the owner's window is going away. The token check skips
     * a container that is already removed. The listener is added on the first show only and stays
     * for later ones; a detach also ends the visible state and releases the receiver.
     */
    private void destroyItselfWhenViewIsDetached() {
        if (mOwnerDetachListener != null) {
            return;
        }
        mOwnerDetachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Not interested
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Remove the container immediately
                if (mContainer.getWindowToken() != null) {
                    mWindowManager.removeViewImmediate(mContainer);
                }
                mIsVisible = false;
                unregisterConfigurationReceiver();
            }
        };
        mOwnerView.addOnAttachStateChangeListener(mOwnerDetachListener);
    }

    /**
     * The visible state ends and the receiver is dropped first, so a later show shows again. With
     * the slide-out animation, removal and onDismiss wait for the animation to end. Without the
     * animation, the view is removed at once and onDismiss is not called.
     */
    private void destroyInAppMessage() {
        mIsVisible = false;
        unregisterConfigurationReceiver();

        Animation animationSlideOutRight = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_out_right);
        if (animationSlideOutRight != null) {
            // Remove the view after the exiting animation completes
            animationSlideOutRight.setDuration(250);
            Animation.AnimationListener animationSlideOutRightListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Not interested
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Not interested
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal and the callback are posted, so they run on a later looper pass
                    // after the animation callback returns. The token check skips removal if a
                    // detach got there first.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mContainer.getWindowToken() != null) {
                                mWindowManager.removeView(mContainer);
                            }

                            if (onDismissListener != null) {
                                onDismissListener.onDismiss(InAppNotification.this);
                            }
                        }
                    });
                }
            };
            animationSlideOutRight.setAnimationListener(animationSlideOutRightListener);
            View view = mContainer.getChildAt(0);
            if (view != null) {
                view.startAnimation(animationSlideOutRight);
            }
        } else {
            if (mContainer.getWindowToken() != null) {
                mWindowManager.removeView(mContainer);
            }
        }
        // Cancels a slide-in and positioning runnable that is still queued when dismissal follows
        // a show within the same looper pass.
        mHandler.removeCallbacks(mPostedVisibleInitializer);
    }

    /**
     * Dismiss, swipe and owner detach all release the receiver; the flag makes a second release
     * a no-op.
     */
    private void unregisterConfigurationReceiver() {
        if (isReceiverRegistered) {
            mContext.unregisterReceiver(mConfigurationChangedReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * Polls every 100 ms with no limit until the owner has a token. For example, if the owner
     * attaches at 250 ms, the checks at 0, 100 and 200 ms fail and the one at about 300 ms shows
     * the banner.
     */
    public void show() {
        if (mOwnerView.getWindowToken() != null) {
            setVisible(true);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            }, 100);
        }
    }

    public void dismiss() {
        // Does nothing when the banner is not visible. A dismiss message still queued later finds
        // mIsVisible false and does nothing either.
        setVisible(false);
    }


    private void dismissControlsDelayed(int delay) {
        // Replaces any pending dismiss, so the delay counts from the latest call. With autoDismiss
        // off, no timer is set and the banner stays until it is dismissed another way.
        if (autoDismiss) {
            mHandler.removeMessages(MSG_DISMISS_MESSAGE_VIEW);
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS_MESSAGE_VIEW, delay);
        }
    }

    private int getStatusBarHeight(Context context) {
        // Fallback of 64 pixels, used when getIdentifier returns 0 because the framework dimension
        // is not found.
        int result = 64;

        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void refreshPositioningVariables() {
        // If we don't have a window token, our owner view isn't placed at all and
        // we are relying on stale positions.
        if (mOwnerView.getWindowToken() == null) return;

        int ownerWidth = mOwnerView.getWidth();

        int containerOwnerYOffset = getStatusBarHeight(mOwnerView.getContext());
        mOwnerView.getLocationOnScreen(mOwnerViewRawLocation);
        final int[] ownerViewWindowLoc = mTempIntArray;
        mOwnerView.getLocationInWindow(ownerViewWindowLoc);

        WindowManager.LayoutParams containerLayoutParams = mContainerLayoutParams;

        containerLayoutParams.x = ownerViewWindowLoc[0];
        containerLayoutParams.width = ownerWidth;

        // The banner matches the owner's x and width and sits the status bar's height below the
        // owner's top. For example, a decor view at window y 0 with a 72 px status bar gives y =
        // 72.
        containerLayoutParams.y = ownerViewWindowLoc[1] + containerOwnerYOffset;

        // While the banner is hidden, the values are only stored and take effect on the next
        // addView.
        if (mIsVisible) {
            mWindowManager.updateViewLayout(mContainer, containerLayoutParams);
        }
    }

    private void onPostConfigurationChanged() {
        // Each configuration change restarts the auto-dismiss delay, so a rotation extends how
        // long the banner stays up.
        dismissControlsDelayed(viewTimeout);
        refreshPositioningVariables();
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a dropped notification in
     * memory.
     */
    private static final class ViewHandler extends Handler {
        WeakReference<InAppNotification> inAppNotificationWeakReference;

        public ViewHandler(InAppNotification inAppNotification) {
            inAppNotificationWeakReference = new WeakReference<InAppNotification>(inAppNotification);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            //check that the notification still exists
            if(inAppNotificationWeakReference.get() == null) return;

            InAppNotification inAppNotification = inAppNotificationWeakReference.get();
            switch (msg.what) {
                case MSG_POST_CONFIGURATION_CHANGED: {
                    inAppNotification.onPostConfigurationChanged();
                    break;
                }
                case MSG_DISMISS_MESSAGE_VIEW: {
                    inAppNotification.setVisible(false);
                    break;
                }
                case MSG_POST_SET_VISIBLE: {
                    // If we are posting the set visible, it's because the view didn't have a window token
                    if (inAppNotification.mOwnerView.getWindowToken() != null) {
                        inAppNotification.setVisible(true);
                    }
                    break;
                }
            }
        }
    }

    protected interface OnShowListener {
        public void onShow(InAppNotification inAppNotification);
    }

    protected interface OnDismissListener {
        public void onDismiss(InAppNotification inAppNotification);
    }

    /**
     * Defaults to a 5000 ms timeout with auto-dismiss on. Title, text, image and listeners may
     * stay unset.
     */
    protected static final class Builder {
        private String title;
        private String text;
        private String imageUrl;
        private OnShowListener onShowListener;
        private OnDismissListener onDismissListener;
        private int viewTimeout = 5000;
        private boolean autoDismiss = true;
        private Bitmap image;
        private View.OnClickListener onClickListener;
        private View ownerView;


        @SuppressWarnings("unused")
        public Builder(Activity activity) {
            // The owner is the Activity's decor view, so the banner is placed against the whole
            // window. The Activity must already have a window.
            this.ownerView = activity.getWindow().getDecorView();
        }

        @SuppressWarnings("unused")
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setImage(Bitmap image) {
            this.image = image;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        @SuppressWarnings({"unused", "ConstantConditions"})
        public Builder setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }

        @SuppressWarnings("UnusedDeclaration")
        public Builder setOnShowListener(OnShowListener onShowListener) {
            this.onShowListener = onShowListener;
            return this;
        }

        @SuppressWarnings("UnusedDeclaration")
        public Builder setOnDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        @SuppressWarnings("UnusedDeclaration")
        public Builder setViewTimeout(int viewTimeout) {
            this.viewTimeout = viewTimeout;
            return this;
        }

        @SuppressWarnings("unused")
        public void setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
        }

        public InAppNotification build() {
            return new InAppNotification(this);
        }
    }
}
