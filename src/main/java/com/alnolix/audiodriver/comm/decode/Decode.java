package com.alnolix.audiodriver.comm.decode;

import com.alnolix.audiodriver.comm.setting.CSetting;

/**
 * Base class of the demodulators: turns recorded PCM samples into frames.
 */
public abstract class Decode {

	/**
	 * Decoded frames stay queued across DecodeDataStream calls until GetDecodeResult takes them
	 * one by one.
	 */
	public Decode() {
	}

	/**
	 * Resets the decoder for the record settings.
	 */
	public abstract void InitDecoder(CSetting setting);

	/**
	 * Decodes one block of samples.
	 * @return the number of frames now queued
	 */
	public abstract int DecodeDataStream(short[] stream);

	/**
	 * @return the next decoded frame, or null when none is queued
	 */
	public abstract byte[] GetDecodeResult();
}
