/*
 * Two overloads fill FILE_VersionInfo.tag: one from the tag at the start of sub-file subFileIndex
 * of a UNS file, one from the first 16 bytes of a single file.
 */
package com.alnolix.uns;

/**
 * Identification of a sub-file of a UNS file, or of a single file.
 */
public class UNS_GetSubFileVersionInfo
{
	public int GetSubFileVersionInfo(byte[] pUnsStream, int nSize, int subFileIndex, FILE_VersionInfo info)
	{
		UNS_SubFileInfo sub = new UNS_SubFileInfo();
		int res = new UNS_GetSubFileHeader().GetSubFileHeader(pUnsStream, nSize, subFileIndex, sub);
		if (res != result.SUCCESS)
		{
			return res;
		}
		info.tag = sub.tag;
		return result.SUCCESS;
	}

	public int GetSubFileVersionInfo(byte[] pFileStream, int nSize, FILE_VersionInfo info)
	{
		// Needs only 16 bytes; no header or CRC check is made.
		if (pFileStream == null || nSize < 16 || nSize > pFileStream.length)
		{
			return result.ERROR_UNS_FILE_FORMAT;
		}
		info.tag = UNS_GetSubFileHeader.tagAt(pFileStream, 0);
		return result.SUCCESS;
	}
}
