/*
 * Stand-in for the data-binding adapters (androidx.databinding:databinding-adapters), which no
 * registry serves here: sets a TextView's text when it differs from what it shows.
 */
package androidx.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBindingAdapter {

    public static void setText(TextView view, CharSequence text) {
        if (!TextUtils.equals(view.getText(), text == null ? "" : text)) {
            view.setText(text);
        }
    }
}
