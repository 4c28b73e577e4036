// Stand-in for iMin's device-manager AIDL callback (not on Maven Central).
package com.device.manager.server.aidl;

import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAsyncCallback extends IInterface {
    void onResult(String data) throws RemoteException;

    abstract class Stub extends Binder implements IAsyncCallback {
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
