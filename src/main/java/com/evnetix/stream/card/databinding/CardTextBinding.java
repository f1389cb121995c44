/*
 * Exposes the eight views of the card_text layout as public fields, plus two bindable variables: a
 * message and a relative-time string. The setters are abstract, so a concrete subclass decides how
 * changes reach the views. Every static inflate and bind factory ends in ViewDataBinding's
 * inflateInternal or bind with R.layout.card_text. The forms without a component pass
 * DataBindingUtil's default component. Callers get an instance from a factory, then assign
 * variables through the setters.
 */
package com.evnetix.stream.card.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belmenia.sdk.Message;
import com.evnetix.stream.card.R;
import com.evnetix.view.RectangleImageView;

public abstract class CardTextBinding extends ViewDataBinding {

  @NonNull
  public final Button button;

  @NonNull
  public final TextView contentTextView;

  @NonNull
  public final TextView dividerTextView;

  @NonNull
  public final RectangleImageView mediaImageView;

  @NonNull
  public final TextView timeTextView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final TextView typeTextView;

  @NonNull
  public final TextView unreadIndicatorView;

  /**
   * Backing field for getMessage; only subclass setters assign it, so the getter returns the last
   * value set, or null before any set.
   */
  @Bindable
  protected Message mMessage;

  @Bindable
  protected String mRelativeTime;

  /**
   * Stores each view in the field of matching type; because five arguments are TextViews, the
   * subclass must pass them in exactly this order or a swap would still compile but bind the wrong
   * view.
   */
  protected CardTextBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button button, TextView contentTextView, TextView dividerTextView,
      RectangleImageView mediaImageView, TextView timeTextView, TextView titleTextView,
      TextView typeTextView, TextView unreadIndicatorView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.button = button;
    this.contentTextView = contentTextView;
    this.dividerTextView = dividerTextView;
    this.mediaImageView = mediaImageView;
    this.timeTextView = timeTextView;
    this.titleTextView = titleTextView;
    this.typeTextView = typeTextView;
    this.unreadIndicatorView = unreadIndicatorView;
  }

  public abstract void setMessage(@Nullable Message message);

  @Nullable
  public Message getMessage() {
    return mMessage;
  }

  public abstract void setRelativeTime(@Nullable String relativeTime);

  @Nullable
  public String getRelativeTime() {
    return mRelativeTime;
  }

  @NonNull
  public static CardTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Delegates to the component overload with the default component; when attachToParent is true
    // the inflated root is added to parent, as with LayoutInflater.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives the DataBindingComponent instance as type Object.
   */
  @Deprecated
  @NonNull
  public static CardTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    return ViewDataBinding.<CardTextBinding>inflateInternal(inflater, R.layout.card_text, parent, attachToParent, component);
  }

  @NonNull
  public static CardTextBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and no attachment, so the root gets no layout params from a
    // container.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives the DataBindingComponent instance as type Object.
   */
  @Deprecated
  @NonNull
  public static CardTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<CardTextBinding>inflateInternal(inflater, R.layout.card_text, null, false, component);
  }

  /**
   * Binds a view that is already inflated instead of inflating a new one, using the default
   * component.
   */
  public static CardTextBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives the DataBindingComponent instance as type Object.
   */
  @Deprecated
  public static CardTextBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from card_text, since bind is keyed by that layout
    // id.
    return (CardTextBinding)bind(component, view, R.layout.card_text);
  }
}
