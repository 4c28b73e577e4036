package com.alnolix.uns;

/**
 * Parser of the device's version reply. Its format is not known here, so it refuses.
 */
public class CMD_GetVersionInfo
{
	public int GetVersionInfo(byte[] pInData, int nInSize, CMD_VersionInfo info)
	{
		// Always throws; no result code ever comes back.
		throw new UnsupportedOperationException("version reply format unknown");
	}
}
