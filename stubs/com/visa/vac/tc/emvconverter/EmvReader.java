// Stand-in for the card network's thin-client reader interface (outside code, not served).
package com.visa.vac.tc.emvconverter;

import android.app.Activity;

public abstract class EmvReader {
    public abstract int getInterfaceType();

    public abstract boolean isCardPresent();

    public abstract void updateActivity(Activity activity);

    public abstract boolean start();

    public abstract byte[] sendAndReceive(byte[] command) throws Exception;

    public abstract void sendCancel();

    public abstract void stop();

    public abstract int getActiveInterface();
}
