/*
 * Manages a reader with no keypad or display that, unless it is connected over USB, pairs by
 * having the user confirm LED sequences. On USB, initialization goes to the base initialize.
 * Otherwise a Runner task opens the connection with BTConnectionBehavior and sends the
 * start-sequence command. StartLedPairingCallback either reports the device ready, or stores the
 * caller's LedPairingCallback in pairingCallback and shows the sequences. The user's answer
 * through confirmationCallback then sends a confirm, restart or cancel command. Each notify method
 * calls pairingCallback once and clears it, and currentDeviceStatusHandler receives the final
 * connection status.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingConfirmationCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.MobyCommunicationManager;
import com.valnetia.roamreaderunifiedapi.moby.communicationadapter.behaviors.BTConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.io.IOException;
import java.util.ArrayList;

public class MOBY5500DeviceManager extends BaseDeviceManager implements TransactionManager {

	@Override
	protected boolean supportsAudioJackInterface() {
		return false;
	}

	@Override
	protected boolean supportsBluetoothInterface() {
		return true;
	}

	@Override
	protected boolean supportsUSBInterface() {
		return true;
	}

	@Override
	protected boolean supportsNFC() {
		return true;
	}

	@Override
	protected boolean supportsRKI() {
		return true;
	}
	
	/**
	 * Keypad and display are not offered, so both getters return the base class's not-supported
	 * controls.
	 */
	@Override
	public KeyPadControl getKeypadControl() {
		return getNotSupportedKeyPadControl();
	}

	@Override
	public DisplayControl getDisplayControl() {
		return getNotSupportedDisplayControl();
	}

	public MOBY5500DeviceManager() {
		this(new MobyCommunicationManager());
	}

	/**
	 * Lets a caller supply the communication manager; the no-argument constructor passes a new
	 * MobyCommunicationManager.
	 */
	public MOBY5500DeviceManager(BaseCommunicationManager communicationManager) {
		this.communicationManager = communicationManager;
	}

	/**
	 * Set only by StartLedPairingCallback when the device returns sequence data. It is cleared
	 * right after success, fail or canceled is delivered, so a second notification finds it null
	 * and is skipped by the hasPairingCallback guards.
	 */
	LedPairingCallback pairingCallback;

	@Override
	public boolean initialize(final Context context, final Boolean autorelease, final int timeoutMilliseconds,
							  String expectedDOLs, DeviceStatusHandler deviceStatusHandler,
							  final LedPairingCallback callback) throws IOException {
		// Without an activated device nothing is stored and false is returned.
		if(communicationManager.getActivatedDevice() == null)
			return false;

		// The first application context is kept; later calls do not replace it.
		if (this.context == null) {
			this.context = context.getApplicationContext();
		}

		currentDeviceStatusHandler = deviceStatusHandler;

		this.setExpectedDOLs(expectedDOLs);

		configureReboots(expectedDOLs);

		// USB skips pairing and returns the base initialize result. Other connections return true
		// at once, and the pairing outcome arrives later through the callbacks and
		// currentDeviceStatusHandler.
		if(communicationManager.getActivatedDevice().getConnectionType() == CommunicationType.Usb){
			return initialize(context, deviceStatusHandler);
		}else{
			initialize(context);
			Runner.getInstance().run(() -> this.openAndStartPairing(
					communicationManager.getActivatedDevice(), callback));
		}

		return true;
	}

	/**
	 * Unlike the overload above, this one sets no expected DOLs or context and configures no
	 * reboots, and on non-USB connections it runs initialize(context) inside the Runner task.
	 */
	@Override
	public boolean initialize(final Context context, final Boolean autorelease,
								 DeviceStatusHandler deviceStatusHandler, final LedPairingCallback callback){

		if(communicationManager.getActivatedDevice() == null)
			return false;

		currentDeviceStatusHandler = deviceStatusHandler;

		if(communicationManager.getActivatedDevice().getConnectionType() == CommunicationType.Usb){
			return initialize(context, deviceStatusHandler);
		}else{
			Runner.getInstance().run(() -> {
				initialize(context);
				openAndStartPairing(communicationManager.getActivatedDevice(), callback);
			});
		}

		return true;
	}

	/**
	 * An open failure posts a false status carrying the DeviceStatus name. A successful open
	 * starts the LED sequence, and a close is ignored.
	 */
	private void openAndStartPairing(Device device, LedPairingCallback callback) {
		communicationManager.open(new DeviceConnectionInfo(device),
				new BTConnectionBehavior(), new ConnectionCallback() {

					@Override
					public void onOpenError(final DeviceStatus errorCode){
						final String errorMessage = errorCode.toString();
						Log.e("MOBY5500DeviceManager", "startLedPairing::onOpenError::message::" + errorMessage);
						postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, errorMessage);
					}

					@Override
					public void onOpenSuccess(){
						startLedSequence(callback);
					}

					@Override
					public void onClose(final String message){
					}

				});
	}

    /**
     * The start, confirm, cancel and restart payloads share the FFFFFFFF prefix and differ only in
     * the last byte (01 to 04). Each uses a 30000 ms timeout.
     */
    private void startLedSequence(LedPairingCallback callback) {
        communicationManager.execute(Command.InternalUseOnly_StartLedSequence, "FFFFFFFF01", 30000, new StartLedPairingCallback(this, callback));
    }
	
	/**
	 * Parses the raw response into LedSequence items and hands them, with confirmationCallback, to
	 * pairingCallback on the UI thread. pairingCallback must already be set, either by
	 * StartLedPairingCallback or left over from the first sequence when a restart returns new
	 * data.
	 */
	final void showLedSequences(final byte[] sequenceData) {
		postRunnableOnUiThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<LedSequence> displaySequences = LedSequence.getLedSequences(sequenceData);
				pairingCallback.confirmLedSequence(displaySequences, confirmationCallback);
			}
		});
	}

    /**
     * Maps the user's three possible answers to the matching device commands.
     */
    private LedPairingConfirmationCallback confirmationCallback = new LedPairingConfirmationCallback() {

        @Override
        public void restartLedPairingSequence() {
            restartPairing();
        }

        @Override
        public void confirm() {
            confirmPairing();
        }

        @Override
        public void cancel() {
            cancelPairing();
        }
    };

    /**
     * Unlike restart and confirm, the cancel command is sent immediately, without the 2000 ms
     * delay.
     */
    private void cancelPairing() {
        Log.wtf("MOBY5500DeviceManager", "cancelPairing");
        communicationManager.execute(Command.InternalUseOnly_CancelLedSequence, "FFFFFFFF03", 30000, new CancelPairingCallback(this));
    }

    /**
     * Waits 2000 ms on the main looper before asking for a new sequence. RestartPairingCallback
     * then shows the new sequence data.
     */
    private void restartPairing() {
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.wtf("MOBY5500DeviceManager", "restartLedSequence");
                communicationManager.execute(Command.InternalUseOnly_RestartLedSequence, "FFFFFFFF04", 30000, new RestartPairingCallback());
            }

        }, 2000);
    }

    /**
     * Success is reported when the confirm command is sent, not when the device answers, so
     * onSuccess is empty. The ready status is posted to currentDeviceStatusHandler even when no
     * pairing callback is registered.
     */
    private void confirmPairing() {
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.wtf("MOBY5500DeviceManager", "confirmPairing");
                communicationManager.execute(Command.InternalUseOnly_ConfirmLedSequence, "FFFFFFFF02", 30000, new PairingCommandCallback() {

                    @Override
                    public void onCommandSent(Command mCommand, String msg) {
                        super.onCommandSent(mCommand, msg);
                        if (hasPairingCallback()) {
                            notifyPairingSuccess();
                        } else {
                            Log.wtf("MOBY5500DeviceManager", "pairing success - callback not initalized");
                        }
                        postDeviceStatusOnUiThread(currentDeviceStatusHandler, true, null);
                    }

                    @Override
                    public void onError(Command mCommand, ErrorCode errorCode, String message, byte[] data) {
                        super.onError(mCommand, errorCode, message, data);
                    }

                    @Override
                    public void onSuccess(Command mCommand, byte[] data) {
                    }
                });
            }

        }, 2000);

    }

	final boolean hasPairingCallback() {
		return pairingCallback != null;
	}

	/**
	 * If the API is set to post responses on the UI thread and this is not the UI thread, the call
	 * and the clearing run in a posted Runnable; otherwise both happen inline. pairingCallback
	 * must be non-null, which callers check first.
	 */
	final void notifyPairingCanceled() {
		if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
			postRunnableOnUiThread(new Runnable() {
				@Override
				public void run() {
					pairingCallback.canceled();
					pairingCallback = null;
				}
			});
		} else {
			pairingCallback.canceled();
			pairingCallback = null;
		}
	}

	/**
	 * Same threading and clearing rule as notifyPairingCanceled, but delivers fail().
	 */
	private void notifyPairingFailed() {
		if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
			postRunnableOnUiThread(new Runnable() {

				@Override
				public void run() {
					pairingCallback.fail();
					pairingCallback = null;
				}
			});
		} else {
			pairingCallback.fail();
			pairingCallback = null;
		}
	}

	/**
	 * Same threading and clearing rule as notifyPairingCanceled, but delivers success().
	 */
	private void notifyPairingSuccess() {
		if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
			postRunnableOnUiThread(new Runnable() {

				@Override
				public void run() {
					pairingCallback.success();
					pairingCallback = null;
				}
			});
		} else {
			pairingCallback.success();
			pairingCallback = null;
		}
	}

    @Override
    public DeviceType getType() {
        return DeviceType.MOBY5500;
    }

	@Override
	public boolean release() {
		return super.release();
	}

    /**
     * Base for the pairing command callbacks. It logs sends and ignores timeout, progress and
     * suspend events. An error reports a pairing failure while a pairing callback is active.
     * Otherwise it closes the device on CardReaderNotConnected.
     */
    abstract class PairingCommandCallback implements CommandCallback {

        @Override
        public void onCommandSent(Command mCommand, String msg) {
        	Log.e("MOBY5500DeviceManager", "PairingCommandCallback::onCommandSent::Command::" + mCommand.toString() + "::msg::" + msg);
        }

        @Override
        public void onCommandTimeout(Command mCommand, String msg) {
        }

        @Override
        public void onError(Command mCommand, ErrorCode errorCode, String message, byte[] data) {
        	Log.e("MOBY5500DeviceManager", "PairingCommandCallback::onError::Command::" + mCommand.toString() + "::errorCode::" + errorCode + "::message::" + message);
        	if(hasPairingCallback()){
        		notifyPairingFailed();
        	}else if(ErrorCode.CardReaderNotConnected == errorCode){
        		// Over Bluetooth, a not-connected error whose message lacks "Bluetooth channel"
        		// leaves the device open; any other not-connected error closes it.
        		if(getActivatedDeviceCommunicationType() == CommunicationType.Bluetooth && !message.contains("Bluetooth channel"))
        			return;
        		closeDevice(message);
        	}
        }

        @Override
        public void onProgress(Command mCommand, ProgressMessage progressMsg, String msg) {
        }

        @Override
        public void onSuspended(Command mCommand) {
        }
    }

    /**
     * Handles the restart command's response by showing the freshly sent LED sequences; errors
     * follow the base rules.
     */
    private class RestartPairingCallback extends PairingCommandCallback {

        @Override
        public void onError(Command mCommand, ErrorCode errorCode, String message, byte[] data) {
			super.onError(mCommand, errorCode, message, data);
        }

        @Override
        public void onSuccess(Command mCommand, byte[] data) {
        	showLedSequences(data);
        }
    }

}
