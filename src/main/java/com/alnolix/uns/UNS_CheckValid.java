package com.alnolix.uns;

import com.alnolix.btprotocol.comm.api.CRC16;

/**
 * Checks a UNS file: "-UNS" in the tag, the CRC16 of bytes 18..end against bytes 16-17
 * (little-endian), and that every sub-file lies inside the file.
 */
public class UNS_CheckValid
{
	public int CheckValid(byte[] pUnsStream, int nSize)
	{
		UNS_EntireFileInfo info = new UNS_EntireFileInfo();
		int res = new UNS_GetEntireFileHeader().GetEntireFileHeader(pUnsStream, nSize, info);
		if (res != result.SUCCESS)
		{
			return res;
		}
		if (!info.tag.contains("-UNS"))
		{
			return result.ERROR_UNS_FILE_FORMAT;
		}
		// Bytes 0..17 hold the tag and the CRC itself, so the CRC covers 18..nSize-1; nSize 128
		// gives 110 bytes.
		byte[] body = new byte[nSize - 18];
		System.arraycopy(pUnsStream, 18, body, 0, body.length);
		// getCrc is signed, so it is masked to match the unsigned stored value.
		if ((new CRC16().getCrc(body) & 0xffff) != info.crc)
		{
			return result.ERROR_UNS_FILE_CRC;
		}
		UNS_GetSubFileHeader reader = new UNS_GetSubFileHeader();
		for (int i = 0; i < info.subFileCount; i++)
		{
			res = reader.GetSubFileHeader(pUnsStream, nSize, i, new UNS_SubFileInfo());
			if (res != result.SUCCESS)
			{
				return res;
			}
		}
		return result.SUCCESS;
	}
}
