/*
 * Binds an already inflated transaction view and checks six of its descendants: three image views,
 * the amount and total text views and the bottom cancel layout. The root is kept twice, as
 * rootView and as transactionLayout, both cast from the passed view. BottomBinding,
 * DefaultBinding, TopBinding and SimulatedPaymentBinding call bind on their transactionInclude
 * view. A missing child ends in a NullPointerException naming its resource.
 */
package com.s.ag;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.stripe.cots.R;

public final class TransactionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView amexImageView;

  @NonNull
  public final TextView amountTextView;

  @NonNull
  private LinearLayout bottomCancel;

  @NonNull
  private ImageView mastercardImageView;

  @NonNull
  private TextView totalTextView;

  /**
   * Same object as rootView; both are set from casts of the view passed to bind.
   */
  @NonNull
  private ConstraintLayout transactionLayout;

  @NonNull
  private ImageView visaImageView;

  private TransactionBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView amexImageView,
      @NonNull TextView amountTextView, @NonNull LinearLayout bottomCancel,
      @NonNull ImageView mastercardImageView, @NonNull TextView totalTextView,
      @NonNull ConstraintLayout transactionLayout, @NonNull ImageView visaImageView) {
    this.rootView = rootView;
    this.amexImageView = amexImageView;
    this.amountTextView = amountTextView;
    this.bottomCancel = bottomCancel;
    this.mastercardImageView = mastercardImageView;
    this.totalTextView = totalTextView;
    this.transactionLayout = transactionLayout;
    this.visaImageView = visaImageView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TransactionBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the resource that was not found.
    int id;
    missingId: {
      id = R.id.amexImageView;
      ImageView amexImageView = ViewBindings.findChildViewById(rootView, id);
      if (amexImageView == null) {
        break missingId;
      }

      id = R.id.amountTextView;
      TextView amountTextView = ViewBindings.findChildViewById(rootView, id);
      if (amountTextView == null) {
        break missingId;
      }

      id = R.id.bottomCancel;
      LinearLayout bottomCancel = ViewBindings.findChildViewById(rootView, id);
      if (bottomCancel == null) {
        break missingId;
      }

      id = R.id.mastercardImageView;
      ImageView mastercardImageView = ViewBindings.findChildViewById(rootView, id);
      if (mastercardImageView == null) {
        break missingId;
      }

      id = R.id.totalTextView;
      TextView totalTextView = ViewBindings.findChildViewById(rootView, id);
      if (totalTextView == null) {
        break missingId;
      }

      // This cast comes after five lookups. With a root that is not a ConstraintLayout, a missing
      // earlier view is reported first, while a missing visaImageView is preceded by
      // ClassCastException.
      ConstraintLayout transactionLayout = (ConstraintLayout) rootView;

      id = R.id.visaImageView;
      ImageView visaImageView = ViewBindings.findChildViewById(rootView, id);
      if (visaImageView == null) {
        break missingId;
      }

      return new TransactionBinding((ConstraintLayout) rootView, amexImageView, amountTextView,
          bottomCancel, mastercardImageView, totalTextView, transactionLayout, visaImageView);
    }
    // Example: with only totalTextView absent, the first four lookups pass, id holds
    // R.id.totalTextView, and visaImageView is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
