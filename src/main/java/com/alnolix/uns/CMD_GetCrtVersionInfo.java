package com.alnolix.uns;

/**
 * Parser of the device's certificate version reply. Its format is not known here, so it refuses.
 */
public class CMD_GetCrtVersionInfo
{
	public int GetCrtVersionInfo(byte[] pInData, int nInSize, CMD_CrtVersionInfo info)
	{
		// Always throws; no result code ever comes back.
		throw new UnsupportedOperationException("certificate version reply format unknown");
	}
}
