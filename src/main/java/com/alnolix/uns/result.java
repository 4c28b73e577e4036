/*
 * Zero is success and every error is negative, so CreateNewUNSFileFromOtherOne can return either a
 * length or a code.
 */
package com.alnolix.uns;

/**
 * Result codes of the UNS file utilities.
 */
public class result
{
	public static final int SUCCESS = 0;
	public static final int ERROR_UNS_FILE_PATH = -1;
	public static final int ERROR_UNS_FILE_FORMAT = -2;
	public static final int ERROR_UNS_FILE_CRC = -3;
	public static final int ERROR_UNS_SUBFILE_INDEX = -4;
	public static final int ERROR_UNS_BUFFER_SIZE = -5;
}
