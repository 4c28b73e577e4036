// Stand-in for the payment-terminal SDK's jvmcore log writer (no registry serves it).
package com.stripe.jvmcore.logwriter;

public interface LogWriter {
}
