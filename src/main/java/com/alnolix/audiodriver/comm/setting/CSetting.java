/*
 * Holds the tuning values shared by the record, play, encode and decode code, and builds those
 * parts. Values come from an AudioCommParam through initSetting, which the no-argument and
 * AudioCommParam constructors call, or are copied from another CSetting; the getters and setters
 * access the fields without checks. getEncode, getDecode, getPlayThread and getDecodeThread each
 * build a new object on every call, passing this setting where the constructor takes one, so
 * subclasses can supply other parts by overriding them.
 */
package com.alnolix.audiodriver.comm.setting;

import android.os.Handler;

import com.alnolix.audiodriver.comm.decode.Decode;
import com.alnolix.audiodriver.comm.decode.SquareDecode;
import com.alnolix.audiodriver.comm.encode.Encode;
import com.alnolix.audiodriver.comm.encode.SineEncodeForProtocol;
import com.alnolix.audiodriver.comm.encode.SquareEncodeForProtocol;
import com.alnolix.audiodriver.comm.link.DecodeThread;
import com.alnolix.audiodriver.comm.link.PlayThread;
import com.alnolix.audiodriver.comm.link.PlayThreadEfficient;

/**
 * Setting class for communication. This class instances is using by
 * RecordThread,PlayThread,Encode,Decode and DecodeThread, and is built
 * from an AudioCommParam.
 */
public class CSetting {

    public int getPlaySampleRate() {
        return playSampleRate;
    }

    public int getRecordSampleRate() {
        return recordSampleRate;
    }

    /**
     * RecordThread multiplies the minimum record buffer by this value.
     */
    public int getRecordBufRate() {
        return recordBufRate;
    }

    public int getPlayBufRate() {
        return playBufRate;
    }

    public int getRecordBaudRate() {
        return recordBaudRate;
    }

    public int getRecordSource() {
        return recordSource;
    }

    public int getPlayBaudRate() {
        return playBaudRate;
    }

    public int getWaveShape() {
        return waveShape;
    }

    public float getPlayVolume() {
        return playVolume;
    }

    public int getDeviceOuputVoltage() {
        return deviceOutputVoltage;
    }

    public int getFrameMaxLength() {
        return frameMaxLength;
    }

    /**
     * Returns null unless setRoutineHandler was called; RecordThread then skips its failure
     * messages.
     */
    public Handler getRoutineHandler() {
        return this.mRountineHandler;
    }

    public void setPlaySampleRate(int playSampleRate) {
        this.playSampleRate = playSampleRate;
    }

    public void setRecordSampleRate(int recordSampleRate) {
        this.recordSampleRate = recordSampleRate;
    }

    public void setRecordBufRate(int recordBufRate) {
        this.recordBufRate = recordBufRate;
    }

    public void setPlayBufRate(int playBufRate) {
        this.playBufRate = playBufRate;
    }

    public void setRecordBaudRate(int recordBaudRate) {
        this.recordBaudRate = recordBaudRate;
    }

    public void setRecordSource(int recordSource) {
        this.recordSource = recordSource;
    }

    public void setPlayBaudRate(int playBaudRate) {
        this.playBaudRate = playBaudRate;
    }

    public void setWaveShape(int waveShape) {
        this.waveShape = waveShape;
    }

    public void setPlayVolume(float playVolume) {
        this.playVolume = playVolume;
    }

    public void setDeviceOuputVoltage(int deviceOuputVoltage) {
        this.deviceOutputVoltage = deviceOuputVoltage;
    }

    public void setFrameMaxLength(int frameMaxLength) {
        this.frameMaxLength = frameMaxLength;
    }

    public void setRoutineHandler(Handler mRountineHandler) {
        this.mRountineHandler = mRountineHandler;
    }

    /**
     * getEncode chooses sine only for 0; any other waveShape, not just 1, selects square.
     */
    public final static int WAVE_SHAPE_SINE = 0;
    public final static int WAVE_SHAPE_SQUARE = 1;

    /**
     * Min of frame-length
     */
    public final static int FRAME_LENGTH_MIN = 64;

    /**
     * These field defaults last only for values that initSetting does not set (playBufRate,
     * recordBufRate and the handler); the others are always overwritten, so deviceOutputVoltage
     * ends up as 1500 from AudioCommParam's defaults, not 3300.
     */
    protected int waveShape = WAVE_SHAPE_SQUARE;

    protected int playBaudRate = 3675;

    protected int playSampleRate = 44100;
    // Send volume
    protected float playVolume = 1.0f;

    protected int recordBaudRate = 3675;

    protected int recordSampleRate = 44100;

    // CAMCORDER = 5;
    // DEFAULT = 0;
    // MIC = 1;
    // VOICE_CALL = 4;
    // VOICE_DOWNLINK = 3;
    // VOICE_RECOGNITION = 6;
    // VOICE_UPLINK = 2;
    protected int recordSource = 1;

    protected int deviceOutputVoltage = 3300;
    // By default 1, the minimum buffer used by play-thread
    protected int playBufRate = 1;
    // The default is 2, and the minimum buffer used by record-thread.
    protected int recordBufRate = 2;

    // Default max frame-length
    protected int frameMaxLength = 256;

    // Shared message-processor between encode,decode, decode-thread and
    // play-thread
    protected Handler mRountineHandler = null;

    public CSetting() {
        // Same as passing null: the values come from a new default AudioCommParam.
        this.initSetting(null);
    }

    public CSetting(AudioCommParam param) {
        this.initSetting(param);
    }

    /**
     * Copies all values from another setting
     *
     * @param setting
     */
    public CSetting(CSetting setting) {
        // Copies all twelve fields; the Handler is shared by reference, so both settings post to
        // the same target.
        this.deviceOutputVoltage = setting.deviceOutputVoltage;
        this.frameMaxLength = setting.frameMaxLength;
        this.mRountineHandler = setting.mRountineHandler;
        this.playBaudRate = setting.playBaudRate;
        this.playBufRate = setting.playBufRate;
        this.playSampleRate = setting.playSampleRate;
        this.playVolume = setting.playVolume;
        this.recordBaudRate = setting.recordBaudRate;
        this.recordSampleRate = setting.recordSampleRate;
        this.recordSource = setting.recordSource;
        this.recordBufRate = setting.recordBufRate;
        this.waveShape = setting.waveShape;
    }

    /**
     * Subclasses should be based on different chipsets in different decode,
     * rewrite the following method
     *
     * @return decode
     */
    public Decode getDecode() {
        // Returns a SquareDecode whatever waveShape is, unlike getEncode.
        return new SquareDecode();
    }

    /**
     * Subclasses should be based on different chipsets, different encode,
     * rewrite the following method
     *
     * @return encode
     */
    public Encode getEncode() {
        // waveShape is checked on each call, so a setWaveShape call changes the next encoder
        // built.
        if (this.getWaveShape() == WAVE_SHAPE_SINE) {
            return new SineEncodeForProtocol(this);
        } else {
            return new SquareEncodeForProtocol(this);
        }

    }

    /**
     * Subclasses may return a different play thread
     *
     * @return playThread
     */
    public PlayThread getPlayThread() {
        // Default immediate play
        return new PlayThreadEfficient(this);
    }

    /**
     * Subclasses should be based on different decoding, rewrite the following
     * method
     *
     * @return DecodeThread
     */
    public DecodeThread getDecodeThread() {
        return new DecodeThread(this);
    }

    /**
     * Call the method of initialization, through the AudioCommParam.
     *
     * @param param argument for encode/decode
     */
    public void initSetting(AudioCommParam param) {

        // A null param means AudioCommParam's defaults, whose frame length of 256 passes the
        // check.
        if (param == null) {
            param = new AudioCommParam();

        }

        // The check runs before any field is set, so a rejected param leaves this setting
        // unchanged; for example, 63 is rejected and 64 is accepted. When called from a
        // constructor, the exception propagates out of new CSetting.
        if (param.XCP_getFrameLength() < FRAME_LENGTH_MIN) {
            throw new IllegalArgumentException(
                    "CSetting : initSetting argument param's framelength is too small,it should be larger than "
                            + FRAME_LENGTH_MIN);
        }

        // The short baud, voltage and frame-length values widen to int; playBufRate, recordBufRate
        // and the handler are not touched, so a handler set earlier survives a later initSetting.
        this.setPlayBaudRate(param.XCP_getSendBaud());
        this.setRecordBaudRate(param.XCP_getRecvBaud());
        this.setPlayVolume(param.XCP_getSendVolume());
        this.setWaveShape(param.XCP_getWave());
        this.setDeviceOuputVoltage(param.XCP_getVoltage());
        this.setFrameMaxLength(param.XCP_getFrameLength());
        this.setRecordSource(param.XCP_getAudioSource());
        this.setPlaySampleRate(param.XCP_getPlaySampleFrequency());
        this.setRecordSampleRate(param.XCP_getRecordSampleFrequency());

    }

    @Override
    public String toString() {

        String tmpString;
        tmpString = " setting: wave = " + this.waveShape + "; " + "sendBaudrate = "
                + this.playBaudRate + "; " + "sendVolume = " + this.playVolume + "; "
                + "recvBaudrate = " + this.recordBaudRate + "; ; " + "voltage = "
                + this.deviceOutputVoltage + "; " + "AudioSource = " + this.recordSource + "; "
                + "FrameLength = " + this.frameMaxLength + "; " + "sendSampleRate = "
                + this.playSampleRate + "; " + "recvSampleRate = " + this.recordSampleRate;
        // Prefixes Object.toString, so the class name and hash code come first.
        tmpString = super.toString() + tmpString;

        return tmpString;

    }

}
