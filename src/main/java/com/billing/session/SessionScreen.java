package com.billing.session;

import android.app.Dialog;
import android.content.Context;

/** A session screen shown over the current activity; its click listener closes it. */
public final class SessionScreen extends Dialog {
    public SessionScreen(Context context) {
        super(context);
    }

    private void close() {
        dismiss();
    }

    /**
     * Static entry that lets same-package code close the screen through the private close().
     */
    static void access$8800(SessionScreen screen) {
        screen.close();
    }
}
