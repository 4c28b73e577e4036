/*
 * Inflates the bottom-variant payment layout and binds its required views in one pass, so callers
 * get typed references instead of repeated lookups. inflate finds the cancel box, the tap zone
 * container and the transaction include, and hands each to the bind method of CancelBoxBinding,
 * TapZoneBinding or TransactionBinding. It keeps the tap zone text as a plain TextView. Lookups
 * run in a fixed order and stop at the first absent view, which ends in a NullPointerException
 * naming that view's resource.
 */
package com.s.ag;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.stripe.cots.R;

public final class BottomBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CancelBoxBinding cancelBinding;

  @NonNull
  public final TapZoneBinding tapZone;

  @NonNull
  public final TextView tapZoneText;

  @NonNull
  public final TransactionBinding transactionBinding;

  private BottomBinding(@NonNull ConstraintLayout rootView, @NonNull CancelBoxBinding cancelBinding,
      @NonNull TapZoneBinding tapZone, @NonNull TextView tapZoneText,
      @NonNull TransactionBinding transactionBinding) {
    this.rootView = rootView;
    this.cancelBinding = cancelBinding;
    this.tapZone = tapZone;
    this.tapZoneText = tapZoneText;
    this.transactionBinding = transactionBinding;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with attachToParent false lets the inflater build layout params from parent
    // without adding the view; the add happens just below only when asked, so one path serves both
    // cases.
    View rootView = inflater.inflate(R.layout.contactless_payment_fragment_bottom, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    // On a missing view, id holds the resource that was not found.
    int id;
    // Each break leaves this block with id set to the lookup that failed, skipping all later
    // lookups and the constructor; only a full run reaches the return.
    missingId: {
      id = R.id.cancelBox;
      View cancelBinding = ViewBindings.findChildViewById(rootView, id);
      if (cancelBinding == null) {
        break missingId;
      }
      // bind checks the cancel box's own children here and can throw its own NullPointerException
      // before the tap zone is looked up.
      CancelBoxBinding binding_CancelBox = CancelBoxBinding.bind(cancelBinding);

      id = R.id.tapZoneContainer;
      View tapZone = ViewBindings.findChildViewById(rootView, id);
      if (tapZone == null) {
        break missingId;
      }
      TapZoneBinding binding_TapZone = TapZoneBinding.bind(tapZone);

      id = R.id.tapZoneText;
      TextView tapZoneText = ViewBindings.findChildViewById(rootView, id);
      if (tapZoneText == null) {
        break missingId;
      }

      id = R.id.transactionInclude;
      View transactionBinding = ViewBindings.findChildViewById(rootView, id);
      if (transactionBinding == null) {
        break missingId;
      }
      TransactionBinding binding_Transaction = TransactionBinding.bind(transactionBinding);

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout; it runs
      // only after all four lookups succeed.
      return new BottomBinding((ConstraintLayout) rootView, binding_CancelBox, binding_TapZone,
          tapZoneText, binding_Transaction);
    }
    // getResourceName gives the full name in the form package:id/entry, so a missing tap zone
    // container is reported by its id entry rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
