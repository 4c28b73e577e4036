/*
 * A single shared debug logger, reached through shareInstance, routes text and sample data
 * according to the bitmask in mCDL. The output directory defaults to
 * CommDebug_<manufacturer>_<model> on external storage, can be moved with setDebugOutputDir, and
 * is handed to LogUtil for each file write.
 */
package com.alnolix.util;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Date;

public class Logger implements ICommDebug{
	/**
	 * The mask starts at 0, so nothing is written or logged until setDebugLevel sets a bit.
	 */
	private int mCDL = 0;
	private File mOutputDir = null;
	private static Logger mInstanceLogger = null;

	private Logger() {
	    String dirName = "CommDebug_" + Build.MANUFACTURER + "_" + Build.MODEL;
	    File filePath = Environment.getExternalStorageDirectory();
	    mOutputDir = new File(filePath.getPath() + File.separator + dirName);
	    LogUtil.mkdirs(mOutputDir);
	}
	
	public synchronized boolean setDebugLevel(int debugLevel) {
		// Any int is accepted.
		mCDL = debugLevel;
		return true;
	}
	
	public synchronized int getCurrentDebugLevel() {
		return mCDL;
	}

    public synchronized boolean setDebugOutputDir(String outDir) {
        File dir = new File(outDir);
        // The directory switches only if it exists or could be created; otherwise the old one
        // stays.
        if (LogUtil.mkdirs(dir)) {
            mOutputDir = dir;
            return true;
        }
        
        return false;
    }
    
    public String getCurrentDebugOutputDir() {
    	return mOutputDir.getAbsolutePath();
    }

	public static Logger shareInstance(){
		if (mInstanceLogger == null) {
			mInstanceLogger = new Logger();
		}
		
		return mInstanceLogger;
	}

	public void writeLog(String strLog){
		writeLog("StrDebugLog.txt", strLog);
	}
	
	// mCDL is a bitmask: 1 = write to file, 2 = write to console, 4 = write audio data
	public synchronized void writeLog(String filenameStr, String strLog) {
		// This stamp is the line header in the file and the console tag when no file name is
		// given.
		String stamp = new Date().toLocaleString();
		if((mCDL & 1) != 0)
		{
		    LogUtil.writeLog(mOutputDir.getAbsolutePath(), filenameStr, stamp, strLog);
		}
		if((mCDL & 2) != 0)
		{
		    if(filenameStr == null)
		    {
		        Log.d(stamp, strLog);
		        return;
		    }
		    // The first byte picks the priority: "Warn.txt" logs with Log.w, "errors" with Log.e,
		    // any other letter with Log.d.
		    switch(filenameStr.getBytes()[0])
		    {
    	    case 'D':
    	    case 'd':
                Log.d(filenameStr, strLog);
                break;
    	    case 'I':
    	    case 'i':
                Log.i(filenameStr, strLog);
                break;
    	    case 'W':
    	    case 'w':
                Log.w(filenameStr, strLog);
                break;
    	    case 'E':
    	    case 'e':
                Log.e(filenameStr, strLog);
                break;
            default:
                Log.d(filenameStr, strLog);
                break;
		    }
		}
	}
	
	public void writeLog(byte[] data){
		writeLog("AudioLog.pcm", data);
	}

	public void writeLog(String filenameStr, short[] data){
		writeLog(filenameStr, data, true);
	}

	public void writeLog(String filenameStr, byte[] data){
		writeLog(filenameStr, data, true);
	}
	
	public synchronized void writeLog(String filenameStr, short[] data, boolean append) {
		// Bit 4 alone gates sample data, so mCDL 5 writes file text and samples but skips the
		// console.
		if((mCDL & 4) != 0)
            LogUtil.writeLog(mOutputDir.getAbsolutePath(), filenameStr, data, append);
	}
	
	public synchronized void writeLog(String filenameStr, byte[] data, boolean append) {
		if((mCDL & 4) != 0)
			LogUtil.writeLog(mOutputDir.getAbsolutePath(), filenameStr, data, append);
	}
}
