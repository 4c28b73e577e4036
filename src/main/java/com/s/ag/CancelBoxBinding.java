/*
 * Wraps an already inflated cancel box view and checks that its cancel button is present, exposing
 * the button to the payment bindings that nest this one.
 */
package com.s.ag;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.stripe.cots.R;

public final class CancelBoxBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  private ConstraintLayout cancelBoxLayout;

  @NonNull
  public final Button cancelButton;

  private CancelBoxBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout cancelBoxLayout,
      @NonNull Button cancelButton) {
    this.rootView = rootView;
    this.cancelBoxLayout = cancelBoxLayout;
    this.cancelButton = cancelButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CancelBoxBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the resource that was not found.
    int id;
    missingId: {
      // The root itself is the layout, so a view that is not a ConstraintLayout fails here with
      // ClassCastException before the button is searched for.
      ConstraintLayout cancelBoxLayout = (ConstraintLayout) rootView;

      id = R.id.cancelButton;
      // findChildViewById searches beneath the given view, not the view itself, so the button must
      // be a descendant of the view passed in.
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      return new CancelBoxBinding((ConstraintLayout) rootView, cancelBoxLayout, cancelButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
