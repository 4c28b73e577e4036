/*
 * Plain record of one search hit: the setters store values as given, without checks, and the
 * getters return them unchanged.
 */
package com.alnolix.emv.comm.api;

/**
 * One device found by a search: channel, name, identifier (MAC address or USB device id), RSSI
 * and Bluetooth pairing state.
 */
public class DeviceInfo {

	/**
	 * Channel the device was found on, as the manager's enum; it stays null until set.
	 */
	private CommunicationManagerBase.DeviceCommunicationChannel devChannel;
	private String name;
	private String identifier;
	private short rssi;
	/**
	 * False until the search sets it.
	 */
	private boolean btPairedStatus;

	public DeviceInfo() {
	}

	public CommunicationManagerBase.DeviceCommunicationChannel getDevChannel() {
		return devChannel;
	}

	public void setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel devChannel) {
		this.devChannel = devChannel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public short getRSSI() {
		return rssi;
	}

	public void setRSSI(short rssi) {
		this.rssi = rssi;
	}

	public boolean getBtPairedStatus() {
		return btPairedStatus;
	}

	public void setBtPairedStatus(boolean btPairedStatus) {
		this.btPairedStatus = btPairedStatus;
	}
}
