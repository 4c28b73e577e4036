package com.alnolix.uns;

/**
 * Sub-file count of a UNS file (little-endian at offset 18).
 */
public class UNS_GetSubFileCount
{
	public int GetSubFileCount(byte[] pUnsStream, int nSize)
	{
		// 128 bytes is the header that precedes the entry table.
		if (pUnsStream == null || nSize < 128 || nSize > pUnsStream.length)
		{
			return result.ERROR_UNS_FILE_FORMAT;
		}
		return (pUnsStream[18] & 0xff) | ((pUnsStream[19] & 0xff) << 8);
	}
}
