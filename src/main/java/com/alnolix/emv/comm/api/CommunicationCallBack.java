package com.alnolix.emv.comm.api;

/**
 * Results of one exchange on a channel: the command was delivered, the device answered, sent a
 * progress message, did not answer in time, or an error occurred.
 */
public interface CommunicationCallBack {

	/**
	 * In UsbManager_TLV this runs after a successful write and after the timeout starts.
	 */
	void onSendOK();

	void onReceive(byte[] data);

	void onProgress(byte[] data);

	void onTimeout();

	void onError(int code, String msg);
}
