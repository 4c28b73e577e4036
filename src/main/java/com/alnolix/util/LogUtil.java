/*
 * Helpers that ensure a directory exists and write text lines or raw data to a named file inside
 * it. Each writer calls mkdirs first and writes nothing if the directory cannot be made; I/O
 * errors are printed or swallowed rather than thrown.
 */
package com.alnolix.util;

import android.os.Build;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class LogUtil {
	/**
	 * It is set by the constructor or by setOutputDir; the writeLog methods take their directory
	 * as an argument instead.
	 */
	private static File outputDir = null;
	private static LogUtil instance = null;
	
	private LogUtil() {
		String dirName = "CommDebug_" + Build.BRAND + "_" + Build.MODEL;
		File filePath = Environment.getExternalStorageDirectory();
		outputDir = new File(filePath.getPath() + File.separator + dirName);
		if (!outputDir.exists()) {
			outputDir.mkdirs();
			try {
				outputDir.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns true only if dir is a directory after the attempt, so null or a path held by a plain
	 * file gives false.
	 */
	public static boolean mkdirs(File dir) {
		if (dir != null) {
			if (!dir.exists() || !dir.isDirectory()) {
				dir.mkdirs();
			}
		
			if (dir.isDirectory()) {
				return true;
			} 
		}
		
		return false;
	}
	
	/**
	 * On failure the previous outputDir is kept.
	 */
	public static boolean setOutputDir(String dir) {
		File _dir = new File(dir);
		if (mkdirs(_dir)) {
			outputDir = _dir;
			return true;
		}
		
		return false;
	}
	
	public static void writeLog(String outDir, String filenameStr, String header, String strLog){
		File dir = new File(outDir);
		if (mkdirs(dir)) {
			File file = new File(dir.getPath() + File.separator + filenameStr);
			try {
				file.createNewFile();
				try {
					FileWriter writer = new FileWriter(file, true);
					// Appends "[header] : text" plus CRLF.
					writer.write("[" + header + "] : " + strLog + "\r\n");
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void writeLog(String outDir, String filenameStr, short[] data, boolean append) {
		// The data is converted with StringUtil.shortArrayToByteArray, then written by the byte
		// overload.
		writeLog(outDir, filenameStr, StringUtil.shortArrayToByteArray(data), append);
	}

	public static void writeLog(String outDir, String filenameStr, byte[] data, boolean append) {
		File dir = new File(outDir);
		if (mkdirs(dir)) {
			File file = new File(dir.getPath() + File.separator + filenameStr);
			try {
				if (!file.exists() || !file.isFile()) {
					file.createNewFile();
				}
				
				try {
					// With append false the file is overwritten.
					DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
							new FileOutputStream(file, append)));
					out.write(data);
					out.close();
				} catch (Exception e) {
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
}
