/*
 * Keeps one BluetoothCommParam and moves it to and from a caller-named file through a
 * CommParamLoader bound to the "bluetooth" name; load and save lock this object so they do not
 * interleave.
 */
package com.alnolix.btprotocol.comm.api;

import com.alnolix.audiodriver.comm.setting.CommParamLoader;

/**
 * Holds one Bluetooth parameter set and loads or saves it as the "bluetooth" XML file.
 */
public class CommParameter {

	private static final String STR_COMM_BLUETOOTH_NAME = "bluetooth";

	private BluetoothCommParam mBluetoothCommParam = new BluetoothCommParam();

	private CommParamLoader<BluetoothCommParam> mCommParamLoader = new CommParamLoader<BluetoothCommParam>(
			STR_COMM_BLUETOOTH_NAME);

	public CommParameter() {
	}

	public CommParameter(BluetoothCommParam param) {
		mBluetoothCommParam = param;
	}

	public BluetoothCommParam getBluetoothCommParam() {
		return mBluetoothCommParam;
	}

	public synchronized boolean load(String filePath) {
		// The loader's result replaces the held set even when it is null; getBluetoothCommParam
		// then returns null and save returns false until a load succeeds.
		mBluetoothCommParam = mCommParamLoader.LoadFromFileSystem(filePath);
		return mBluetoothCommParam != null;
	}

	public synchronized boolean save(String filePath) {
		if (mBluetoothCommParam == null) {
			return false;
		}
		return mCommParamLoader.SaveToFileSystem(filePath, mBluetoothCommParam);
	}
}
