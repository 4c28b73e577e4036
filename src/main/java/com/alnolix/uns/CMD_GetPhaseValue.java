package com.alnolix.uns;

/**
 * Parser of the device's phase value reply. Its format is not known here, so it refuses.
 */
public class CMD_GetPhaseValue
{
	public int GetPhaseValue(byte[] pInData, int nInSize)
	{
		// Always throws; no result code ever comes back.
		throw new UnsupportedOperationException("phase value reply format unknown");
	}
}
