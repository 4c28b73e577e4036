/*
 * The transport contract a communication manager drives. setContext supplies the Android Context,
 * open and close report through ConnectionCallback, and execute sends one Command as hex text and
 * reports through CommandCallback. Firmware update and remote key injection take the
 * DeviceConnectionInfo themselves and report through the same callback types. Calibration reports
 * through its own CalibrationListener.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * The transport below a communication manager: opens the link, sends hex commands, downloads
 * firmware.
 */
public interface CommunicationAdapterInterface {
    void setContext(Context context);

    void open(DeviceConnectionInfo connectionInfo, ConnectionCallback callback);

    void close(String message, ConnectionCallback callback);

    /**
     * The timeout is in milliseconds, and the same CommandCallback receives every event for this
     * command.
     */
    void execute(Command command, String hexCommand, int timeoutMillis, CommandCallback callback);

    boolean cancelExecute();

    void cancelOpen();

    boolean isConnected();

    CommunicationType getActiveCommunicationType();

    void triggerRki(String params, DeviceConnectionInfo connectionInfo, CommandCallback callback);

    /**
     * Needs both callback types: command events and link open or close events can occur during one
     * download.
     */
    void updateFirmware(String firmwarePath, DeviceConnectionInfo connectionInfo, CommandCallback commandCallback, ConnectionCallback connectionCallback);

    void cancelFirmwareUpdate();

    void startCalibration(CalibrationListener listener);

    void stopCalibration();
}
