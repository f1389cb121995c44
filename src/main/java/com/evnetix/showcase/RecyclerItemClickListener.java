/*
 * Turns taps on RecyclerView rows into callbacks that carry the tapped child view and its adapter
 * position. Each intercepted touch event goes to a GestureDetector whose listener claims only
 * single tap-ups. The detector therefore returns true just for the up event that completes a tap.
 * The row under the touch point is then resolved and reported.
 */
package com.evnetix.showcase;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a single tap on a RecyclerView row with the row's adapter position.
 */
public class RecyclerItemClickListener extends RecyclerView.SimpleOnItemTouchListener
{
    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public interface OnItemClickListener
    {
        void onItemClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, OnItemClickListener listener)
    {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event)
    {
        View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
        if (child != null && gestureDetector.onTouchEvent(event))
        {
            int position = recyclerView.getChildAdapterPosition(child);
            // NO_POSITION comes back when the child has no adapter position, and such a tap is not
            // reported.
            if (position != RecyclerView.NO_POSITION)
            {
                listener.onItemClick(child, position);
            }
        }
        // Returning false never takes over the gesture, so scrolling and the rows' own clickable
        // views keep receiving touches.
        return false;
    }
}
