package com.alnolix.uns;

/**
 * Header of a whole UNS file: the 16-byte tag, the CRC16 of bytes 18..end and the sub-file count.
 */
public class UNS_EntireFileInfo
{
	public String tag;
	/**
	 * Unsigned 0..65535, read little-endian from bytes 16 and 17.
	 */
	public int crc;
	public int subFileCount;
}
