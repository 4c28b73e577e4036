package com.alnolix.util;

/**
 * Debug control handed to apps: bit 1 = log files, 2 = logcat, 4 = binary dumps.
 */
public interface ICommDebug {

	/**
	 * Bits combine: 3 enables log files and logcat.
	 */
	boolean setDebugLevel(int debugLevel);

	int getCurrentDebugLevel();

	boolean setDebugOutputDir(String outDir);

	String getCurrentDebugOutputDir();
}
