// Stand-in for Sunmi's printer library (com.sunmi:printerlibrary): the printer service interface.
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

public interface SunmiPrinterService {
    int updatePrinterState() throws RemoteException;

    void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException;
}
