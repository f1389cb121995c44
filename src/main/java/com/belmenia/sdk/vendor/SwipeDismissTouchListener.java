/*
 * Tracks one gesture at a time from ACTION_DOWN, with downX and swiping as the state shared across
 * its events. A move past the touch slop starts a swipe if the callbacks allow it, after which the
 * view follows the finger. On release the view slides away and reports dismissal if it moved more
 * than half its width; otherwise, and always on cancel, it springs back.
 */
package com.belmenia.sdk.vendor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a horizontal swipe move a view aside and dismiss it once it has travelled half its width;
 * a shorter swipe slides it back. Taps pass through to the touched view.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
    private static final long ANIMATION_MILLIS = 200;

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    private final int slop;
    private float downX;
    private boolean swiping;

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
        this.slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View touched, MotionEvent event) {
        // Computed before the switch, so on ACTION_DOWN it uses the previous gesture's start and
        // goes unused.
        float deltaX = event.getRawX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Until a swipe starts, canDismiss is asked on each move past the slop; with a
                // slop of 16 px, a 10 px drift keeps the touch a press.
                if (!swiping && Math.abs(deltaX) > slop && callbacks.canDismiss(token)) {
                    swiping = true;
                    // The touched view stops treating the gesture as a press.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    touched.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    return false;
                }
                swiping = false;
                // A 300 px wide view needs a release more than 150 px from the down point; exactly
                // 150 px springs back.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(deltaX) > view.getWidth() / 2f) {
                    // Slides a full width in the swipe's direction while fading out; onDismiss
                    // runs only after the animation ends.
                    view.animate().translationX(Math.signum(deltaX) * view.getWidth()).alpha(0)
                            .setDuration(ANIMATION_MILLIS).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    callbacks.onDismiss(view, token);
                                }
                            });
                } else {
                    // setListener(null) clears a dismiss listener left on the view's animator by
                    // an earlier swipe, so a spring-back never triggers onDismiss.
                    view.animate().translationX(0).alpha(1).setDuration(ANIMATION_MILLIS).setListener(null);
                }
                return true;
            default:
                return false;
        }
    }
}
