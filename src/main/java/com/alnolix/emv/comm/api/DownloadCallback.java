package com.alnolix.emv.comm.api;

/**
 * Results of a firmware or file download.
 */
public interface DownloadCallback {

	void onDownloadComplete();

	/** done and total count of sectors (or frames) */
	void onDownloadProgress(int current, int total);

	/**
	 * Code values are defined by the download engine.
	 */
	void onDownloadError(int code);
}
