/*
 * Opens the reader over USB HID, sends the boot command over that link and, once the command is
 * sent, closes HID and reopens over USB TLV. connect stores the adapter and builds the two
 * callbacks that drive the sequence. BootCallback turns HID open success into the boot command,
 * and TlvFallbackCallback turns the HID close into the TLV open. The user's onOpenSuccess comes
 * only from the TLV open, while a HID open error or a close after a failed boot goes straight to
 * the user.
 */
package com.valnetia.roamreaderunifiedapi.moby.communicationadapter.behaviors;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.MobyCommandHelper;

public class USBForcedUserModeConnectionBehavior implements ConnectionBehavior {

    private static final String LOG_TAG = USBForcedUserModeConnectionBehavior.class.getSimpleName();

    /**
     * Both inner behaviors are created once per instance and reused by every connect.
     */
    private ConnectionBehavior hidBehavior = new USBHIDConnectionBehavior();
    private ConnectionBehavior tlvBehavior = new USBTLVConnectionBehavior();

    /**
     * Set by each connect and read by sendBootCommand and TlvFallbackCallback, so both act on the
     * adapter of the most recent connect.
     */
    private CommunicationAdapterInterface adapter;

    /**
     * Serves as the HID open callback and also as the close callback after a failed boot, so both
     * paths report to the same user callback.
     */
    private BootCallback bootCallback;
    private TlvFallbackCallback tlvFallbackCallback;

    @Override public void connect(CommunicationAdapterInterface communicationAdapter,
            final DeviceConnectionInfo connectionInfo,
            final ConnectionCallback userCallback) {

        this.adapter = communicationAdapter;

        // Rebuilt on each connect so they carry this call's user callback and connection info.
        bootCallback = new BootCallback(userCallback);
        tlvFallbackCallback = new TlvFallbackCallback(connectionInfo, userCallback);

        LogUtils.write(LOG_TAG, "Opening USB_HID connection");
        hidBehavior.connect(communicationAdapter, connectionInfo,
                bootCallback);
    }

    private void sendBootCommand() {

        LogUtils.write(LOG_TAG, "Sending boot command");
        // Only onCommandSent moves the sequence forward; if the boot command times out or fails
        // before it is sent, the HID link is closed and the close is reported to the user.
        adapter.execute(Command.InternalUseOnly_BootCommand,
                MobyCommandHelper.getBootCommand(), 10000, new CommandCallback() {
                    // Once true, later timeouts and errors are ignored because the HID close
                    // leading to TLV has already been requested.
                    private boolean sent;

                    @Override public void onCommandSent(Command command, String commandString) {
                        sent = true;
                        LogUtils.write(LOG_TAG,
                                "sendBootCommand()::onCommandSent::Closing USB_HID connection");
                        // Closing with tlvFallbackCallback means the TLV open starts only after
                        // the HID close completes.
                        adapter.close(null, tlvFallbackCallback);
                    }

                    @Override public void onCommandTimeout(Command command, String commandText) {
                        if (!sent) {
                            // Closing with bootCallback forwards the resulting onClose to the user
                            // instead of starting TLV.
                            adapter.close(null, bootCallback);
                        }
                    }

                    @Override
                    public void onError(Command command, ErrorCode errorCode, String message, byte[] responseData) {
                        if (!sent) {
                            adapter.close(null, bootCallback);
                        }
                    }

                    // Progress, success and suspension play no part; only sending or failing to
                    // send moves the sequence.
                    @Override
                    public void onProgress(Command command, ProgressMessage progressMessage, String progressMessageDesc) {

                    }

                    @Override
                    public void onSuccess(Command command, byte[] responseData) {

                    }

                    @Override
                    public void onSuspended(Command command) {

                    }
                });
    }

    /**
     * Bridges the HID close to the TLV open; its own open events are only logged, since the user
     * hears about the TLV open through the callback given to tlvBehavior.
     */
    private class TlvFallbackCallback implements ConnectionCallback {

        private DeviceConnectionInfo connectionInfo;
        private ConnectionCallback callback;

        public TlvFallbackCallback(DeviceConnectionInfo connectionInfo,
                ConnectionCallback callback) {
            this.connectionInfo = connectionInfo;
            this.callback = callback;
        }

        @Override public void onClose(String message) {
            LogUtils.write(LOG_TAG,
                    "UsbHidCloseConnectionCallback::onClose::Opening USB_TLV Connection");
            // Reuses the same connectionInfo, whose channel the TLV behavior changes before
            // opening.
            tlvBehavior.connect(adapter, connectionInfo, callback);
        }

        @Override public void onOpenError(DeviceStatus error) {
            LogUtils.write(LOG_TAG, "UsbHidCloseConnectionCallback::onOpenError");
        }

        @Override public void onOpenSuccess() {
            LogUtils.write(LOG_TAG, "UsbHidCloseConnectionCallback::onOpenSuccess");
        }
    }

    /**
     * Forwards close and open error to the user but withholds open success, which starts the boot
     * command instead.
     */
    private class BootCallback implements ConnectionCallback {

        private ConnectionCallback delegate;

        public BootCallback(ConnectionCallback delegate) {
            this.delegate = delegate;
        }

        @Override public void onClose(String message) {
            delegate.onClose(message);
        }

        @Override public void onOpenError(DeviceStatus error) {
            delegate.onOpenError(error);
        }

        @Override public void onOpenSuccess() {
            sendBootCommand();
        }
    }
}
