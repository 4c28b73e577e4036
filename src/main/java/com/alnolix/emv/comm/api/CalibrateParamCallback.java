package com.alnolix.emv.comm.api;

/**
 * Results of a channel calibration; params is null on failure.
 */
public interface CalibrateParamCallback {

	void onProgress(double rate);

	/**
	 * Status text for display during calibration; it carries no parameters.
	 */
	void onInformation(String info);

	void onComplete(int result, CommParameter params);
}
