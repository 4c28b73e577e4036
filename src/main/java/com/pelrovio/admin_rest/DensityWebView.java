package com.pelrovio.admin_rest;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class DensityWebView extends WebView {
  // Visual scale applied to the whole view; 1 means unscaled.
  private float uiScale = 1f;

  public DensityWebView(Context context) { super(context); }
  public DensityWebView(Context context, AttributeSet set) {
    super(context, set);
  }
  public DensityWebView(Context context, AttributeSet set, int style) {
    super(context, set, style);
  }
  float uiScale() { return uiScale; }

  void setUiScale(float desired) {
    // Values within 0.0005 of 1, and zero or negative values, snap to exactly 1 so the unscaled
    // fast path is used.
    float next = desired > 0 && Math.abs(desired - 1f) >= 0.0005f ? desired : 1f;
    if (next == uiScale) return;
    uiScale = next;
    // A top-left pivot keeps the scaled content anchored at the view origin.
    setPivotX(0);
    setPivotY(0);
    setScaleX(next);
    setScaleY(next);
    requestLayout();
  }

  @Override protected void onMeasure(int widthSpec, int heightSpec) {
    if (uiScale == 1f) {
      super.onMeasure(widthSpec, heightSpec);
    } else {
      // A visual transform alone would draw the correct text over a clipped
      // layout. Measure at the physical/uiScale size, then scale the result.
      super.onMeasure(expand(widthSpec), expand(heightSpec));
    }
  }

  private int expand(int spec) {
    int mode = MeasureSpec.getMode(spec);
    // UNSPECIFIED has no size to convert, so it passes through unchanged.
    if (mode == MeasureSpec.UNSPECIFIED) return spec;
    return MeasureSpec.makeMeasureSpec(
        UiDensity.unscaledSize(MeasureSpec.getSize(spec), uiScale),
        mode);
  }
}
