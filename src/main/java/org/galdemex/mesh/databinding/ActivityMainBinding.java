/*
 * Holds direct references to the fifteen views of the activity_main layout and to its LinearLayout
 * root, so callers reach them without their own lookups. Both inflate overloads end in bind. bind
 * looks up each id under the root and throws on the first absent one, and only then calls the
 * private constructor, so an instance always has all fifteen fields set. Instances share no state;
 * each one holds the views of a single inflated tree.
 */
package org.galdemex.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.galdemex.mesh.R;

/**
 * Instances are made only through bind, so every field is final and assigned once; the binding
 * holds nothing beyond these view references.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and handed out through getRoot, typed as LinearLayout to match the cast done in
   * bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as AppCompatButton rather than Button. The typed local in bind casts the looked-up view,
   * so a view of another class under this id fails with ClassCastException rather than the
   * missing-view message.
   */
  @NonNull
  public final AppCompatButton btnActivate;

  @NonNull
  public final Button btnFiles;

  @NonNull
  public final Button btnMe;

  @NonNull
  public final Button btnPeers;

  /**
   * ImageButton extends ImageView, not Button, so the text setters of the other btn fields are not
   * available on this one.
   */
  @NonNull
  public final ImageButton btnSend;

  @NonNull
  public final Button btnShare;

  @NonNull
  public final AppCompatButton btnShare2;

  @NonNull
  public final Button btnWeb;

  @NonNull
  public final LinearLayout chatArea;

  @NonNull
  public final TextView emptyHint;

  @NonNull
  public final EditText input;

  @NonNull
  public final TextView permHint;

  @NonNull
  public final ScrollView permPanel;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final TextView statusPill;

  /**
   * Private, so every argument has already been checked for null by bind; the constructor only
   * stores references and does no lookups itself.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton btnActivate, @NonNull Button btnFiles, @NonNull Button btnMe,
      @NonNull Button btnPeers, @NonNull ImageButton btnSend, @NonNull Button btnShare,
      @NonNull AppCompatButton btnShare2, @NonNull Button btnWeb, @NonNull LinearLayout chatArea,
      @NonNull TextView emptyHint, @NonNull EditText input, @NonNull TextView permHint,
      @NonNull ScrollView permPanel, @NonNull RecyclerView recycler, @NonNull TextView statusPill) {
    this.rootView = rootView;
    this.btnActivate = btnActivate;
    this.btnFiles = btnFiles;
    this.btnMe = btnMe;
    this.btnPeers = btnPeers;
    this.btnSend = btnSend;
    this.btnShare = btnShare;
    this.btnShare2 = btnShare2;
    this.btnWeb = btnWeb;
    this.chatArea = chatArea;
    this.emptyHint = emptyHint;
    this.input = input;
    this.permHint = permHint;
    this.permPanel = permPanel;
    this.recycler = recycler;
    this.statusPill = statusPill;
  }

  /**
   * Overrides ViewBinding.getRoot with the narrower LinearLayout return type, which Java allows
   * because return types are covariant.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false). With no parent, the inflater cannot apply the root's
   * layout attributes that need a container to build LayoutParams.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build the root's LayoutParams. Passing false
    // stops the inflater from attaching the root, so attaching happens at most once, below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing id throws only after the root has already been
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each step sets id before its lookup, and the return at the end of the block is the only exit
    // on success. For example, if the first five lookups succeed and btnShare is absent, the sixth
    // break fires with id = R.id.btnShare and the five views already found are discarded.
    missingId: {
      id = R.id.btnActivate;
      // findChildViewById searches beneath rootView. The typed local casts the result, so a view
      // of another class under this id throws ClassCastException here.
      AppCompatButton btnActivate = ViewBindings.findChildViewById(rootView, id);
      if (btnActivate == null) {
        break missingId;
      }

      id = R.id.btnFiles;
      Button btnFiles = ViewBindings.findChildViewById(rootView, id);
      if (btnFiles == null) {
        break missingId;
      }

      id = R.id.btnMe;
      Button btnMe = ViewBindings.findChildViewById(rootView, id);
      if (btnMe == null) {
        break missingId;
      }

      id = R.id.btnPeers;
      Button btnPeers = ViewBindings.findChildViewById(rootView, id);
      if (btnPeers == null) {
        break missingId;
      }

      id = R.id.btnSend;
      ImageButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnShare;
      Button btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btnShare2;
      AppCompatButton btnShare2 = ViewBindings.findChildViewById(rootView, id);
      if (btnShare2 == null) {
        break missingId;
      }

      id = R.id.btnWeb;
      Button btnWeb = ViewBindings.findChildViewById(rootView, id);
      if (btnWeb == null) {
        break missingId;
      }

      id = R.id.chatArea;
      LinearLayout chatArea = ViewBindings.findChildViewById(rootView, id);
      if (chatArea == null) {
        break missingId;
      }

      id = R.id.emptyHint;
      TextView emptyHint = ViewBindings.findChildViewById(rootView, id);
      if (emptyHint == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.permHint;
      TextView permHint = ViewBindings.findChildViewById(rootView, id);
      if (permHint == null) {
        break missingId;
      }

      id = R.id.permPanel;
      ScrollView permPanel = ViewBindings.findChildViewById(rootView, id);
      if (permPanel == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.statusPill;
      TextView statusPill = ViewBindings.findChildViewById(rootView, id);
      if (statusPill == null) {
        break missingId;
      }

      // Casts rootView to LinearLayout, so a root of another type throws ClassCastException even
      // when every id is found.
      return new ActivityMainBinding((LinearLayout) rootView, btnActivate, btnFiles, btnMe,
          btnPeers, btnSend, btnShare, btnShare2, btnWeb, chatArea, emptyHint, input, permHint,
          permPanel, recycler, statusPill);
    }
    // getResourceName returns the id in package:type/entry form, so the message names the view
    // instead of showing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers of bind or inflate never receive a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
