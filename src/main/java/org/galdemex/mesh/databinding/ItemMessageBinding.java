/*
 * Wraps one message row from the item_message layout: its LinearLayout root plus the body, bubble,
 * meta and sender views. inflate builds the row and passes it to bind, which checks all four ids
 * before the private constructor stores them, so a binding never holds a null field.
 */
package org.galdemex.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.galdemex.mesh.R;

public final class ItemMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView body;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView sender;

  private ItemMessageBinding(@NonNull LinearLayout rootView, @NonNull TextView body,
      @NonNull LinearLayout bubble, @NonNull TextView meta, @NonNull TextView sender) {
    this.rootView = rootView;
    this.body = body;
    this.bubble = bubble;
    this.meta = meta;
    this.sender = sender;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent with attachToParent false gives a row whose LayoutParams are built from
    // that parent but which is not yet added to it.
    View root = inflater.inflate(R.layout.item_message, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and that case requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run body, bubble, meta, sender. If only sender is absent, the first three succeed
    // and id = R.id.sender names it in the message.
    missingId: {
      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.bubble;
      LinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.sender;
      TextView sender = ViewBindings.findChildViewById(rootView, id);
      if (sender == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; a row root of another type throws ClassCastException.
      return new ItemMessageBinding((LinearLayout) rootView, body, bubble, meta, sender);
    }
    // The resource name identifies which of the four views is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
