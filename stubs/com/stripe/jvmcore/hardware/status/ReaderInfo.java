// Stand-in for the payment-terminal SDK's jvmcore reader info (no registry serves it).
package com.stripe.jvmcore.hardware.status;

public final class ReaderInfo {
}
