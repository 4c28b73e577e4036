// Stand-in for the payment-terminal SDK's device info proto (no registry serves it).
package com.stripe.proto.model.common;

public class DeviceInfo {
}
