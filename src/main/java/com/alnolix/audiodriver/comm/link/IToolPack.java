package com.alnolix.audiodriver.comm.link;

/**
 * Splits one message into sub-frames (CommPackage).
 */
public interface IToolPack {

	void SetPackSize(int packSize);

	int GetPackSize();

	/**
	 * @return the number of sub-frames, or a negative error code
	 */
	int PackData(byte dataType, byte[] data);

	int GetPackCount();

	/**
	 * Valid indexes run from 0 to GetPackCount() minus 1.
	 */
	CommPackage GetPackByIndex(int index);
}
