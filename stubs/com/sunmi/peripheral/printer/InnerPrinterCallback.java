// Stand-in for Sunmi's printer library (com.sunmi:printerlibrary): the bind callback.
package com.sunmi.peripheral.printer;

import android.content.ComponentName;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();

    public void onBindingDied(ComponentName name) {
    }
}
