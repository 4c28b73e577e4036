/*
 * Forwards every click on the view it is attached to into SessionScreen.access$8800 for the screen
 * given at construction; the clicked view is ignored.
 */
package com.billing.session;

import android.view.View;

final class SessionScreenClickListener implements View.OnClickListener {
    private final SessionScreen screen;

    public SessionScreenClickListener(SessionScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        SessionScreen.access$8800(screen);
    }
}
