/*
 * Inflates the top-variant payment layout and binds the same four pieces as BottomBinding. These
 * are the cancel box, the tap zone container wrapped by TapZoneBinding, the tap zone text and the
 * transaction include. Only the layout resource and the name of the transaction field differ. The
 * first absent view ends the pass with a NullPointerException naming its resource.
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

public final class TopBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CancelBoxBinding cancelBinding;

  @NonNull
  public final TapZoneBinding tapZone;

  @NonNull
  public final TextView tapZoneText;

  @NonNull
  public final TransactionBinding transactionView;

  private TopBinding(@NonNull ConstraintLayout rootView, @NonNull CancelBoxBinding cancelBinding,
      @NonNull TapZoneBinding tapZone, @NonNull TextView tapZoneText,
      @NonNull TransactionBinding transactionView) {
    this.rootView = rootView;
    this.cancelBinding = cancelBinding;
    this.tapZone = tapZone;
    this.tapZoneText = tapZoneText;
    this.transactionView = transactionView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TopBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Parent supplies layout params without attaching the view; addView below attaches it only
    // when attachToParent is true.
    View rootView = inflater.inflate(R.layout.contactless_payment_fragment_top, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    // On a missing view, id holds the resource that was not found.
    int id;
    missingId: {
      id = R.id.cancelBox;
      View cancelBinding = ViewBindings.findChildViewById(rootView, id);
      if (cancelBinding == null) {
        break missingId;
      }
      // Nested binds run as soon as their view is found, so their NullPointerException for an
      // inner id can come before this method has checked its later views.
      CancelBoxBinding binding_CancelBox = CancelBoxBinding.bind(cancelBinding);

      id = R.id.tapZoneContainer;
      View tapZone = ViewBindings.findChildViewById(rootView, id);
      if (tapZone == null) {
        break missingId;
      }
      // The tap zone's thirteen inner views are checked here; a missing one is reported by
      // TapZoneBinding with its own id.
      TapZoneBinding binding_TapZone = TapZoneBinding.bind(tapZone);

      id = R.id.tapZoneText;
      TextView tapZoneText = ViewBindings.findChildViewById(rootView, id);
      if (tapZoneText == null) {
        break missingId;
      }

      id = R.id.transactionInclude;
      View transactionView = ViewBindings.findChildViewById(rootView, id);
      if (transactionView == null) {
        break missingId;
      }
      TransactionBinding binding_Transaction = TransactionBinding.bind(transactionView);

      return new TopBinding((ConstraintLayout) rootView, binding_CancelBox, binding_TapZone,
          tapZoneText, binding_Transaction);
    }
    // id still holds the failed lookup's id, so when only the tap zone text is absent the message
    // names tapZoneText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
