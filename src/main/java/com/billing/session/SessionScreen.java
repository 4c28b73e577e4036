package com.billing.session;

import android.app.Activity;

/** A session screen whose click listener closes it. */
public final class SessionScreen extends Activity {
    private void close() {
        finish();
    }

    static void access$8800(SessionScreen screen) {
        screen.close();
    }
}
