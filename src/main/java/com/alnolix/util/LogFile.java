/*
 * Appends text lines or raw bytes to files in a fixed folder on external storage, and reads a
 * whole file back as bytes. Every writer resolves the path the same way and swallows I/O errors,
 * so a failed write raises no exception.
 */
package com.alnolix.util;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class LogFile {
	private static String logFolder = new String("LogOfSwipJar");
	
	public static void writeLog(String strLog){
		// The current locale-formatted time becomes the tag in StringLog.txt.
		writeLog(new Date().toLocaleString(), strLog);
	}
	
	public static void writeLog(String TAG, String strLog){
		writeLog("StringLog.txt",TAG, strLog);
	}
	
	public static void writeLog(String filename,String TAG, String strLog){
		File filePath = Environment.getExternalStorageDirectory();
		File dir = new File(filePath.getPath() + File.separator + logFolder);
		File file = new File(filePath.getPath() + File.separator + logFolder + File.separator + filename);
		// The file is created here only when the folder was missing; otherwise the append-mode
		// FileWriter creates it if absent.
		if (!dir.exists()) {
			dir.mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
			}
		}
		try {
			FileWriter writer = new FileWriter(file,true);
			// Each call adds one line "[TAG] : text" ended by CRLF.
			writer.write("[" + TAG + "] : " + strLog + "\r\n");
			writer.close();
		} catch (IOException e) {
		}
	}
	
	public static void writeLog(byte[] data){
		Date d = new Date();
		// The name joins Date's month, getDay and hour values with no separator, so calls sharing
		// those values append to one file.
		writeLog("byteLog"+d.getMonth()+d.getDay()+d.getHours(), data, true);
	}
	
	public static void writeLog(String filename,byte[] data){
		writeLog(filename,data, true);
	}
	
	public static void writeLog(String filename,byte[] data, boolean append){
		File filePath = Environment.getExternalStorageDirectory();
		File dir = new File(filePath.getPath() + File.separator + logFolder);
		File file = new File(filePath.getPath() + File.separator + logFolder + File.separator + filename);
		if (!dir.exists()) {
			dir.mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
			}
		}
		try {
			// With append false the file is truncated first.
			DataOutputStream out = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(file,append)));
			out.write(data);
			out.close();
		} catch (Exception e) {

		}
	}
	
	
	/**
	 * Returns null when the file is absent or reading fails.
	 */
	public static byte[] readLog(String filename){
		File filePath = Environment.getExternalStorageDirectory();
		File file = new File(filePath.getPath()+File.separator+logFolder+File.separator+filename);
		if(file.exists()){
			try{
				FileInputStream in = new FileInputStream(file);
				byte[] bIn = new byte[(int) file.length()];
				in.read(bIn);
				in.close();
				return bIn;
			}catch(IOException e){
				return null;
			}
		}
		return null;
	}
}
