package com.valnetia.roamreaderunifiedapi.communicationmanager;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * Shared state and accessors for one reader connection. Concrete managers supply the
 * transport-specific open, close, execute and firmware steps.
 */
public abstract class BaseCommunicationManager
{
    /**
     * Null until setCommunicationAdapter is called. getActiveCommunicationType and isConnected
     * dereference it directly, so calling them earlier throws a NullPointerException.
     */
    private CommunicationAdapterInterface communicationAdapter;
    protected Device activatedDevice;
    /**
     * Boxed Boolean, so a setter can store null. A caller that unboxes the result of isInitialized
     * would then throw a NullPointerException.
     */
    protected Boolean isInitialized = false;
    /**
     * Same boxed semantics as isInitialized: setRebooting(null) is stored as given and returned as
     * null.
     */
    protected Boolean isRebooting = false;

    public Device getActivatedDevice()
    {
        return activatedDevice;
    }

    public CommunicationType getActiveCommunicationType()
    {
        // Delegates to the adapter with no null guard, so an adapter must be set before this is
        // called.
        return communicationAdapter.getActiveCommunicationType();
    }

    public CommunicationAdapterInterface getCommunicationAdapter()
    {
        return communicationAdapter;
    }

    public Boolean isConnected()
    {
        // Reports the adapter's link state, not whether the device has been activated or
        // initialized.
        return communicationAdapter.isConnected();
    }

    public Boolean isInitialized()
    {
        return isInitialized;
    }

    public Boolean isRebooting()
    {
        return isRebooting;
    }

    public abstract void close(String deviceId, ConnectionCallback callback);

    public abstract DeviceStatus getDeviceStatus();

    public abstract String getApiVersion();

    public void setActivatedDevice(Device device)
    {
        // Replaces the current device reference without closing or otherwise touching the previous
        // one.
        activatedDevice = device;
    }

    public void setCommunicationAdapter(CommunicationAdapterInterface adapter)
    {
        // Swaps the adapter with no cleanup of the old one, and any open connection stays with the
        // old adapter.
        communicationAdapter = adapter;
    }

    public void setInitialized(Boolean initialized)
    {
        this.isInitialized = initialized;
    }

    public void setRebooting(Boolean rebooting)
    {
        isRebooting = rebooting;
    }

    /**
     * Executes a command sent to the card reader
     *
     * @param command         specify the command to execute
     * @param params          command parameters
     * @param timeout         the command timeout
     * @param commandCallback hold all command callback functions
     */
    public abstract void execute(Command command, String params, int timeout, CommandCallback commandCallback);

    /**
     * Stops executing commands sent to the card reader
     */
    public abstract boolean cancelExecute();

    /**
     * Trigger rki operation
     *
     * @param params          json format data
     * @param commandCallback hold all command callback functions
     */
    public abstract void triggerRki(String params, final CommandCallback commandCallback);

    /**
     * Start the calibration of the card reader
     *
     * @param callback the calibration listener
     */
    public abstract void startCalibration(CalibrationListener callback);

    /**
     * Stops the calibration of the card reader
     */
    public abstract void stopCalibration();

    /**
     * Open method that receives the parameters to initialize communication with
     * the desired device
     *
     * @param deviceConnectionInfo holds connection info during
     *                             the open connection
     * @param connectionBehavior   handle custom connection behavior
     * @param connectionCallback   hold all connection callback functions
     */
    public abstract void open(DeviceConnectionInfo deviceConnectionInfo, ConnectionBehavior connectionBehavior, ConnectionCallback connectionCallback);

    /**
     * Cancels a pending open function call
     */
    public abstract void cancelOpen();

    /**
     * Releases this communication manager
     */
    public abstract void release();

    /**
     * Execute firmware update command
     *
     * @param filePath           path of the file that needs to be updated
     * @param fileIndex          file index
     * @param commandCallback    hold all command callback functions
     * @param connectionCallback hold all connection callback functions
     */
    public abstract void updateFirmware(String filePath, Integer fileIndex, final CommandCallback commandCallback, ConnectionCallback connectionCallback);

    /**
     * Cancels a firmware update
     */
    public abstract void cancelFirmwareUpdate();
}
