/*
 * Inflates the simulated payment screen and binds its cancel box, its simulate-tap button and its
 * transaction include. It nests CancelBoxBinding and TransactionBinding as the fragment bindings
 * do, but takes no parent. A missing view ends in the same NullPointerException naming the
 * resource.
 */
package com.s.ag;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.stripe.cots.R;

public final class SimulatedPaymentBinding implements ViewBinding {
  /**
   * Public here, unlike the root fields of the other bindings, so callers can reach the root
   * layout directly as well as through getRoot.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final CancelBoxBinding cancelBinding;

  @NonNull
  public final Button simulateTapButton;

  @NonNull
  private TransactionBinding transactionView;

  private SimulatedPaymentBinding(@NonNull ConstraintLayout rootView, @NonNull CancelBoxBinding cancelBinding,
      @NonNull Button simulateTapButton, @NonNull TransactionBinding transactionView) {
    this.rootView = rootView;
    this.cancelBinding = cancelBinding;
    this.simulateTapButton = simulateTapButton;
    this.transactionView = transactionView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SimulatedPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build layout params from, so the root gets
    // none from its layout attributes; the container it is later added to decides them.
    View rootView = inflater.inflate(R.layout.activity_simulated_contactless_payment, null, false);
    // On a missing view, id holds the resource that was not found.
    int id;
    missingId: {
      id = R.id.cancelBox;
      View cancelBinding = ViewBindings.findChildViewById(rootView, id);
      if (cancelBinding == null) {
        break missingId;
      }
      CancelBoxBinding binding_CancelBox = CancelBoxBinding.bind(cancelBinding);

      // Checked after the cancel box, so a cancel box missing its button is reported before a
      // missing simulate button.
      id = R.id.simulate_tap_button;
      Button simulateTapButton = ViewBindings.findChildViewById(rootView, id);
      if (simulateTapButton == null) {
        break missingId;
      }

      id = R.id.transactionInclude;
      View transactionView = ViewBindings.findChildViewById(rootView, id);
      if (transactionView == null) {
        break missingId;
      }
      TransactionBinding binding_Transaction = TransactionBinding.bind(transactionView);

      return new SimulatedPaymentBinding((ConstraintLayout) rootView, binding_CancelBox,
          simulateTapButton, binding_Transaction);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
