/*
 * Pairs an integer result code with a text description and defines the communication layer's
 * result-code constants, most with a matching message string. A caller either passes both values
 * to the constructor or sets a code and then calls autoDespriction to pick its message.
 * autoDespriction only sets the description and leaves the stored code unchanged, so code and text
 * match only if the same value is passed to both.
 */
package com.alnolix.btprotocol.comm.api;

public class ResultCode {
	/**
	 * Parse the wave data isn't over!
	 */
	protected static final int TRANS_ERROR_NOT_OVER = 0x0001;
	
	/**
	 * Each *_MESSAGE constant is the text autoDespriction assigns for the code constant just above
	 * it. The not-over and already-over pairs are protected, so only this class, its subclasses
	 * and its package can use them.
	 */
	protected static final String TRANS_ERROR_NOT_OVER_MESSAGE = "Parse the wave data isn't over!";
	
	/**
	 * Parsing the end of the wave data is completed
	 */
	protected static final int TRANS_ERROR_ALREADY_OVER = 0x0002;
	
	protected static final String TRANS_ERROR_ALREADY_OVER_MESSAGE = "Parse the wave data is already over!";
	
	/**
	 * the audio waveform could not be decoded
	 */
	public static final int TRANS_RECV_ERROR_HAS_NOISE = 0x0003;
	
	public static final String TRANS_RECV_ERROR_HAS_NOISE_MESSAGE = "Failed to decode audio waveform, prompt send command again.";
	/**
	 * the buffer memory is not enough
	 */
	public static final int TRANS_RECV_ERROR_MALLOC_MEMORY = 0x0004;
	
	public static final String TRANS_RECV_ERROR_MALLOC_MEMORY_MESSAGE = "Not enough memory, call closeAudioResource and open device again.";
	/**
	 * receive data time out
	 */
	public static final int TRANS_ERROR_TIMEOUT = 0x0005;
	
	public static final String TRANS_ERROR_TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";
	/**
	 * data parse error
	 */
	public static final int TRANS_DECODE_ERROR_BYTEFORMAT = 0x0006;
	
	public static final String TRANS_DECODE_ERROR_BYTEFORMAT_MESSAGE = "Byte format error, prompt send command again.";
	/**
	 * data parse error
	 */
	public static final int TRANS_DECODE_ERROR_FRAMEFORMAT = 0x0007;
	
	public static final String TRANS_DECODE_ERROR_FRAMEFORMAT_MESSAGE = "Frame format error, prompt send command again.";
	/**
	 * UNKnown ERROR
	 */
	public static final int TRANS_ERROR_UNKNOWN = 0x0008;
	
	public static final String TRANS_ERROR_UNKNOWN_MESSAGE = "Unknown Error, call closeResource and open device again.";
	/**
	 * AudioTrack write error
	 */
	public static final int TRANS_ERROR_TRACK_FAILED = 0x0009;
	
	public static final String TRANS_ERROR_TRACK_FAILED_MESSAGE = "AudioTrack write data error, you must call openDevice again.";
	/**
	 * AudioRecord read error
	 */
	public static final int TRANS_ERROR_RECORD_FAILED = 0x000A;
	
	public static final String TRANS_ERROR_RECORD_FAILED_MESSAGE = "AudioRecord read data error, you must call openDevice again.";
	/**
	 * exchange state error
	 */
	public static final int TRANS_EXCHANGE_ERROR_STATE = 0x000B;
	
	public static final String TRANS_EXCHANGE_ERROR_STATE_MESSAGE = "Exchage state error,prompt send command again.";
	
	public static final int TRANS_ERROR_USER_CANCEL_SUCCESS = 0x000C;
	public static final String TRANS_ERROR_USER_CANCEL_SUCCESS_MESSAGE  = "Cancel success.";
	
	public static final int TRANS_ERROR_USER_CANCEL_FAILED = 0x000D;
	public static final String TRANS_ERROR_USER_CANCEL_FAILED_MESSAGE  = "Cancel failed.";

	/**
	 * Uses the same message text as TRANS_ERROR_TIMEOUT, but autoDespriction has a case only for
	 * TRANS_ERROR_TIMEOUT.
	 */
	public static final int TRANS_ERROR_DATA_TIMEOUT = 0x000e;
	
	public static final String TRANS_ERROR_DATA_TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";
	
	/**
	 * The values jump from 0x000e to 0x0011, 0x0012 and then 0x0014, and the first two of these
	 * have no message constant.
	 */
	public static final int TRANS_ERROR_REPEAT = 0x0011;
	
	public static final int TRANS_ERROR_SUBFRAME = 0x0012;
	
	public static final int TRANS_ERROR_BLUETOOTH_DISCONNECTED = 0x0014;
	
	public static final String TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE = "Bluetooth channel disconnected";

	/**
	 * Zero marks success and lies outside the error values 0x0001 to 0x0014.
	 */
	public static final int TRANS_SUCCESS = 0x00000000;
	
	/**
	 * Both fields are changed through setters with no checks, so any int and any string, null
	 * included, can be stored.
	 */
	private int Code;
	
	private String CodeDespriction;
	

	public ResultCode(int Code, String CodeDesp) {
		super();
		this.Code = Code;
		this.CodeDespriction = CodeDesp;
	}

	public int getCode() {
		return Code;
	}

	public void setCode(int code) {
		Code = code;
	}

	public String getCodeDespriction() {
		return CodeDespriction;
	}

	public void setCodeDespriction(String codeDespriction) {
		CodeDespriction = codeDespriction;
	}
	
	/**
	 * Picks the message with a switch on code. Only 0x0001 to 0x0007 and 0x0009 to 0x000B have a
	 * case. Every other value, for example 0x000C or TRANS_SUCCESS, reaches the default and gets
	 * the unknown-error text. 0x0008 needs no case because the default already gives its message.
	 */
	public void autoDespriction(int code){
		switch (code) {
		case TRANS_ERROR_NOT_OVER:
			setCodeDespriction(TRANS_ERROR_NOT_OVER_MESSAGE);
			break;

		case TRANS_ERROR_ALREADY_OVER:
			setCodeDespriction(TRANS_ERROR_ALREADY_OVER_MESSAGE);
			break;

		case TRANS_RECV_ERROR_HAS_NOISE://3
			setCodeDespriction(TRANS_RECV_ERROR_HAS_NOISE_MESSAGE);
			break;

		case TRANS_RECV_ERROR_MALLOC_MEMORY://4
			setCodeDespriction(TRANS_RECV_ERROR_MALLOC_MEMORY_MESSAGE);
			break;

		case TRANS_ERROR_TIMEOUT://5
			setCodeDespriction(TRANS_ERROR_TIMEOUT_MESSAGE);
			break;

		case TRANS_DECODE_ERROR_BYTEFORMAT://6
			setCodeDespriction(TRANS_DECODE_ERROR_BYTEFORMAT_MESSAGE);
			break;

		case TRANS_DECODE_ERROR_FRAMEFORMAT://7
			setCodeDespriction(TRANS_DECODE_ERROR_FRAMEFORMAT_MESSAGE);
			break;

		case TRANS_ERROR_TRACK_FAILED://9
			setCodeDespriction(TRANS_ERROR_TRACK_FAILED_MESSAGE);
			break;

		case TRANS_ERROR_RECORD_FAILED://10
			setCodeDespriction(TRANS_ERROR_RECORD_FAILED_MESSAGE);
			break;

		case TRANS_EXCHANGE_ERROR_STATE://11
			setCodeDespriction(TRANS_EXCHANGE_ERROR_STATE_MESSAGE);
			break;

		default:
			setCodeDespriction(TRANS_ERROR_UNKNOWN_MESSAGE);
			break;
		}
		
	}
}
