/*
 * Watches USB attach and detach broadcasts, works out which reader is plugged in, and hands
 * control to a type-specific manager through updateDeviceManager. Every initialize overload ends
 * in the two-argument one, which stores the context, registers the receiver and checks devices
 * already attached. Identification first matches the product name against known patterns. When
 * that fails it opens the device with a forced user-mode behaviour and sends ReadVersion, then
 * reads the hardware type from the reply. A type not in the preferred list leads to the connection
 * being closed. The shared connectionCallback is replaced on each attachment and cleared by
 * release, which also closes any link left open without a current device manager.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.AutoDetectDeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.MobyCommunicationManager;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.behaviors.USBForcedUserModeConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.MobyCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.MobyResponseParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is a special purpose device manager that detects a USB device.
 */
public final class USBAutoDetectDeviceManager extends AutoDetectDeviceManager {
    private static final String LOG_TAG = "USBAutoDetectDeviceManager";

    /**
     * The types this manager can hand off to; isCommunicationTypeSupportedByPreferredDevices
     * checks every preferred type against this list.
     */
    private static final List SUPPORTED_DEVICE_TYPES = Arrays.asList(DeviceType.RP450c, DeviceType.RP45BT, DeviceType.RP45USB,
            DeviceType.RP750x, DeviceType.MOBY3000, DeviceType.MOBY8500, DeviceType.MOBY9500, DeviceType.MOBY5500,
            DeviceType.MOBY6500);

    /**
     * Product-name substrings for each type. Only two types have entries, so every other type can
     * be found only through the ReadVersion path.
     */
    private static Map deviceNamePatterns = new HashMap();
    static {
        deviceNamePatterns.put(DeviceType.RP750x, new String[]{"RP75XX"});
        deviceNamePatterns.put(DeviceType.MOBY8500, new String[]{"MOBX5XX", "MOB85"});
        // The map is filled first and then replaced with a read-only view, so the patterns cannot
        // change after class setup.
        deviceNamePatterns = Collections.unmodifiableMap(deviceNamePatterns);
    }

    private Context context;

    /**
     * Receives open and close events for the attachment now being identified, and is replaced each
     * time handleUsbDeviceAttached runs.
     */
    private ConnectionCallback connectionCallback;
    /**
     * One instance is kept because unregisterReceiver must be given the same object that was
     * registered.
     */
    private UsbAttachmentReceiver usbAttachmentReceiver = new UsbAttachmentReceiver();
    /**
     * Wait before identification, used only when USB permission is already held; with the default
     * of 0 there is no pause.
     */
    int connectionDelayMs = 0;

    public USBAutoDetectDeviceManager(List<DeviceType> preferred) {
        super(preferred);
        communicationManager = new MobyCommunicationManager();
    }

    /**
     * A connectionDelay of 500, for example, makes handleUsbDeviceAttached sleep 500 ms on the
     * calling thread before it identifies the device.
     */
    public USBAutoDetectDeviceManager(List<DeviceType> preferred, int connectionDelay) {
        super(preferred);
        communicationManager = new MobyCommunicationManager();
        this.connectionDelayMs = connectionDelay;
    }

    /**
     * Listing paired devices does not apply to USB detection, so the handler always receives a
     * not-supported error.
     */
    @Override
    public void getAlreadyPairedDevices(Context context, String tag, DeviceResponseHandler handler) {
        sendCommandNotSupportedError(Command.alreadyPairedDevices, handler);
    }

    /**
     * The context is stored first because both receiver registration and the attached-device scan
     * read this.context; both run whatever the base initialize returns.
     */
    @Override
    public boolean initialize(Context context, final DeviceStatusHandler callback) {
        this.context = context;
        boolean isInitialized = super.initialize(context, callback);
        registerUsbAttachmentMonitor(this.context, usbAttachmentReceiver);
        connectAlreadyAttachedDevices(this.context);
        return isInitialized;
    }

    /**
     * Calibration parameters are ignored for USB detection.
     */
    @Override
    public boolean initialize(Context context, DeviceStatusHandler callback, CalibrationParameters parameters) {
        return initialize(context, callback);
    }

    /**
     * The paired flag, scan duration, tag and scan mode in this and the following overloads are
     * ignored, because detection here is driven by USB broadcasts rather than by scanning.
     */
    @Override
    public boolean initialize(Context context, boolean paired,
                              DeviceStatusHandler callback) {
        return initialize(context, callback);
    }

    @Override
    public boolean initialize(Context context, boolean paired,
                              int scanDuration, DeviceStatusHandler callback) {
        return initialize(context, callback);
    }

    /**
     * The LED pairing callback is told it is unsupported before initialization goes on; both it
     * and paired must be non-null, because paired is unboxed when it is passed to the boolean
     * overload.
     */
    @Override
    public boolean initialize(Context context, Boolean paired, DeviceStatusHandler callback,
                              LedPairingCallback ledPairingCallback) {

        ledPairingCallback.notSupported();

        return initialize(context, paired, callback);
    }

    /**
     * Declares IOException, but the delegated path throws no checked exception of its own.
     */
    @Override
    public boolean initialize(Context context, Boolean paired,
                              int scanDuration, String tag, DeviceStatusHandler callback,
                              LedPairingCallback ledPairingCallback) throws IOException {

        ledPairingCallback.notSupported();

        return initialize(context, paired, callback);
    }

    @Override
    public boolean initialize(Context context, final boolean paired,
                              int scanDuration, String tag,
                              final DeviceStatusHandler callback)
            throws IOException {
        return initialize(context, callback);
    }

    @Override
    public boolean initialize(Context context,
                              final boolean paired,
                              int scanDuration,
                              String tag,
                              boolean scanContinuously,
                              DeviceStatusHandler callback) throws IOException {
        return initialize(context, callback);
    }

    /**
     * An empty preferred list gives true; otherwise the first preferred type missing from
     * SUPPORTED_DEVICE_TYPES gives false. For example, preferred [RP45USB, RP750x] gives true.
     */
    @Override
    public boolean isCommunicationTypeSupportedByPreferredDevices() {
        for (DeviceType type : preferredDeviceTypes) {
            if (!SUPPORTED_DEVICE_TYPES.contains(type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The result arrives asynchronously: once the open succeeds, connectionCallback sends
     * ReadVersion, and InternalCommandCallback chooses the manager from the reply.
     */
    protected void determineDeviceType(Device device) {
        //Find out about what is connected on the usb
        DeviceConnectionInfo connectionInfo = new DeviceConnectionInfo(device, null);
        //This step will determine what the correct device manager is to load
        communicationManager.open(connectionInfo, new USBForcedUserModeConnectionBehavior(),
                connectionCallback);
    }

    /**
     * The callback is cleared and the receiver removed before the base release, so no new
     * attachment can start identification while the manager is being torn down.
     */
    @Override
    public boolean release() {
        connectionCallback = null;
        unregisterUsbReceiver(context, usbAttachmentReceiver);
        if (isOrphanedConnection()) {
            LogUtils.write(LOG_TAG, "Closing device because currentDeviceManager is null");
            // Passes no callback, so this synchronous release does not wait for the close to be
            // reported.
            communicationManager.close(null, null);
        }
        return super.release();
    }

    /**
     * When the link is orphaned, the base release is deferred until onClose reports that the
     * connection is closed, so releaseHandler fires only after that; otherwise the base release
     * runs at once.
     */
    @Override
    public void release(final ReleaseHandler releaseHandler) {
        connectionCallback = null;
        unregisterUsbReceiver(context, usbAttachmentReceiver);
        if (isOrphanedConnection()) {
            LogUtils.write(LOG_TAG, "Closing device because currentDeviceManager is null");
            // Only the close event matters here; the open callbacks are left empty.
            communicationManager.close(null, new ConnectionCallback() {
                @Override
                public void onOpenSuccess() {

                }

                @Override
                public void onOpenError(DeviceStatus status) {

                }

                @Override
                public void onClose(String message) {
                    LogUtils.write(LOG_TAG, "release::onClose");
                    // The qualified super is needed because a bare super inside this anonymous
                    // class would refer to ConnectionCallback's side, not the outer manager's base
                    // class.
                    USBAutoDetectDeviceManager.super.release(releaseHandler);
                }
            });
        } else {
            super.release(releaseHandler);
        }

    }

    /**
     * True when a link is open but no type-specific manager owns it, for example when release
     * comes while identification is still running; nothing else would close that link.
     */
    private boolean isOrphanedConnection() {
        return currentDeviceManager == null && communicationManager.isConnected();
    }

    /**
     * unregisterReceiver throws if the receiver is not registered, and swallowing that lets
     * release and re-registration run more than once.
     */
    private void unregisterUsbReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Matches on vendor ID alone, so every device with that ID goes to identification whatever its
     * product ID.
     */
    private boolean isSupportedUsbDevice(UsbDevice usbDevice) {
        return usbDevice != null && 9969 == usbDevice.getVendorId();
    }

    /**
     * Devices plugged in before initialize produce no attach broadcast, so they are found here. An
     * empty list posts nothing. A non-empty list posts detection started once, then a false status
     * if none of the devices matches the vendor ID.
     */
    private void connectAlreadyAttachedDevices(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
        if (usbDeviceList.size() > 0) {
            boolean isSupportedDeviceAttached = false;
            postOnDetectionStarted();
            for (UsbDevice usbDevice : usbDeviceList.values()) {
                if (isSupportedUsbDevice(usbDevice)) {
                    isSupportedDeviceAttached = true;
                    LogUtils.write(LOG_TAG, "USB device was already attached");
                    handleUsbDeviceAttached(usbDevice);
                }
            }
            if (!isSupportedDeviceAttached) {
                postDeviceStatusOnUiThread(statusHandler, false, "Unsupported device attached");
            }
        }
    }

    /**
     * Unregistering first means a repeated initialize leaves a single registration; a null context
     * or receiver skips registration.
     */
    private void registerUsbAttachmentMonitor(Context context, BroadcastReceiver receiver) {
        LogUtils.write(LOG_TAG, "registerUSBAttachmentMonitor");
        if (context != null && receiver != null) {
            unregisterUsbReceiver(context, receiver);
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(receiver, filter);
        }
    }

    private final class UsbAttachmentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The extra can be null, and isSupportedUsbDevice rejects a null device, so both
            // branches ignore it.
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    LogUtils.write(LOG_TAG, "USB device is attached");
                    // Only a device with the supported vendor ID is detected; others are left alone.
                    if (isSupportedUsbDevice(usbDevice)) {
                        postOnDetectionStarted();
                        handleUsbDeviceAttached(usbDevice);
                    }
                    break;
                // Detach only reports that detection stopped; any open link is not closed here.
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    LogUtils.write(LOG_TAG, "USB device is detached");
                    if (isSupportedUsbDevice(usbDevice)) {
                        postOnDetectionStopped();
                    }
                    break;
            }
        }
    }

    private void handleUsbDeviceAttached(final UsbDevice usbDevice) {
        // UNKNOWN is a placeholder; the real type is given later through updateDeviceManager.
        Device device = Device.newUsbDeviceInstance(DeviceType.UNKNOWN, usbDevice);
        DeviceType deviceType = detectDeviceTypeFromProductName(usbDevice);
        // Each attachment gets a fresh callback that carries its own Device and replaces the
        // previous one.
        connectionCallback = new InternalConnectionCallback(device);
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        boolean hasPermission = usbManager.hasPermission(usbDevice);
        // Without permission the code only logs and still goes on to identification, skipping the
        // delay.
        if (hasPermission) {
            try {
                LogUtils.write(LOG_TAG, "Delayed connection for " + connectionDelayMs + "ms");
                Thread.sleep(connectionDelayMs);
            } catch (InterruptedException e) {
                // An interrupted sleep is logged and identification proceeds.
                LogUtils.write(LOG_TAG, e);
            }
        } else {
            LogUtils.write(LOG_TAG, "USB permission should be granted by user");
        }

        // An UNKNOWN name match takes the asynchronous ReadVersion path; a known name is handled
        // here synchronously, without opening the device first.
        if (deviceType == DeviceType.UNKNOWN) {
            determineDeviceType(device);
        } else {
            LogUtils.write(LOG_TAG, "Detected device type from UsbDevice");
            // Detection is marked finished before the handoff or rejection below.
            isDetectionInProgress = false;
            if (preferredDeviceTypes.contains(deviceType)) {
                updateDeviceManager(device, deviceType);
                // The new manager is initialized with this manager's context and status handler,
                // so its status reaches the same handler.
                currentDeviceManager.initialize(context, statusHandler);
            } else {
                // Closing through connectionCallback delivers this reason to the status handler as
                // a false status via onClose.
                communicationManager.close("Non-preferred device attached", connectionCallback);
                postOnDetectionStopped();
            }
        }
    }

    /**
     * Uppercases both the name and each pattern, so matching is a case-insensitive substring test;
     * a product name such as "mob85 x" becomes "MOB85 X", contains "MOB85", and yields MOBY8500. A
     * null device or an empty name gives UNKNOWN.
     */
    private DeviceType detectDeviceTypeFromProductName(UsbDevice usbDevice) {
        DeviceType deviceType = DeviceType.UNKNOWN;
        String productName = usbDevice != null ? usbDevice.getProductName() : null;
        if (usbDevice != null && !TextUtils.isEmpty(productName)) {
            productName = productName.toUpperCase();
            LogUtils.write(LOG_TAG, "UsbDevice::productName::" + productName);
            Iterator<Map.Entry<DeviceType, String[]>> iterator = deviceNamePatterns.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<DeviceType, String[]> entry = iterator.next();
                for (String pattern : entry.getValue()) {
                    if (productName.contains(pattern.toUpperCase())) {
                        deviceType = entry.getKey();
                        LogUtils.write(LOG_TAG, "Detected DeviceType::" + deviceType);
                        // This leaves only the pattern loop; the entry loop continues, so if a
                        // later entry also matched, its type would be the one returned.
                        break;
                    }
                }
            }
        }
        return deviceType;
    }

    /**
     * Turns open results for one attached device into the ReadVersion request or a false status
     * for the handler.
     */
    private class InternalConnectionCallback implements ConnectionCallback {
        private Device device;

        public InternalConnectionCallback(Device device) {
            this.device = device;
        }

        @Override
        public void onOpenSuccess() {
            LogUtils.write(LOG_TAG, "InternalUSBConnectionCallback::onOpenSuccess");
            LogUtils.write(LOG_TAG, "Sending ReadVersion command");
            // The Device captured at attachment is passed on, so the manager chosen from the reply
            // is bound to that USB device.
            communicationManager.execute(Command.ReadVersion, MobyCommandHelper.getReadVersionCommand(), 10000,
                    new InternalCommandCallback(device));
        }

        @Override
        public void onOpenError(DeviceStatus status) {
            LogUtils.write(LOG_TAG, "InternalUSBConnectionCallback::onOpenError");
            postDeviceStatusOnUiThread(statusHandler, false, status.toString());
        }

        @Override
        public void onClose(String message) {
            LogUtils.write(LOG_TAG, "InternalUSBConnectionCallback::onClose");
            postDeviceStatusOnUiThread(statusHandler, false, message);
        }
    }

    /**
     * Reads the ReadVersion reply and decides the handoff. Each rejection closes the link with a
     * reason, which reaches the status handler through onClose.
     */
    private class InternalCommandCallback implements CommandCallback {
        private Device device;

        public InternalCommandCallback(Device device) {
            this.device = device;
        }

        @Override
        public void onCommandSent(Command command, String message) {
            LogUtils.write(LOG_TAG, "InternalCommandCallback::onCommandSent");
        }

        @Override
        public void onSuccess(Command command, byte[] data) {
            LogUtils.write(LOG_TAG, "InternalCommandCallback::onSuccess");
            Map result = MobyResponseParser.parseReaderVersion(data, getType());
            ReaderVersionInfo readerVersionInfo = (ReaderVersionInfo) result.get(Parameter.ReaderVersionInfo);
            if (readerVersionInfo != null) {
                String hardwareType = readerVersionInfo.getHardwareType();
                DeviceType detectedDeviceType = DeviceType.getDeviceType(hardwareType);
                LogUtils.write(LOG_TAG, "Detected DeviceType::" + detectedDeviceType + "::HardwareType::" + hardwareType);
                if (detectedDeviceType != DeviceType.UNKNOWN) {
                    // An RP45BT report with no Bluetooth MAC (null or empty) is taken to be the
                    // USB-only RP45USB.
                    if (detectedDeviceType == DeviceType.RP45BT &&
                            TextUtils.isEmpty(readerVersionInfo.getBluetoothMacAddress())) {
                        detectedDeviceType = DeviceType.RP45USB;
                    }
                    isDetectionInProgress = false;
                    if (preferredDeviceTypes.contains(detectedDeviceType)) {
                        updateDeviceManager(device, detectedDeviceType);
                        // On this path the status handler is told of success directly, with a true
                        // status and no message.
                        postDeviceStatusOnUiThread(statusHandler, true, null);
                    } else {
                        communicationManager.close("Non-preferred device attached", connectionCallback);
                    }
                } else {
                    communicationManager.close("Unknown device attached", connectionCallback);
                }
            } else {
                communicationManager.close("Unable to determine type of device attached", connectionCallback);
            }
        }

        @Override
        public void onProgress(Command command, ProgressMessage message, String description) {
            LogUtils.write(LOG_TAG, "InternalCommandCallback::onProgress::message" + message);
        }

        @Override
        public void onSuspended(Command command) {
            LogUtils.write(LOG_TAG, "InternalCommandCallback::onSuspended");
        }

        @Override
        public void onError(Command command, ErrorCode error, String message,
                            byte[] resultBytes) {
            LogUtils.write(LOG_TAG, "InternalCommandCallback::onError::code" + error + "::message::" + message);
            // A command error is passed to the status handler as a false status carrying the
            // command's message.
            postDeviceStatusOnUiThread(statusHandler, false, message);
        }

        /**
         * A timeout is only logged, so no status is posted for it.
         */
        @Override
        public void onCommandTimeout(Command command, String commandName) {
            LogUtils.write(LOG_TAG, "InternalCommandCallback::onCommandTimeout");
        }
    }

}
