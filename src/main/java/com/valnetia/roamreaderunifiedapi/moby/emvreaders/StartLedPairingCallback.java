/*
 * Handles the device's reply to the start-LED-sequence command for the owning manager. Depending
 * on the reply, it either posts a ready status at once or arms the caller's pairing callback and
 * shows the LED sequences for confirmation. Errors take the base PairingCommandCallback path.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;

class StartLedPairingCallback extends MOBY5500DeviceManager.PairingCommandCallback {
	final MOBY5500DeviceManager owner;
	final LedPairingCallback callback;

	StartLedPairingCallback(MOBY5500DeviceManager owner, LedPairingCallback callback) {
		owner.super();
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public void onError(Command mCommand, ErrorCode errorCode, String message, byte[] data) {
		super.onError(mCommand, errorCode, message, data);
	}

	@Override
	public void onSuccess(Command mCommand, byte[] data) {
		// A reply whose hex string equals the start payload "FFFFFFFF01" counts as ready, and no
		// pairing callback is stored. Any other reply is treated as sequence data, and the
		// callback is stored first so that showLedSequences can reach it.
		if ("FFFFFFFF01".equals(ByteUtils.byteArray2HexString(data))) {
			owner.postDeviceStatusOnUiThread(owner.currentDeviceStatusHandler, true, null);
		} else {
			owner.pairingCallback = callback;
			owner.showLedSequences(data);
		}
	}
}
