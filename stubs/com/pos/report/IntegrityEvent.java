// Stand-in for the reader service's integrity report type (outside code, not served).
package com.pos.report;

public abstract class IntegrityEvent {
}
