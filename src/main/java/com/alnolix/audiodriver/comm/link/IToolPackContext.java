package com.alnolix.audiodriver.comm.link;

/**
 * Sub-frame size and sequence number context of the packer.
 */
public interface IToolPackContext {

	void ResetContext();

	/**
	 * Sub-frame size used when a message is split.
	 */
	void SetPackSize(int packSize);

	void SetPackNum(short packNum);

	short GetPackNum();
}
