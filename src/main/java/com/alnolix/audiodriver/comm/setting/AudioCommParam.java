/*
 * Mutable holder of the audio link parameters (wave shape, send and receive baud, volume, voltage,
 * record source, frame length and sample rates), which CSetting.initSetting copies into a setting;
 * the XCP_ accessors read and write the fields directly, with no checks.
 */
package com.alnolix.audiodriver.comm.setting;

import com.alnolix.util.Logger;

public class AudioCommParam implements Cloneable {
	private static final String LOG_FILENAME = "I-AudioCommParam.txt";

    /**
     * CSetting.getEncode treats 0 as sine and any other value as square.
     */
    protected int wave;
    protected short sendBaud;
    protected float sendVolume;
    protected short recvBaud;
    protected short voltage;
    protected int audioSource;
    /**
     * CSetting.initSetting rejects values below 64 with IllegalArgumentException.
     */
    protected short frameLength;

    protected int playSampleFrequency;
    protected int recordSampleFrequency;

    public int XCP_getPlaySampleFrequency() {
        return playSampleFrequency;
    }

    public int XCP_getRecordSampleFrequency() {
        return recordSampleFrequency;
    }

    public void XCP_setPlaySampleFrequency(int playSampleFrequency) {
        this.playSampleFrequency = playSampleFrequency;
    }

    public void XCP_setRecordSampleFrequency(int recordSampleFrequency) {
        this.recordSampleFrequency = recordSampleFrequency;
    }

    public int XCP_getWave() {
        return wave;
    }

    public void XCP_setWave(int wave) {
        this.wave = wave;
    }

    public short XCP_getSendBaud() {
        return sendBaud;
    }

    public void XCP_setSendBaud(short sendBaud) {
        this.sendBaud = sendBaud;
    }

    public float XCP_getSendVolume() {
        return sendVolume;
    }

    public void XCP_setSendVolume(float sendVolume) {
        this.sendVolume = sendVolume;
    }

    public short XCP_getRecvBaud() {
        return recvBaud;
    }

    public void XCP_setRecvBaud(short recvBaud) {
        this.recvBaud = recvBaud;
    }

    public short XCP_getVoltage() {
        return voltage;
    }

    public void XCP_setVoltage(short voltage) {
        this.voltage = voltage;
    }

    public int XCP_getAudioSource() {
        return audioSource;
    }

    public void XCP_setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public short XCP_getFrameLength() {
        return frameLength;
    }

    public void XCP_setFrameLength(short frameLength) {
        this.frameLength = frameLength;
    }

    /**
     * This constructor fixes both sample rates at 44100; the XCP_ setters can change them
     * afterwards.
     */
    public AudioCommParam(int wave, short sendBaud, float sendVolume, short recvBaud, short voltage, int audioSource, short frameLength, String channel) {

        this.wave = wave;
        this.sendBaud = sendBaud;

        this.sendVolume = sendVolume;
        this.recvBaud = recvBaud;
        this.audioSource = audioSource;
        this.voltage = voltage;

        this.frameLength = frameLength;

        this.playSampleFrequency = 44100;
        this.recordSampleFrequency = 44100;


    }

    @Override
    public String toString() {
        // Starts with Object.toString, so the class name and hash code come first.
        return super.toString() + " { " + "wave = " + wave + " sendBaud = " + sendBaud + " sendVolume = " + sendVolume + " recvBaud = " + recvBaud + " audioSource = " + audioSource + " voltage = " + voltage + " frameLength = " + frameLength + " playSampleFrequency = " + playSampleFrequency + " recordSampleFrequency = " + recordSampleFrequency + " } ";
    }
    
    /**
     * All fields are primitives, so the shallow copy from Object.clone shares nothing with the
     * original; on CloneNotSupportedException, it logs the error and returns null.
     */
    @Override
    public AudioCommParam clone(){
    	try {
			return (AudioCommParam) super.clone();
		} catch (CloneNotSupportedException e) {

            Logger.shareInstance().writeLog(LOG_FILENAME, "AudioCommParam : clone throw CloneNotSupportedException = " + e.getMessage());
            
			return null;
		}
    }

    /**
     * Defaults are a square wave, 3675 baud both ways, full volume, source 1 (MIC in CSetting's
     * table), voltage 1500 and frame length 256; CSetting uses these when it is given no
     * parameters.
     */
    public AudioCommParam() {

        this.wave = 1;
        this.sendBaud = 3675;
        this.sendVolume = 1.0f;
        this.recvBaud = 3675;
        this.audioSource = 1;
        this.voltage = 1500;
        this.frameLength = 256;
        this.playSampleFrequency = 44100;
        this.recordSampleFrequency = 44100;

    }
}
