/*
 * Inflates the default payment layout and checks thirteen required views in one fixed order. It
 * holds the tap zone parts (error, success, ripple, pulse and text views) as direct fields rather
 * than through a TapZoneBinding as TopBinding and BottomBinding do. The cancel box and transaction
 * include are still passed to CancelBoxBinding.bind and TransactionBinding.bind, whose own checks
 * run in the middle of this sequence. Any absent view stops the pass and throws a
 * NullPointerException naming its resource, so a binding object exists only when every view was
 * found.
 */
package com.s.ag;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.stripe.cots.R;

public final class DefaultBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CancelBoxBinding cancelBinding;

  @NonNull
  public final ConstraintLayout errorBox;

  /**
   * Typed only as View, so a view of any class with this id satisfies the lookup.
   */
  @NonNull
  public final View ignoredForDefault;

  @NonNull
  public final ConstraintLayout mainRipple;

  @NonNull
  public final ConstraintLayout successBox;

  @NonNull
  public final TextView successCost;

  @NonNull
  private TextView successInfo;

  @NonNull
  public final LinearLayout successTextContainer;

  @NonNull
  public final View tapPulse;

  @NonNull
  public final ConstraintLayout tapZoneBox;

  @NonNull
  public final ConstraintLayout tapZoneContainer;

  @NonNull
  public final TextView tapZoneText;

  @NonNull
  public final TransactionBinding transactionView;

  private DefaultBinding(@NonNull ConstraintLayout rootView, @NonNull CancelBoxBinding cancelBinding,
      @NonNull ConstraintLayout errorBox, @NonNull View ignoredForDefault,
      @NonNull ConstraintLayout mainRipple, @NonNull ConstraintLayout successBox,
      @NonNull TextView successCost, @NonNull TextView successInfo,
      @NonNull LinearLayout successTextContainer, @NonNull View tapPulse,
      @NonNull ConstraintLayout tapZoneBox, @NonNull ConstraintLayout tapZoneContainer,
      @NonNull TextView tapZoneText, @NonNull TransactionBinding transactionView) {
    this.rootView = rootView;
    this.cancelBinding = cancelBinding;
    this.errorBox = errorBox;
    this.ignoredForDefault = ignoredForDefault;
    this.mainRipple = mainRipple;
    this.successBox = successBox;
    this.successCost = successCost;
    this.successInfo = successInfo;
    this.successTextContainer = successTextContainer;
    this.tapPulse = tapPulse;
    this.tapZoneBox = tapZoneBox;
    this.tapZoneContainer = tapZoneContainer;
    this.tapZoneText = tapZoneText;
    this.transactionView = transactionView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DefaultBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params from parent;
    // attachment, if requested, is a separate addView.
    View rootView = inflater.inflate(R.layout.contactless_payment_fragment_default, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    // On a missing view, id holds the resource that was not found.
    int id;
    // Lookups run in field order; the first null skips every later lookup and the constructor,
    // leaving id on the failing resource.
    missingId: {
      id = R.id.cancelBox;
      View cancelBinding = ViewBindings.findChildViewById(rootView, id);
      if (cancelBinding == null) {
        break missingId;
      }
      // Runs before errorBox is searched, so a cancel box without its button throws for the
      // button's id even when later views are also absent.
      CancelBoxBinding binding_CancelBox = CancelBoxBinding.bind(cancelBinding);

      id = R.id.errorBox;
      ConstraintLayout errorBox = ViewBindings.findChildViewById(rootView, id);
      if (errorBox == null) {
        break missingId;
      }

      id = R.id.ignoredForDefault;
      View ignoredForDefault = ViewBindings.findChildViewById(rootView, id);
      if (ignoredForDefault == null) {
        break missingId;
      }

      id = R.id.mainRipple;
      ConstraintLayout mainRipple = ViewBindings.findChildViewById(rootView, id);
      if (mainRipple == null) {
        break missingId;
      }

      id = R.id.successBox;
      ConstraintLayout successBox = ViewBindings.findChildViewById(rootView, id);
      if (successBox == null) {
        break missingId;
      }

      id = R.id.successCost;
      TextView successCost = ViewBindings.findChildViewById(rootView, id);
      if (successCost == null) {
        break missingId;
      }

      id = R.id.successInfo;
      TextView successInfo = ViewBindings.findChildViewById(rootView, id);
      if (successInfo == null) {
        break missingId;
      }

      id = R.id.successTextContainer;
      LinearLayout successTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (successTextContainer == null) {
        break missingId;
      }

      id = R.id.tapPulse;
      View tapPulse = ViewBindings.findChildViewById(rootView, id);
      if (tapPulse == null) {
        break missingId;
      }

      id = R.id.tapZoneBox;
      ConstraintLayout tapZoneBox = ViewBindings.findChildViewById(rootView, id);
      if (tapZoneBox == null) {
        break missingId;
      }

      id = R.id.tapZoneContainer;
      // Bound here as a plain ConstraintLayout; views inside it are found from the root like every
      // other view, not through a nested binding.
      ConstraintLayout tapZoneContainer = ViewBindings.findChildViewById(rootView, id);
      if (tapZoneContainer == null) {
        break missingId;
      }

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
      // The transaction view's six children are checked here, after every other view in this
      // layout has been found.
      TransactionBinding binding_Transaction = TransactionBinding.bind(transactionView);

      // The root is cast only after all thirteen lookups succeed; a root that is not a
      // ConstraintLayout then throws ClassCastException.
      return new DefaultBinding((ConstraintLayout) rootView, binding_CancelBox, errorBox,
          ignoredForDefault, mainRipple, successBox, successCost, successInfo,
          successTextContainer, tapPulse, tapZoneBox, tapZoneContainer, tapZoneText,
          binding_Transaction);
    }
    // Example: with only successCost missing, id still holds R.id.successCost, and the message
    // ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
