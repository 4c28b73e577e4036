package com.sdk.armada;

import com.stripe.jvmcore.crpcclient.CrpcClient;
import com.stripe.proto.model.common.DeviceInfo;

/** The request context of CRPC calls: the device's info. */
final class Telemetry implements CrpcClient.CrpcRequestContextProvider {
    static final Telemetry INSTANCE = new Telemetry();

    private Telemetry() {
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        // A new default DeviceInfo on every call; no device field is filled.
        return new DeviceInfo();
    }
}
