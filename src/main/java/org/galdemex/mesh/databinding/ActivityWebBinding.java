/*
 * Binds the twenty-one views of the activity_web layout, under a LinearLayout root, into final
 * public fields. Construction always passes through bind, which checks the twenty-one ids in a
 * fixed order and throws on the first absent one, so a returned binding never holds a null field.
 * Nothing is cached or shared between instances; each call to inflate or bind does a full set of
 * lookups.
 */
package org.galdemex.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.galdemex.mesh.R;

/**
 * Has no setters or mutable state: every field is final and assigned once in the private
 * constructor.
 */
public final class ActivityWebBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView backBtn;

  @NonNull
  public final Button btnCancelEdit;

  @NonNull
  public final AppCompatButton btnCreate;

  @NonNull
  public final Button btnDelete;

  @NonNull
  public final AppCompatButton btnEdit;

  @NonNull
  public final AppCompatButton btnPublish;

  @NonNull
  public final EditText editBody;

  /**
   * A Spinner takes its items from an adapter; this binding only holds the reference and sets no
   * adapter.
   */
  @NonNull
  public final Spinner editCategory;

  /**
   * editState and viewState are both ScrollViews. The cast in bind fails if the layout gives
   * either id a different container type.
   */
  @NonNull
  public final ScrollView editState;

  @NonNull
  public final EditText editTitle;

  /**
   * Only the reference is held; this binding sets no adapter or layout manager on the
   * RecyclerView.
   */
  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView listEmpty;

  @NonNull
  public final LinearLayout listState;

  @NonNull
  public final LinearLayout mineActions;

  @NonNull
  public final TextView screenSub;

  @NonNull
  public final TextView screenTitle;

  @NonNull
  public final TextView viewBody;

  @NonNull
  public final TextView viewFingerprint;

  @NonNull
  public final TextView viewMeta;

  @NonNull
  public final ScrollView viewState;

  @NonNull
  public final TextView viewTitle;

  /**
   * Parameters follow the field order. Several share a type, so swapping two of them, such as
   * viewBody and viewMeta, would still compile but would bind the wrong views.
   */
  private ActivityWebBinding(@NonNull LinearLayout rootView, @NonNull TextView backBtn,
      @NonNull Button btnCancelEdit, @NonNull AppCompatButton btnCreate, @NonNull Button btnDelete,
      @NonNull AppCompatButton btnEdit, @NonNull AppCompatButton btnPublish,
      @NonNull EditText editBody, @NonNull Spinner editCategory, @NonNull ScrollView editState,
      @NonNull EditText editTitle, @NonNull RecyclerView list, @NonNull TextView listEmpty,
      @NonNull LinearLayout listState, @NonNull LinearLayout mineActions,
      @NonNull TextView screenSub, @NonNull TextView screenTitle, @NonNull TextView viewBody,
      @NonNull TextView viewFingerprint, @NonNull TextView viewMeta, @NonNull ScrollView viewState,
      @NonNull TextView viewTitle) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.btnCancelEdit = btnCancelEdit;
    this.btnCreate = btnCreate;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.btnPublish = btnPublish;
    this.editBody = editBody;
    this.editCategory = editCategory;
    this.editState = editState;
    this.editTitle = editTitle;
    this.list = list;
    this.listEmpty = listEmpty;
    this.listState = listState;
    this.mineActions = mineActions;
    this.screenSub = screenSub;
    this.screenTitle = screenTitle;
    this.viewBody = viewBody;
    this.viewFingerprint = viewFingerprint;
    this.viewMeta = viewMeta;
    this.viewState = viewState;
    this.viewTitle = viewTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflater ignores the root's layout attributes that depend on a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build LayoutParams; false keeps the inflater from adding the
    // root, which is left to the addView below.
    View root = inflater.inflate(R.layout.activity_web, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null for this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // With twenty-one lookups, the report names only the first gap in this order. If btnPublish
    // and viewTitle are both absent, id is R.id.btnPublish at the break and viewTitle is never
    // looked up.
    missingId: {
      id = R.id.backBtn;
      // findChildViewById searches only under rootView, so a view with this id elsewhere in the
      // window is not found.
      TextView backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.btnCancelEdit;
      Button btnCancelEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelEdit == null) {
        break missingId;
      }

      id = R.id.btnCreate;
      AppCompatButton btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      Button btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      AppCompatButton btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.btnPublish;
      AppCompatButton btnPublish = ViewBindings.findChildViewById(rootView, id);
      if (btnPublish == null) {
        break missingId;
      }

      id = R.id.editBody;
      EditText editBody = ViewBindings.findChildViewById(rootView, id);
      if (editBody == null) {
        break missingId;
      }

      id = R.id.editCategory;
      Spinner editCategory = ViewBindings.findChildViewById(rootView, id);
      if (editCategory == null) {
        break missingId;
      }

      id = R.id.editState;
      ScrollView editState = ViewBindings.findChildViewById(rootView, id);
      if (editState == null) {
        break missingId;
      }

      id = R.id.editTitle;
      EditText editTitle = ViewBindings.findChildViewById(rootView, id);
      if (editTitle == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.listEmpty;
      TextView listEmpty = ViewBindings.findChildViewById(rootView, id);
      if (listEmpty == null) {
        break missingId;
      }

      id = R.id.listState;
      LinearLayout listState = ViewBindings.findChildViewById(rootView, id);
      if (listState == null) {
        break missingId;
      }

      id = R.id.mineActions;
      LinearLayout mineActions = ViewBindings.findChildViewById(rootView, id);
      if (mineActions == null) {
        break missingId;
      }

      id = R.id.screenSub;
      TextView screenSub = ViewBindings.findChildViewById(rootView, id);
      if (screenSub == null) {
        break missingId;
      }

      id = R.id.screenTitle;
      TextView screenTitle = ViewBindings.findChildViewById(rootView, id);
      if (screenTitle == null) {
        break missingId;
      }

      id = R.id.viewBody;
      TextView viewBody = ViewBindings.findChildViewById(rootView, id);
      if (viewBody == null) {
        break missingId;
      }

      id = R.id.viewFingerprint;
      TextView viewFingerprint = ViewBindings.findChildViewById(rootView, id);
      if (viewFingerprint == null) {
        break missingId;
      }

      id = R.id.viewMeta;
      TextView viewMeta = ViewBindings.findChildViewById(rootView, id);
      if (viewMeta == null) {
        break missingId;
      }

      id = R.id.viewState;
      ScrollView viewState = ViewBindings.findChildViewById(rootView, id);
      if (viewState == null) {
        break missingId;
      }

      id = R.id.viewTitle;
      TextView viewTitle = ViewBindings.findChildViewById(rootView, id);
      if (viewTitle == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order. The LinearLayout cast is the last
      // check and fails with ClassCastException for a root of a different type.
      return new ActivityWebBinding((LinearLayout) rootView, backBtn, btnCancelEdit, btnCreate,
          btnDelete, btnEdit, btnPublish, editBody, editCategory, editState, editTitle, list,
          listEmpty, listState, mineActions, screenSub, screenTitle, viewBody, viewFingerprint,
          viewMeta, viewState, viewTitle);
    }
    // getResourceName turns the int id into package:type/entry text for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here keeps the @NonNull promise on every field and on bind's return value.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
