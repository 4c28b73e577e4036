/*
 * Binds an already inflated tap zone container and checks thirteen of its descendants in a fixed
 * order. These are the error, spinner and success boxes, the success cost and info text, the
 * ripple and pulse, and the reading and tap zone circle and outline views. TopBinding and
 * BottomBinding call bind on the view they find under tapZoneContainer. The root is also kept as
 * containerLayout, so both fields point at the same object. The first absent view stops the pass
 * with a NullPointerException naming its resource, and no binding is returned.
 */
package com.s.ag;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.stripe.cots.R;

public final class TapZoneBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout errorBox;

  @NonNull
  public final ConstraintLayout mainRipple;

  /**
   * readingCircle, readingOutline, tapPulse, tapZoneCircle and tapZoneOutline are typed as plain
   * View, so the lookup accepts a view of any class with these ids.
   */
  @NonNull
  public final View readingCircle;

  @NonNull
  public final View readingOutline;

  @NonNull
  public final ConstraintLayout spinnerBox;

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
  public final View tapZoneCircle;

  /**
   * Holds the same object as rootView; both come from casts of the view passed to bind.
   */
  @NonNull
  private ConstraintLayout containerLayout;

  @NonNull
  public final View tapZoneOutline;

  private TapZoneBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout errorBox,
      @NonNull ConstraintLayout mainRipple, @NonNull View readingCircle,
      @NonNull View readingOutline, @NonNull ConstraintLayout spinnerBox,
      @NonNull ConstraintLayout successBox, @NonNull TextView successCost,
      @NonNull TextView successInfo, @NonNull LinearLayout successTextContainer,
      @NonNull View tapPulse, @NonNull ConstraintLayout tapZoneBox,
      @NonNull View tapZoneCircle, @NonNull ConstraintLayout containerLayout,
      @NonNull View tapZoneOutline) {
    this.rootView = rootView;
    this.errorBox = errorBox;
    this.mainRipple = mainRipple;
    this.readingCircle = readingCircle;
    this.readingOutline = readingOutline;
    this.spinnerBox = spinnerBox;
    this.successBox = successBox;
    this.successCost = successCost;
    this.successInfo = successInfo;
    this.successTextContainer = successTextContainer;
    this.tapPulse = tapPulse;
    this.tapZoneBox = tapZoneBox;
    this.tapZoneCircle = tapZoneCircle;
    this.containerLayout = containerLayout;
    this.tapZoneOutline = tapZoneOutline;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * rootView must be a ConstraintLayout, but that is checked only by casts after the lookups, so
   * with a wrong root type a missing view among the first twelve is reported first.
   */
  @NonNull
  public static TapZoneBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the resource that was not found.
    int id;
    // Every lookup searches beneath rootView, so each id must belong to a descendant of the
    // container, not to the container itself.
    missingId: {
      id = R.id.errorBox;
      ConstraintLayout errorBox = ViewBindings.findChildViewById(rootView, id);
      if (errorBox == null) {
        break missingId;
      }

      id = R.id.mainRipple;
      ConstraintLayout mainRipple = ViewBindings.findChildViewById(rootView, id);
      if (mainRipple == null) {
        break missingId;
      }

      id = R.id.readingCircle;
      View readingCircle = ViewBindings.findChildViewById(rootView, id);
      if (readingCircle == null) {
        break missingId;
      }

      id = R.id.readingOutline;
      View readingOutline = ViewBindings.findChildViewById(rootView, id);
      if (readingOutline == null) {
        break missingId;
      }

      id = R.id.spinnerBox;
      ConstraintLayout spinnerBox = ViewBindings.findChildViewById(rootView, id);
      if (spinnerBox == null) {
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

      id = R.id.tapZoneCircle;
      View tapZoneCircle = ViewBindings.findChildViewById(rootView, id);
      if (tapZoneCircle == null) {
        break missingId;
      }

      // This cast sits between the twelfth and thirteenth lookups, so with a root that is not a
      // ConstraintLayout and tapZoneOutline missing, ClassCastException is thrown instead of the
      // NullPointerException.
      ConstraintLayout containerLayout = (ConstraintLayout) rootView;

      id = R.id.tapZoneOutline;
      View tapZoneOutline = ViewBindings.findChildViewById(rootView, id);
      if (tapZoneOutline == null) {
        break missingId;
      }

      return new TapZoneBinding((ConstraintLayout) rootView, errorBox, mainRipple,
          readingCircle, readingOutline, spinnerBox, successBox, successCost, successInfo,
          successTextContainer, tapPulse, tapZoneBox, tapZoneCircle, containerLayout,
          tapZoneOutline);
    }
    // Example: if spinnerBox is absent, errorBox through readingOutline were found, id holds
    // R.id.spinnerBox, and successBox onward are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
