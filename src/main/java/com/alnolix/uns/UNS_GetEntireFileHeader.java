/*
 * Fills a UNS_EntireFileInfo from bytes 0-19. The count call doubles as the size check, so on
 * error info is left untouched.
 */
package com.alnolix.uns;

/**
 * Reads the header of a whole UNS file.
 */
public class UNS_GetEntireFileHeader
{
	public int GetEntireFileHeader(byte[] pUnsStream, int nSize, UNS_EntireFileInfo info)
	{
		int count = new UNS_GetSubFileCount().GetSubFileCount(pUnsStream, nSize);
		if (count < 0)
		{
			return count;
		}
		info.tag = UNS_GetSubFileHeader.tagAt(pUnsStream, 0);
		info.crc = (pUnsStream[16] & 0xff) | ((pUnsStream[17] & 0xff) << 8);
		info.subFileCount = count;
		return result.SUCCESS;
	}
}
