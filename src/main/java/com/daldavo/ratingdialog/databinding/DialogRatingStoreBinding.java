/*
 * Gives typed access to the store rating layout: a ScrollView root with an image, a title and a
 * message text. inflate inflates that layout detached and adds it to the parent only on request.
 * It then delegates to bind, which resolves the three children by id and either constructs the
 * binding or throws. Instances come only from bind, since the constructor is private.
 */
package com.daldavo.ratingdialog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldavo.ratingdialog.R;

public final class DialogRatingStoreBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView storeRatingMessageTextView;

  @NonNull
  public final TextView storeRatingTitleTextView;

  private DialogRatingStoreBinding(@NonNull final ScrollView rootView,
      @NonNull final ImageView imageView, @NonNull final TextView storeRatingMessageTextView,
      @NonNull final TextView storeRatingTitleTextView) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.storeRatingMessageTextView = storeRatingMessageTextView;
    this.storeRatingTitleTextView = storeRatingTitleTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the ScrollView itself, a narrower type than the View that the ViewBinding interface
    // declares.
    return rootView;
  }

  @NonNull
  @SuppressWarnings("ConstantConditions")
  public static DialogRatingStoreBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attachment; the returned root is not in any
    // hierarchy yet.
    return inflate(inflater, null, false);
  }

  @NonNull
  @SuppressWarnings("ConstantConditions")
  public static DialogRatingStoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout params here; attachment is done by hand below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_rating_store, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  @SuppressWarnings("ConstantConditions")
  public static DialogRatingStoreBinding bind(@NonNull View rootView) {
    // id holds the first view id that could not be found, for the error message.
    int id;
    missingId: {
      // Checks run image, message, title; the first lookup that returns null leaves the block, and
      // its id is the one named in the error.
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.storeRatingMessageTextView;
      TextView storeRatingMessageTextView = ViewBindings.findChildViewById(rootView, id);
      if (storeRatingMessageTextView == null) {
        break missingId;
      }

      id = R.id.storeRatingTitleTextView;
      TextView storeRatingTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (storeRatingTitleTextView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView; this line runs only after all three
      // children were found.
      return new DialogRatingStoreBinding((ScrollView) rootView, imageView,
          storeRatingMessageTextView, storeRatingTitleTextView);
    }
    // Turns the numeric id into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
