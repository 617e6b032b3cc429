/*
 * Gives typed access to the eleven views of the activity_transfer layout, whose root is a
 * ScrollView rather than a LinearLayout. Inflating goes through bind, which looks up each id in
 * turn under the root and throws on the first one it cannot find. The constructor is therefore
 * reached only when every view is present. Each binding belongs to one inflated tree and holds
 * nothing but these references.
 */
package org.galdemex.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.galdemex.mesh.R;

public final class ActivityTransferBinding implements ViewBinding {
  /**
   * A ScrollView root, so getRoot returns ScrollView and bind casts to that type.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * A TextView, not a Button. The lookup in bind accepts any TextView subclass under this id,
   * since Button itself extends TextView.
   */
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final AppCompatButton btnOpen;

  @NonNull
  public final AppCompatButton btnReceiveFile;

  /**
   * A plain Button, while the other action fields are AppCompatButton. The cast in bind accepts an
   * AppCompatButton here too, since it extends Button, but the other fields do not accept a plain
   * Button.
   */
  @NonNull
  public final Button btnReset;

  @NonNull
  public final AppCompatButton btnSendFile;

  @NonNull
  public final LinearLayout peersBox;

  @NonNull
  public final TextView peersLabel;

  @NonNull
  public final LinearLayout pickRow;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final TextView status;

  private ActivityTransferBinding(@NonNull ScrollView rootView, @NonNull TextView btnBack,
      @NonNull AppCompatButton btnOpen, @NonNull AppCompatButton btnReceiveFile,
      @NonNull Button btnReset, @NonNull AppCompatButton btnSendFile,
      @NonNull LinearLayout peersBox, @NonNull TextView peersLabel, @NonNull LinearLayout pickRow,
      @NonNull ProgressBar progress, @NonNull TextView progressText, @NonNull TextView status) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnOpen = btnOpen;
    this.btnReceiveFile = btnReceiveFile;
    this.btnReset = btnReset;
    this.btnSendFile = btnSendFile;
    this.peersBox = peersBox;
    this.peersLabel = peersLabel;
    this.pickRow = pickRow;
    this.progress = progress;
    this.progressText = progressText;
    this.status = status;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTransferBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater does not apply the top-level attributes of the root ScrollView
    // that need a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_transfer, parent, false);
    if (attachToParent) {
      // addView needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTransferBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Order matters only for which view gets reported. If btnBack, btnOpen and btnReceiveFile are
    // present and btnReset is absent, the fourth break leaves id = R.id.btnReset, even if later
    // views such as status are also missing.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnOpen;
      AppCompatButton btnOpen = ViewBindings.findChildViewById(rootView, id);
      if (btnOpen == null) {
        break missingId;
      }

      id = R.id.btnReceiveFile;
      AppCompatButton btnReceiveFile = ViewBindings.findChildViewById(rootView, id);
      if (btnReceiveFile == null) {
        break missingId;
      }

      id = R.id.btnReset;
      Button btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnSendFile;
      AppCompatButton btnSendFile = ViewBindings.findChildViewById(rootView, id);
      if (btnSendFile == null) {
        break missingId;
      }

      id = R.id.peersBox;
      LinearLayout peersBox = ViewBindings.findChildViewById(rootView, id);
      if (peersBox == null) {
        break missingId;
      }

      id = R.id.peersLabel;
      TextView peersLabel = ViewBindings.findChildViewById(rootView, id);
      if (peersLabel == null) {
        break missingId;
      }

      id = R.id.pickRow;
      LinearLayout pickRow = ViewBindings.findChildViewById(rootView, id);
      if (pickRow == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progressText;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // Casts to ScrollView; a tree whose root is another type throws ClassCastException after all
      // the lookups succeed.
      return new ActivityTransferBinding((ScrollView) rootView, btnBack, btnOpen, btnReceiveFile,
          btnReset, btnSendFile, peersBox, peersLabel, pickRow, progress, progressText, status);
    }
    // The resource name goes into the message so the failure points to a named entry in the layout
    // rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
