package com.alnolix.audiodriver.comm.link;

/**
 * Merges received sub-frames back into one message.
 */
public interface IToolUnPack {

	int AddPack(CommPackage pack);

	int AddPack(byte[] payload);

	/**
	 * Meaningful once IsUnPack reports the whole message merged.
	 */
	byte[] UnPackData();

	boolean IsUnPack();
}
