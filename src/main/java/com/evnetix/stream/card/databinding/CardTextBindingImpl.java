/*
 * Concrete binding for the card layout that maps view ids to array slots and tracks changed
 * variables in a bit mask. It pushes only changed values into two TextViews. Each setter stores
 * its value, sets one bit, notifies property observers and requests a rebind. executeBindings
 * later copies and clears the mask under the lock, then writes the relative time into timeTextView
 * and the message title into titleTextView. Setters and the binding pass share the mask, which is
 * why every access to it is synchronized; the other six views are only exposed as fields.
 */
package com.evnetix.stream.card.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.evnetix.showcase.BR;
import com.evnetix.stream.card.R;

public class CardTextBindingImpl extends CardTextBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Maps each view id to its slot in the bindings array; slots 0, 1 and 2 (root, title,
        // time) are absent here, and their tags are cleared in the constructor after mapping.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.media_image_view, 3);
        sViewsWithIds.put(R.id.unread_indicator_view, 4);
        sViewsWithIds.put(R.id.content_text_view, 5);
        sViewsWithIds.put(R.id.type_text_view, 6);
        sViewsWithIds.put(R.id.dividerTextView, 7);
        sViewsWithIds.put(R.id.button, 8);
    }
    // views
    @NonNull
    private final androidx.cardview.widget.CardView mboundView0;

    public CardTextBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Nine slots: the root plus eight child views, matching the indices 0 to 8 cast below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private CardTextBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 0 means no observable fields are watched, which is why onFieldChange
        // returns false.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[8]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[7]
            , (com.evnetix.view.RectangleImageView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[4]
            );
        this.mboundView0 = (androidx.cardview.widget.CardView) bindings[0];
        // Clears the tags on the three views that have no id entry in the map.
        this.mboundView0.setTag(null);
        this.timeTextView.setTag(null);
        this.titleTextView.setTag(null);
        setRootTag(root);
        // Schedules a first full pass so both text views are set even if no variable is ever
        // assigned.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 2 (0x4) is set, yet both masks tested in executeBindings, 0x5 and 0x6,
                // contain it, so every binding step runs.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a pass is still owed.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Dispatches on the BR id; a value of the wrong type throws ClassCastException, and an
        // unknown id returns false with nothing changed.
        if (BR.relativeTime == variableId) {
            setRelativeTime((String) variable);
        }
        else if (BR.message == variableId) {
            setMessage((com.belmenia.sdk.Message) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setRelativeTime(@Nullable String RelativeTime) {
        this.mRelativeTime = RelativeTime;
        synchronized(this) {
            // Bit 0 marks the relative time as changed.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.relativeTime);
        super.requestRebind();
    }
    @Override
    public void setMessage(@Nullable com.belmenia.sdk.Message Message) {
        this.mMessage = Message;
        synchronized(this) {
            // Bit 1 marks the message as changed.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.message);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing the mask together means a setter that runs during this pass sets a
        // fresh bit and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String relativeTimeGet = mRelativeTime;
        com.belmenia.sdk.Message messageGet = mMessage;
        java.lang.String messageTitle = null;

        // Mask 0x6 matches a message change or full invalidation; a null message leaves
        // messageTitle null, so the title view receives null.
        if ((dirtyFlags & 0x6L) != 0) {



                if (messageGet != null) {
                    // read message.getTitle()
                    messageTitle = messageGet.getTitle();
                }
        }
        // Example: after only setRelativeTime the mask is 0x1; 0x1 & 0x5 = 1 updates the time,
        // while 0x1 & 0x6 = 0 skips the title.
        if ((dirtyFlags & 0x5L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.timeTextView, relativeTimeGet);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleTextView, messageTitle);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): relativeTime
        flag 1 (0x2L): message
        flag 2 (0x4L): null
    flag mapping end*/
}
