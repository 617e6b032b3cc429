/*
 * Holds the two TextViews of one item_site row, siteMeta and siteTitle, together with its
 * LinearLayout root. inflate and bind both reach the private constructor only after both ids are
 * found.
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

public final class ItemSiteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView siteMeta;

  @NonNull
  public final TextView siteTitle;

  private ItemSiteBinding(@NonNull LinearLayout rootView, @NonNull TextView siteMeta,
      @NonNull TextView siteTitle) {
    this.rootView = rootView;
    this.siteMeta = siteMeta;
    this.siteTitle = siteTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSiteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSiteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the row's LayoutParams. Adding to it happens through addView when
    // attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.item_site, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSiteBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // siteMeta is checked before siteTitle, so when both are absent the message names siteMeta.
    missingId: {
      id = R.id.siteMeta;
      TextView siteMeta = ViewBindings.findChildViewById(rootView, id);
      if (siteMeta == null) {
        break missingId;
      }

      id = R.id.siteTitle;
      TextView siteTitle = ViewBindings.findChildViewById(rootView, id);
      if (siteTitle == null) {
        break missingId;
      }

      // The LinearLayout cast fails with ClassCastException if the row root is of another type.
      return new ItemSiteBinding((LinearLayout) rootView, siteMeta, siteTitle);
    }
    // The resource name in the message tells which of the two ids was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
