package com.alnolix.uns;

/**
 * Entry of one sub-file: offset from the start of the UNS file, length and its 16-byte tag.
 */
public class UNS_SubFileInfo
{
	/**
	 * Both come from little-endian 32-bit fields; negative values are refused when read.
	 */
	public int offset;
	public int length;
	public String tag;
}
