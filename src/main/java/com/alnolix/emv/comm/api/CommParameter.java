/*
 * Holds one audio-jack parameter set and one Bluetooth parameter set, with a type tag recording
 * which one the two-argument constructor was given. Both sets start as fresh default objects.
 * Cloning copies both. load, save and loadInternalConfig read or write only the audio set, through
 * a CommParamLoader created for the "audio" name.
 */
package com.alnolix.emv.comm.api;

import com.alnolix.audiodriver.comm.setting.AudioCommParam;
import com.alnolix.audiodriver.comm.setting.CommParamLoader;
import com.alnolix.btprotocol.comm.api.BluetoothCommParam;

public class CommParameter implements Cloneable {

	private static final String STR_COMM_AUDIOJACK_NAME = "audio";

	public enum CommParamType {
		TYPE_AUDIOJACK, 
		TYPE_BLUETOOTH
	};

	private AudioCommParam mAudioCommParam = new AudioCommParam();

	private BluetoothCommParam mBluetoothCommParam = new BluetoothCommParam();

	private CommParamLoader<AudioCommParam> mCommParamLoader = new CommParamLoader<AudioCommParam>(
			STR_COMM_AUDIOJACK_NAME);

	private CommParamType mCommParamType;

	public CommParameter() {
	}

	/**
	 * Copies references, not contents, so the new object shares pcommParam's parameter objects and
	 * a change through either is seen by both; it still gets its own new loader.
	 */
	public CommParameter(CommParameter pcommParam) {
		super();
		this.mAudioCommParam = pcommParam.mAudioCommParam;
		this.mBluetoothCommParam = pcommParam.mBluetoothCommParam;
		this.mCommParamType = pcommParam.mCommParamType;
	}

	/**
	 * Clones only the set that matches ptype, and the other keeps its default instance. If pObject
	 * is not of the class that matches ptype, the cast throws ClassCastException. A null ptype
	 * makes the switch throw NullPointerException.
	 */
	public CommParameter(Object pObject, CommParamType ptype) {
		super();

		this.mCommParamType = ptype;
		switch (mCommParamType) {
		case TYPE_AUDIOJACK:
			this.mAudioCommParam = ((AudioCommParam) pObject).clone();
			break;

		case TYPE_BLUETOOTH:
			this.mBluetoothCommParam = ((BluetoothCommParam) pObject).clone();
			break;
		}
	}

	public AudioCommParam getAudioCommParam() {
		return mAudioCommParam;
	}

	public BluetoothCommParam getBluetoothCommParam() {
		return mBluetoothCommParam;
	}

	/**
	 * Returns the live field rather than a copy, and a null ptype throws NullPointerException at
	 * the switch.
	 */
	public Object getCommParam(CommParamType ptype) {
		Object obj = null;
		switch (ptype) {
		case TYPE_AUDIOJACK:
			obj = mAudioCommParam;
			break;

		case TYPE_BLUETOOTH:
			obj = mBluetoothCommParam;
			break;
		}
		return obj;
	}

	@Override
	public synchronized String toString() {
		String str = "";
		if (mAudioCommParam != null) {
			str += mAudioCommParam.toString();
		}

		return str;
	}

	@Override
	public synchronized CommParameter clone() {
		CommParameter cloned = null;
		try {
			cloned = (CommParameter) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
		if (mAudioCommParam != null) {
			cloned.mAudioCommParam = mAudioCommParam.clone();
		}else{
			cloned.mAudioCommParam =null;
		}

		if (mBluetoothCommParam != null) {
			cloned.mBluetoothCommParam = mBluetoothCommParam.clone();
		}else{
			cloned.mBluetoothCommParam =null;
		}
		
		return cloned;
	}
	
	/**
	 * Accepts only TYPE_AUDIOJACK, and any other value, null included, throws. It uses a fresh
	 * loader rather than mCommParamLoader. It replaces the audio set even when the loader returns
	 * null, so after a false return save also fails until a later load succeeds.
	 */
	public synchronized boolean loadInternalConfig(String aDefaultConfigPath, CommParamType ptype) {

		if (CommParamType.TYPE_AUDIOJACK != ptype ){
			throw new UnsupportedOperationException("TYPE_BLUETOOTH not support this config load method.");
		}
		
		CommParamLoader<AudioCommParam> commParamLoader = new CommParamLoader<AudioCommParam>(
				STR_COMM_AUDIOJACK_NAME);
		mAudioCommParam = commParamLoader.LoadFromResource(aDefaultConfigPath);
		if (mAudioCommParam != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public synchronized boolean load(String filePath) {
		mAudioCommParam = mCommParamLoader.LoadFromFileSystem(filePath);
		if (mAudioCommParam != null) {
			return true;
		} else {
			return false;
		}

	}

	public synchronized boolean save(String filePath) {
		if (mAudioCommParam == null) {
			return false;
		}

		return mCommParamLoader.SaveToFileSystem(filePath, mAudioCommParam);
	}
}
