package com.alnolix.audiodriver.comm.encode;

/**
 * Base class of the modulators: turns one frame into 16-bit PCM samples.
 */
public abstract class Encode {

	/**
	 * Callers size buf with LengthOfEncodeData and chain calls by passing each returned index back
	 * in as index.
	 */
	public Encode() {
	}

	/**
	 * Writes the samples of val[0..len) into buf from index.
	 * @return the index after the last written sample
	 */
	public abstract int EncodeData(short buf[], int index, byte val[], int len);

	/**
	 * Writes len samples of silence into buf from index.
	 * @return the index after the last written sample
	 */
	public abstract int EncodeMuteStream(short buf[], int index, int len);

	/**
	 * @return the number of samples EncodeData writes for val
	 */
	public abstract int LengthOfEncodeData(byte[] val);
}
