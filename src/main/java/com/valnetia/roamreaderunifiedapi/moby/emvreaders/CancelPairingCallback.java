/*
 * Command callback for cancelling LED pairing. Once the cancel command is sent, it tells the
 * owning manager that pairing was cancelled, or logs if no pairing callback is registered. It
 * overrides the response handlers with empty bodies, so the base error handling never reports a
 * failure.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import android.util.Log;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;

class CancelPairingCallback extends MOBY5500DeviceManager.PairingCommandCallback {
	final MOBY5500DeviceManager owner;

	CancelPairingCallback(MOBY5500DeviceManager owner) {
		// Binds this subclass of the non-static inner class PairingCommandCallback to the given
		// manager instance.
		owner.super();
		this.owner = owner;
	}

	@Override
	public void onCommandSent(Command mCommand, String msg) {
		super.onCommandSent(mCommand, msg);
		if (owner.hasPairingCallback()) {
			owner.notifyPairingCanceled();
		} else {
			Log.wtf("MOBY5500DeviceManager", "pairing cancelled - callback not initalized");
		}
	}

	@Override
	public void onSuccess(Command mCommand, byte[] data) {
	}

	@Override
	public void onError(Command mCommand, ErrorCode errorCode, String message, byte[] data) {
	}
}
