/*
 * Holds references to the four views of the activity_mesh layout and to its LinearLayout root.
 * Both inflate overloads go through bind, which checks every id before the private constructor
 * runs, so an instance never has a null view field.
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
import org.galdemex.mesh.ui.MeshView;

public final class ActivityMeshBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView backBtn;

  /**
   * Typed as the app's own MeshView. If the layout declared another class under this id, the cast
   * into this type inside bind fails with ClassCastException.
   */
  @NonNull
  public final MeshView mesh;

  @NonNull
  public final TextView meshCaption;

  @NonNull
  public final TextView meshSub;

  private ActivityMeshBinding(@NonNull LinearLayout rootView, @NonNull TextView backBtn,
      @NonNull MeshView mesh, @NonNull TextView meshCaption, @NonNull TextView meshSub) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.mesh = mesh;
    this.meshCaption = meshCaption;
    this.meshSub = meshSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMeshBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMeshBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's LayoutParams here; attaching is left to addView, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_mesh, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMeshBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run in the order backBtn, mesh, meshCaption, meshSub. If backBtn is found but mesh
    // is not, id is R.id.mesh at the break and only that view is reported.
    missingId: {
      id = R.id.backBtn;
      TextView backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.mesh;
      MeshView mesh = ViewBindings.findChildViewById(rootView, id);
      if (mesh == null) {
        break missingId;
      }

      id = R.id.meshCaption;
      TextView meshCaption = ViewBindings.findChildViewById(rootView, id);
      if (meshCaption == null) {
        break missingId;
      }

      id = R.id.meshSub;
      TextView meshSub = ViewBindings.findChildViewById(rootView, id);
      if (meshSub == null) {
        break missingId;
      }

      // The LinearLayout cast ties this binding to a root of that type and fails otherwise.
      return new ActivityMeshBinding((LinearLayout) rootView, backBtn, mesh, meshCaption, meshSub);
    }
    // The resource name, not the int id, goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
