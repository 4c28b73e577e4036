// Stand-in for the contactless kernel's session factory (outside code, not served): hands out the shared session.
package com.terminal.session;

import android.content.Context;

import com.s.payment.SessionState;

public final class SessionStateFactory {
    private SessionStateFactory() {
    }

    public static SessionStateFactory create(Context context) {
        return new SessionStateFactory();
    }

    public SessionState open(CardChannel channel) {
        return SessionState.getInstance();
    }
}
