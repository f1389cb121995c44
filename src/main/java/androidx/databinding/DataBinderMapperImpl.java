/*
 * Maps a layout id and its inflated root view to a generated binding; the card_text layout is the
 * only one known, and its root must carry the expected layout tag.
 */
package androidx.databinding;

import android.view.View;

import com.evnetix.stream.card.R;
import com.evnetix.stream.card.databinding.CardTextBindingImpl;

/**
 * The app's binding classes by layout (what the data-binding compiler generates).
 */
public class DataBinderMapperImpl {

    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.card_text) {
            Object tag = view.getTag();
            if ("layout/card_text_0".equals(tag)) {
                return new CardTextBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for card_text is invalid. Received: " + tag);
        }
        // Any other layout id yields null.
        return null;
    }
}
