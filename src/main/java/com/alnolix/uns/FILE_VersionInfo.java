package com.alnolix.uns;

/**
 * Identification of a (sub-)file: its 16-byte ASCII tag (CTRL, USER, PAR, ...) as text.
 */
public class FILE_VersionInfo
{
	/**
	 * Text ends at the first NUL or after 16 bytes.
	 */
	public String tag;
}
