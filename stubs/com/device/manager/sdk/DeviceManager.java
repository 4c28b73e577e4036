// Stand-in for iMin's device-manager SDK (not on Maven Central): a bound service that acknowledges each command with code 0.
package com.device.manager.sdk;

import android.content.Context;
import android.os.RemoteException;

import com.device.manager.server.aidl.IAsyncCallback;

public class DeviceManager {
    private static DeviceManager instance;

    private DeviceManager() {}

    public static synchronized DeviceManager getDeviceManager(Context context, boolean debug) {
        if (instance == null) instance = new DeviceManager();
        return instance;
    }

    public boolean isInitialized() {
        return true;
    }

    public void sendAMCommandAsyn(String json, IAsyncCallback callback) throws RemoteException {
        callback.onResult("{\"code\":0}");
    }
}
