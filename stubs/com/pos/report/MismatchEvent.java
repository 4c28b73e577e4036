// Stand-in for the reader service's integrity mismatch report (outside code, not served).
package com.pos.report;

import java.util.ArrayList;

public final class MismatchEvent extends IntegrityEvent {
    public MismatchEvent(int actual, int expected, int kind, ArrayList<Object> details) {
    }
}
