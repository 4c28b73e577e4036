package com.alnolix.uns;

import com.alnolix.btprotocol.comm.api.CRC16;

/**
 * Builds a UNS file holding only the sub-files whose index is in the rule index set: the first
 * 128 bytes are copied, the kept entries are packed after the new entry table with their
 * offsets rewritten, then the count and the CRC are rewritten.
 */
public class UNS_CreateNewUNSFileFromOtherOne
{
	/**
	 * @return the length of the new file in pUnsStream, or a negative result code
	 */
	public int CreateNewUNSFileFromOtherOne(byte[] pOldUnsStream, int nOldSize, byte[] pUnsStream, int nSize, long ul64RuleIndexSet)
	{
		int res = new UNS_CheckValid().CheckValid(pOldUnsStream, nOldSize);
		if (res != result.SUCCESS)
		{
			return res;
		}
		int count = new UNS_GetSubFileCount().GetSubFileCount(pOldUnsStream, nOldSize);
		UNS_GetSubFileHeader reader = new UNS_GetSubFileHeader();
		int kept = 0;
		int dataLen = 0;
		// Only the first 64 sub-files can be selected, since the set is a 64-bit mask.
		for (int i = 0; i < count && i < 64; i++)
		{
			if ((ul64RuleIndexSet & (1L << i)) != 0)
			{
				UNS_SubFileInfo sub = new UNS_SubFileInfo();
				reader.GetSubFileHeader(pOldUnsStream, nOldSize, i, sub);
				kept++;
				dataLen += sub.length;
			}
		}
		// Header, 32 bytes per kept entry, then data: two kept sub-files of 100 and 50 bytes give
		// 128 + 64 + 150 = 342.
		int total = 128 + 32 * kept + dataLen;
		if (pUnsStream == null || nSize < total || pUnsStream.length < total)
		{
			return result.ERROR_UNS_BUFFER_SIZE;
		}
		// Copied as is; count and CRC are overwritten after the data is placed.
		System.arraycopy(pOldUnsStream, 0, pUnsStream, 0, 128);
		int entry = 128;
		int pos = 128 + 32 * kept;
		for (int i = 0; i < count && i < 64; i++)
		{
			if ((ul64RuleIndexSet & (1L << i)) == 0)
			{
				continue;
			}
			UNS_SubFileInfo sub = new UNS_SubFileInfo();
			reader.GetSubFileHeader(pOldUnsStream, nOldSize, i, sub);
			System.arraycopy(pOldUnsStream, 128 + 32 * i, pUnsStream, entry, 32);
			for (int b = 0; b < 4; b++)
			{
				// The first 4 entry bytes are the offset, rewritten little-endian to the new
				// position.
				pUnsStream[entry + b] = (byte) (pos >> (8 * b));
			}
			System.arraycopy(pOldUnsStream, sub.offset, pUnsStream, pos, sub.length);
			entry += 32;
			pos += sub.length;
		}
		// The count is written before the CRC because the CRC covers bytes 18 and 19.
		pUnsStream[18] = (byte) kept;
		pUnsStream[19] = (byte) (kept >> 8);
		byte[] body = new byte[total - 18];
		System.arraycopy(pUnsStream, 18, body, 0, body.length);
		short crc = new CRC16().getCrc(body);
		pUnsStream[16] = (byte) crc;
		pUnsStream[17] = (byte) (crc >> 8);
		return total;
	}
}
