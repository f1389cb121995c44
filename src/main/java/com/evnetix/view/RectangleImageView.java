package com.evnetix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of a message card.
 */
public class RectangleImageView extends ImageView {

    public RectangleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
