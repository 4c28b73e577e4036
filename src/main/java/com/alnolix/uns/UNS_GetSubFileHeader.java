package com.alnolix.uns;

import java.nio.charset.StandardCharsets;

/**
 * Reads entry subFileIndex of the table at 128 + 32 * index: offset and length (little-endian),
 * and the tag at the start of the sub-file.
 */
public class UNS_GetSubFileHeader
{
	public int GetSubFileHeader(byte[] pUnsStream, int nSize, int subFileIndex, UNS_SubFileInfo info)
	{
		int count = new UNS_GetSubFileCount().GetSubFileCount(pUnsStream, nSize);
		if (count < 0)
		{
			return count;
		}
		int entry = 128 + 32 * subFileIndex;
		// Index 2 reads the entry at 128 + 64 = 192; the whole 32-byte entry must fit in nSize.
		if (subFileIndex < 0 || subFileIndex >= count || entry + 32 > nSize)
		{
			return result.ERROR_UNS_SUBFILE_INDEX;
		}
		info.offset = le32(pUnsStream, entry);
		info.length = le32(pUnsStream, entry + 4);
		// Fields of 2^31 or more read as negative and are refused; the long sum avoids int
		// overflow.
		if (info.offset < 0 || info.length < 0 || (long) info.offset + info.length > nSize)
		{
			return result.ERROR_UNS_FILE_FORMAT;
		}
		info.tag = tagAt(pUnsStream, info.offset);
		return result.SUCCESS;
	}

	static int le32(byte[] data, int pos)
	{
		return (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8) | ((data[pos + 2] & 0xff) << 16)
				| ((data[pos + 3] & 0xff) << 24);
	}

	/** the 16-byte ASCII tag at pos, up to the first NUL */
	static String tagAt(byte[] data, int pos)
	{
		int end = pos;
		// Stops at 16 bytes, a NUL or the array end, so a tag near the end is cut short rather
		// than read past.
		while (end < pos + 16 && end < data.length && data[end] != 0)
		{
			end++;
		}
		return new String(data, pos, end - pos, StandardCharsets.US_ASCII);
	}
}
