package com.pelrovio.admin_rest;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Adds bottom padding to a content view for the part of it covered by the software keyboard,
 * so focused inputs stay visible.
 * - API 30+: the IME window insets ({@code WindowInsets.Type.ime()}).
 * - API &lt; 30: the window's visible display frame.
 */
final class ImeViewport {

    private ImeViewport() {}

    static void install(Activity activity, View contentView) {
        // Captured once at install, so the added padding never accumulates across layouts.
        final int basePaddingBottom = contentView.getPaddingBottom();
        final View decorView = activity.getWindow().getDecorView();
        final Rect visibleFrame = new Rect();
        final int[] location = new int[2];
        // Runs on every layout pass; the padding is updated only when it changes, which keeps the
        // resulting relayout from looping.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Bottom edge of the content view on screen; the added padding is clamped to its height.
            contentView.getLocationOnScreen(location);
            int viewBottom = location[1] + contentView.getHeight();
            int keyboardHeight = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets rootInsets = decorView.getRootWindowInsets();
                if (rootInsets != null && rootInsets.isVisible(WindowInsets.Type.ime())) {
                    // The IME inset is measured from the window bottom, so its top edge is
                    // windowBottom minus the inset.
                    int windowBottom = activity.getWindowManager().getCurrentWindowMetrics()
                            .getBounds().bottom;
                    int imeTop = windowBottom
                            - rootInsets.getInsets(WindowInsets.Type.ime()).bottom;
                    // Only the part of the view below the keyboard top counts. Example: view
                    // bottom 2000, IME top 1400 gives 600.
                    keyboardHeight = Math.max(0, viewBottom - imeTop);
                }
            } else {
                // Only a covered part larger than a quarter of the decor height counts as the keyboard.
                decorView.getWindowVisibleDisplayFrame(visibleFrame);
                int covered = viewBottom - visibleFrame.bottom;
                // Smaller gaps such as a navigation bar are ignored. Example: decor height 2000
                // needs more than 500 covered.
                if (covered > decorView.getHeight() / 4) keyboardHeight = covered;
            }
            // Clamped to the view height so the padding never exceeds the view itself.
            int newPaddingBottom = basePaddingBottom + Math.min(contentView.getHeight(), keyboardHeight);
            if (contentView.getPaddingBottom() != newPaddingBottom) {
                contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(),
                        contentView.getPaddingRight(), newPaddingBottom);
            }
        });
    }
}
