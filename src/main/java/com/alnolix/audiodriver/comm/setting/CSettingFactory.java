/*
 * Builds CSetting objects for a device family, using parameters from the caller or, when the
 * argument is null, from an XML resource read by CommParamLoader under the "audio" tag. MHCreate
 * reads the MH resource and returns a CMHSetting; F2FCreate reads the default resource, returns a
 * plain CSetting and logs its argument, resource path and result.
 */
package com.alnolix.audiodriver.comm.setting;

import android.os.Build;

import com.alnolix.util.Logger;

public class CSettingFactory {

	private static final String LOG_FILENAME = "I-CSettingFactory.txt";

	/**
	 * Tag passed to CommParamLoader when it reads the parameter resources.
	 */
	public static final String TAG_AUDIO_STRING = "audio";

	/**
	 * Brand of the running device
	 */
	public static final String mBrand = Build.BRAND;

	/**
	 * Model of the running device
	 */
	public static final String mModel = Build.MODEL;

	/**
	 * Manufacturer of the running device
	 */
	public static final String mManufacturer = Build.MANUFACTURER;

	public static final String PATH_RESOURCE_STRING = "com/alnolix/audiodriver/comm/setting/CommParams.xml";
	public static final String MH_PATH_RESOURCE_STRING = "com/alnolix/audiodriver/comm/setting/MHCommParams.xml";
	public static final String M15_PATH_RESOURCE_STRING = "com/alnolix/audiodriver/comm/setting/M15CommParams.xml";
	public static final String RP170C_PATH_RESOURCE_STRING = "com/alnolix/audiodriver/comm/setting/RP170CommParams.xml";

	public static final String RP350X_UNWORKING_BATCH_PATH_RESOURCE_STRING = "com/alnolix/audiodriver/comm/setting/RP350X_unworking_batch_CommParams.xml";
	public static final String RP450_PATH_RESOURCE_STRING = "com/alnolix/audiodriver/comm/setting/RP450CommParams.xml";
	/**
	 * A non-null argument is used as is; with a null argument, the resource is read again on every
	 * call.
	 */
	public static CSetting MHCreate(AudioCommParam argument) {

		// load the default params from resource if argument is null
		AudioCommParam tmpParam = argument;
		if (tmpParam == null) {
			CommParamLoader<AudioCommParam> tmpLoader = new CommParamLoader<AudioCommParam>(
					TAG_AUDIO_STRING);
			tmpParam = tmpLoader.LoadFromResource(MH_PATH_RESOURCE_STRING);
		}


		return new CMHSetting(tmpParam);

	}
	public static CSetting F2FCreate(AudioCommParam argument) {
		Logger.shareInstance().writeLog(LOG_FILENAME, "F2FCreate argument = " + argument);

		// load the default params from resource if argument is null
		AudioCommParam tmpParam = argument;
		if (tmpParam == null) {
            Logger.shareInstance().writeLog(LOG_FILENAME, "F2FCreate path = " + PATH_RESOURCE_STRING);
            
			CommParamLoader<AudioCommParam> tmpLoader = new CommParamLoader<AudioCommParam>(
					TAG_AUDIO_STRING);
			tmpParam = tmpLoader.LoadFromResource(PATH_RESOURCE_STRING);
		}

            // If the loader yields null, CSetting falls back to AudioCommParam's defaults; a frame
            // length under 64 from either source makes this constructor throw
            // IllegalArgumentException.
            CSetting tmpSetting = new CSetting(tmpParam);

            Logger.shareInstance().writeLog(LOG_FILENAME, "F2FCreate setting = " + tmpSetting);

            return tmpSetting;

	}

}
