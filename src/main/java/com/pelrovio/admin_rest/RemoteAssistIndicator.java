/*
 * Builds an overlay with a 12dp amber gradient strip across the top and a rounded badge that the
 * user can drag or tap. The constructor wires a touch listener that tracks drags in raw screen
 * coordinates and a layout listener that keeps the strip below the status bar and clamps the badge
 * inside the overlay; both rely on position and safeTop. update sets the strip's opacity and the
 * badge text, and the onTap runnable runs only for a press released without dragging.
 */
package com.pelrovio.admin_rest;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Remote-assist indicator: a glow strip along the top plus a draggable pill
 * that runs the tap action when clicked without being dragged.
 */
final class RemoteAssistIndicator extends FrameLayout {
    private final TextView badge;
    private final View glow;
    /**
     * Set on the first layout in which the badge has a width; until then the badge is not
     * positioned.
     */
    private boolean placed;
    /**
     * Per-gesture drag state, reset on ACTION_DOWN: whether the drag threshold was crossed, the
     * raw pointer origin and the badge origin.
     */
    private boolean moved;
    private float downX;
    private float downY;
    private float startX;
    private float startY;

    RemoteAssistIndicator(Context context, Runnable onTap) {
        super(context);
        setClipChildren(false);

        glow = new View(context);
        // Opaque at the top edge, fading through partial alpha to fully transparent.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFFC247, 0x70FFC247, 0x00000000});
        glow.setBackground(g);
        addView(glow, new LayoutParams(LayoutParams.MATCH_PARENT, dp(12), Gravity.TOP));

        badge = new TextView(context);
        badge.setTextColor(0xFF513900);
        badge.setTextSize(12);
        badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(12), 0, dp(12), 0);
        badge.setMinHeight(dp(36));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xD9FFF3CA);
        pill.setCornerRadius(dp(18));
        pill.setStroke(dp(1), 0xB3E7AA27);
        badge.setBackground(pill);
        badge.setElevation(dp(3));
        // Clicks arrive only through performClick in the touch listener, since that listener
        // consumes down, move, up and cancel events.
        badge.setOnClickListener(v -> onTap.run());
        addView(badge, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(36),
                Gravity.TOP | Gravity.LEFT));
        badge.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are used because the badge moves during the drag, which
                    // would shift view-relative coordinates.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = badge.getX();
                    startY = badge.getY();
                    moved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // A Manhattan distance over 8dp starts a drag; at density 2 the threshold is
                    // 16px, so dx 10 and dy -5 (15px) still counts as a tap. Once set, moved stays
                    // true for the rest of the gesture.
                    if (Math.abs(dx) + Math.abs(dy) > dp(8)) moved = true;
                    if (moved) position(startX + dx, startY + dy);
                    return true;
                case MotionEvent.ACTION_UP:
                    // A press that never crossed the threshold counts as a tap and runs onTap.
                    if (!moved) badge.performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture neither clicks nor restores the badge position.
                    return true;
                default:
                    return false;
            }
        });
        addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            FrameLayout.LayoutParams gp = (FrameLayout.LayoutParams) glow.getLayoutParams();
            // The strip's top margin follows the status-bar inset, and layout params are reset
            // only when that inset changes.
            int topInset = safeTop();
            if (gp.topMargin != topInset) { gp.topMargin = topInset; glow.setLayoutParams(gp); }
            // Example: overlay 1080px wide and badge 300px wide give x = 390.
            if (!placed && badge.getWidth() > 0) {
                placed = true;
                // First placement: centred horizontally, just below the status bar.
                position((getWidth() - badge.getWidth()) / 2f,
                        safeTop() + dp(6));
            } else if (placed) {
                // Later layouts re-clamp the current spot so the badge stays inside the new
                // bounds.
                position(badge.getX(), badge.getY());
            }
        });
        // Applies to this container only; the badge stays reachable through its content
        // description.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void update(String label, String detail, boolean active) {
        glow.setAlpha(active ? 1f : 0.3f);
        // Filled dot when active, hollow when not; an empty label falls back to a bilingual
        // default.
        badge.setText((active ? "●  " : "○  ")
                + (label.isEmpty() ? "协助 · Support" : label));
        badge.setContentDescription(detail + " · 点击管理，拖动移位 · Tap to manage, drag to move");
    }

    void setTextSize(float sp) { badge.setTextSize(sp); }
    void setTextSize(int unit, float size) { badge.setTextSize(unit, size); }

    private void position(float x, float y) {
        // Clamps x to [0, width - badgeWidth] and y to [safeTop + 4dp, height - badgeHeight]; the
        // lower bound is applied last, so it wins when the overlay is too short.
        badge.setX(Math.max(0, Math.min(x, getWidth() - badge.getWidth())));
        badge.setY(Math.max(safeTop() + dp(4), Math.min(y,
                getHeight() - badge.getHeight())));
    }

    private int safeTop() {
        // API 30 and up use the combined status-bar and display-cutout top inset, API 23 to 29 the
        // system-window top inset, and older APIs or a view without insets give 0.
        if (Build.VERSION.SDK_INT >= 23 && getRootWindowInsets() != null) {
            WindowInsets insets = getRootWindowInsets();
            if (Build.VERSION.SDK_INT >= 30) {
                return insets.getInsets(WindowInsets.Type.statusBars()
                        | WindowInsets.Type.displayCutout()).top;
            }
            return insets.getSystemWindowInsetTop();
        }
        return 0;
    }

    private int dp(int value) {
        // Converts dp to pixels by the display density, rounded; for example dp(12) at density
        // 2.75 is 33.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
