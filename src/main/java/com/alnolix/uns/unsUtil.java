/*
 * Reads headers, sub-file counts and version data out of a byte stream, checks the stream, and
 * builds a new stream from an old one using a rule index set, with one helper object per
 * operation. A native library is loaded once when the class is first used. Each byte-array method
 * creates a fresh helper and, where a structure is returned, a fresh result object that the helper
 * fills in. Each path overload first reads the whole file through getUnsBytes and turns an
 * unreadable file into null or result.ERROR_UNS_FILE_PATH before calling the byte-array form.
 */
package com.alnolix.uns;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class unsUtil
{
	private static final String DEBUG_TAG = "unsUtil";

	/**
	 * If the library is missing or cannot be loaded, the error's stack trace is printed and class
	 * loading still succeeds.
	 */
	static
	{
        try
        {
        	System.loadLibrary("mobymposaudio");
        }
        catch (UnsatisfiedLinkError e)
        {
        	e.printStackTrace();
        }
    }
	
	public int unsUtil_CheckValid(byte[] pUnsStream, int nSize)
	{
		int res = 0;
		
		UNS_CheckValid ucv = new UNS_CheckValid();
		
		res = ucv.CheckValid(pUnsStream, nSize);
		
		return res;
	}
	
	/**
	 * Sizes the buffer from available() and fills it with a single read call. Returns null when
	 * the file is missing, when available() throws, or when read or close throws. An empty file
	 * yields a zero-length array rather than null, so callers pass a length of 0 on.
	 */
	private byte[] getUnsBytes(String unsFilePath)
	{
		byte[] buffer = null;
		
        try
        {
			FileInputStream is = new FileInputStream(unsFilePath);
        
			try
			{
				int length = is.available();
				
				buffer = new byte[length];
				
				try
				{
					is.read(buffer);
				}
				catch (IOException e2)
				{
					Log.d(DEBUG_TAG, "is.read() IOException");
					
					return null;
				}
				try
				{
					is.close();
				}
				catch (IOException e1)
				{
					Log.d(DEBUG_TAG, "is.close() IOException");
					
					// A close failure discards the bytes already read, so the caller treats it
					// like an unreadable path.
					buffer = null;
				}
			}
			catch (IOException e2)
			{
				Log.d(DEBUG_TAG, "is.available() IOException");
			}
        }
        catch (FileNotFoundException e)
        {
        	Log.d(DEBUG_TAG, "FileNotFoundException");
        }
        
		return buffer;
	}
	
	public int unsUtil_CheckValid(String unsFilePath)
	{
		byte[] buffer = getUnsBytes(unsFilePath);
		
		if (buffer == null)
		{
			// Every failure inside getUnsBytes, whether a missing file or an I/O error, ends up as
			// this one code.
			return result.ERROR_UNS_FILE_PATH;
		}
		
		return unsUtil_CheckValid(buffer, buffer.length);
	}
	
	public UNS_EntireFileInfo unsUtil_GetEntireFileHeader(byte[] pUnsStream, int nSize)
	{
		UNS_GetEntireFileHeader ugefh = new UNS_GetEntireFileHeader();
		
		UNS_EntireFileInfo effinfo = new UNS_EntireFileInfo();
		
		// The helper fills effinfo in place, and effinfo is returned without checking what the
		// helper found.
		ugefh.GetEntireFileHeader(pUnsStream, nSize, effinfo);
		
		return effinfo;
	}
	
	public UNS_EntireFileInfo unsUtil_GetEntireFileHeader(String unsFilePath)
	{
		byte[] buffer = getUnsBytes(unsFilePath);
		
		if (buffer == null)
		{
			return null;
		}
		
		return unsUtil_GetEntireFileHeader(buffer, buffer.length);
	}
	
	public UNS_SubFileInfo unsUtil_GetSubFileHeader(byte[] pUnsStream, int nSize, int subFileIndex)
	{
		UNS_GetSubFileHeader ugsfh = new UNS_GetSubFileHeader();
		
		UNS_SubFileInfo sfinfo = new UNS_SubFileInfo();
		
		// subFileIndex is passed through here without a range check.
		ugsfh.GetSubFileHeader(pUnsStream, nSize, subFileIndex, sfinfo);
		
		return sfinfo;
	}
	
	public UNS_SubFileInfo unsUtil_GetSubFileHeader(String unsFilePath, int subFileIndex)
	{
		byte[] buffer = getUnsBytes(unsFilePath);
		
		if (buffer == null)
		{
			return null;
		}
		
		return unsUtil_GetSubFileHeader(buffer, buffer.length, subFileIndex);
	}
	
	public int unsUtil_GetSubFileCount(byte[] pUnsStream, int nSize)
	{
		int res = 0;
		
		UNS_GetSubFileCount ugsfc = new UNS_GetSubFileCount();
		
		res = ugsfc.GetSubFileCount(pUnsStream, nSize);
		
		return res;
	}
	
	public int unsUtil_GetSubFileCount(String unsFilePath)
	{
		byte[] buffer = getUnsBytes(unsFilePath);
		
		if (buffer == null)
		{
			return result.ERROR_UNS_FILE_PATH;
		}
		
		return unsUtil_GetSubFileCount(buffer, buffer.length);
	}
	
	public FILE_VersionInfo unsUtil_GetSubFileVersionInfo(byte[] pUnsStream, int nSize, int subFileIndex)
	{
		UNS_GetSubFileVersionInfo ugsfvi = new UNS_GetSubFileVersionInfo();
		
		FILE_VersionInfo fvinfo = new FILE_VersionInfo();
		
		ugsfvi.GetSubFileVersionInfo(pUnsStream, nSize, subFileIndex, fvinfo);
		
		return fvinfo;
	}
	
	public FILE_VersionInfo unsUtil_GetSubFileVersionInfo(String unsFilePath, int subFileIndex)
	{
		byte[] buffer = getUnsBytes(unsFilePath);
		
		if (buffer == null)
		{
			return null;
		}
		
		return unsUtil_GetSubFileVersionInfo(buffer, buffer.length, subFileIndex);
	}
	
	/**
	 * The set travels as a long: each add returns the updated value, and that value is what the
	 * next add, CreateNewUNSFileFromOtherOne and the release call take.
	 */
	public long unsUtil_UNSFileRuleIndexSetAdd(long ul64RuleIndexSet, int nRuleIndex)
	{
		long res = 0;
		
		UNS_UNSFileRuleIndexSetAdd uufria = new UNS_UNSFileRuleIndexSetAdd();
		
		res = uufria.UNSFileRuleIndexSetAdd(ul64RuleIndexSet, nRuleIndex);
		
		return res;
	}
	
	public int unsUtil_CreateNewUNSFileFromOtherOne(byte[] pOldUnsStream, int nOldSize, byte[] pUnsStream, int nSize, long ul64RuleIndexSet)
	{
		int res = 0;
		
		UNS_CreateNewUNSFileFromOtherOne cnufooa = new UNS_CreateNewUNSFileFromOtherOne();
		
		res = cnufooa.CreateNewUNSFileFromOtherOne(pOldUnsStream, nOldSize, pUnsStream, nSize, ul64RuleIndexSet);
		
		return res;
	}
	
	public void unsUtil_UNSFileRuleIndexSetRelease(long ul64RuleIndexSet)
	{
		UNS_UNSFileRuleIndexSetRelease uufrirj = new UNS_UNSFileRuleIndexSetRelease();
		
		uufrirj.UNSFileRuleIndexSetRelease(ul64RuleIndexSet);
	}
	
	/**
	 * Version lookup without a sub-file index, using the helper's three-argument
	 * GetSubFileVersionInfo; only the private path overload below calls it.
	 */
	private FILE_VersionInfo unsUtil_GetSubFileVersionInfo(byte[] pUnsStream, int nSize)
	{
		UNS_GetSubFileVersionInfo ugsfvi = new UNS_GetSubFileVersionInfo();
		
		FILE_VersionInfo fvinfo = new FILE_VersionInfo();
		
		ugsfvi.GetSubFileVersionInfo(pUnsStream, nSize, fvinfo);
		
		return fvinfo;
	}
	
	private FILE_VersionInfo unsUtil_GetSubFileVersionInfo(String unsFilePath)
	{
		byte[] buffer = getUnsBytes(unsFilePath);
		
		if (buffer == null)
		{
			return null;
		}
		
		return unsUtil_GetSubFileVersionInfo(buffer, buffer.length);
	}
	
	/**
	 * Parses a caller-supplied input buffer rather than a file stream, so there is no path
	 * overload.
	 */
	public CMD_VersionInfo unsUtil_GetVersionInfo(byte[] pInData, int nInSize)
	{
		CMD_GetVersionInfo cgvi = new CMD_GetVersionInfo();
		
		CMD_VersionInfo cvi = new CMD_VersionInfo();
		
		cgvi.GetVersionInfo(pInData, nInSize, cvi);
		
		return cvi;
	}
	
	public CMD_CrtVersionInfo unsUtil_GetCrtVersionInfo(byte[] pInData, int nInSize)
	{
		CMD_GetCrtVersionInfo cgcvi = new CMD_GetCrtVersionInfo();
		
		CMD_CrtVersionInfo ccvi = new CMD_CrtVersionInfo();
		
		cgcvi.GetCrtVersionInfo(pInData, nInSize, ccvi);
		
		return ccvi;
	}

	public int unsUtil_GetPhaseValue(byte[] pInData, int nInSize)
	{
		int res = 0;
		
		CMD_GetPhaseValue cgpv = new CMD_GetPhaseValue();
		
		res = cgpv.GetPhaseValue(pInData, nInSize);
		
		return res;
	}
}
