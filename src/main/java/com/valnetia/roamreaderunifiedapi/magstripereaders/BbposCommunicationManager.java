/*
 * Installs a new BbposCommunicationAdapter in its constructor and forwards open, execute and close
 * to it. The API version and device status come straight from SwiperController's static accessors,
 * not from the adapter. release only clears the initialized flag, and the calibration, firmware,
 * RKI and cancel operations do nothing, with cancelExecute returning true.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

public class BbposCommunicationManager extends BaseCommunicationManager {
    /**
     * Package-private, and each manager gets its own adapter, whose open fails until a context has
     * been set on it.
     */
    BbposCommunicationManager() {
        setCommunicationAdapter(new BbposCommunicationAdapter());
    }

    @Override
    public String getApiVersion() {
        return SwiperController.getSwiperAPIVersion();
    }

    @Override
    public DeviceStatus getDeviceStatus() {
        // Reads the state through SwiperController.getInstance() rather than the adapter's
        // controller and maps it with DeviceStatus.getReaderState.
        return DeviceStatus.getReaderState(SwiperController.getInstance().getSwiperControllerState());
    }

    @Override
    public void open(DeviceConnectionInfo deviceConnectionInfo, ConnectionBehavior connectionBehavior, ConnectionCallback connectionCallback) {
        // When the manager is not initialized, onOpenError(OPEN_DEVICE_FAILED) is sent, and the
        // open is still forwarded to the adapter afterwards.
        if (!isInitialized()){
            connectionCallback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
        }

        getCommunicationAdapter().open(deviceConnectionInfo, connectionCallback);
    }

    @Override
    public void release() {
        // Only the initialized flag changes; the adapter and its swiper controller stay as they
        // are until close.
        setInitialized(false);
    }

    @Override
    public void execute(Command command, String readerIdentifier, int swipeTimeout, CommandCallback commandCallback) {
        getCommunicationAdapter().execute(command, readerIdentifier, swipeTimeout, commandCallback);
    }

    @Override
    public void close(String readerIdentifier, ConnectionCallback connectionCallback) {
        getCommunicationAdapter().close(readerIdentifier, connectionCallback);
    }

    @Override
    public void triggerRki(String injectionUrl, CommandCallback commandCallback)
    {

    }

    @Override
    public void cancelOpen() {
    }

    @Override
    public boolean cancelExecute() {
        return true;
    }

    @Override
    public void startCalibration(CalibrationListener listener) {
    }

    @Override
    public void stopCalibration() {
    }

    @Override
    public void cancelFirmwareUpdate() {
    }

    @Override
    public void updateFirmware(String deviceId, Integer firmwarePayload, CommandCallback commandCallback, ConnectionCallback connectionCallback) {
    }

}
