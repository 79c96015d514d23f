/*
 * Gives typed access to the custom feedback layout: a ScrollView root holding an editable text
 * field and a title text. Both inflate overloads inflate the layout unattached, optionally add it
 * to a parent, and hand the root to bind. bind finds each required child by id and either builds
 * the binding or throws. The fields are set once in the private constructor, so bind is the only
 * way to obtain an instance.
 */
package com.daldavo.ratingdialog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldavo.ratingdialog.R;

public final class DialogRatingCustomFeedbackBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText customFeedbackEditText;

  @NonNull
  public final TextView customFeedbackTitleTextView;

  private DialogRatingCustomFeedbackBinding(@NonNull final ScrollView rootView,
      @NonNull final EditText customFeedbackEditText,
      @NonNull final TextView customFeedbackTitleTextView) {
    this.rootView = rootView;
    this.customFeedbackEditText = customFeedbackEditText;
    this.customFeedbackTitleTextView = customFeedbackTitleTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  @SuppressWarnings("ConstantConditions")
  public static DialogRatingCustomFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller must place getRoot() in a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  @SuppressWarnings("ConstantConditions")
  public static DialogRatingCustomFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false the inflater returns the layout root rather than the parent, so
    // bind always receives the ScrollView. Parent is still passed so its layout params apply. When
    // attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_rating_custom_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  @SuppressWarnings("ConstantConditions")
  public static DialogRatingCustomFeedbackBinding bind(@NonNull View rootView) {
    // id holds the first view id that could not be found, for the error message.
    int id;
    missingId: {
      // Children are checked in this order, so if both are absent the error names the edit text
      // id.
      id = R.id.customFeedbackEditText;
      EditText customFeedbackEditText = ViewBindings.findChildViewById(rootView, id);
      if (customFeedbackEditText == null) {
        break missingId;
      }

      id = R.id.customFeedbackTitleTextView;
      TextView customFeedbackTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (customFeedbackTitleTextView == null) {
        break missingId;
      }

      // The root is cast to ScrollView, so bind requires a root of that type.
      return new DialogRatingCustomFeedbackBinding((ScrollView) rootView, customFeedbackEditText,
          customFeedbackTitleTextView);
    }
    // getResourceName turns the numeric id into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
