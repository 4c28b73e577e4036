package com.alnolix.btprotocol.comm.api;

/**
 * Thrown by the Bluetooth frame parser. Error types: -1 STX, -2 length, -3 type, -4 LRC, -5 ETX.
 */
public class FrameParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 unless setErrorType is called, so 0 means no type was set.
	 */
	private int errorType = 0;

	public FrameParseException(String message) {
		super(message);
	}

	public void setErrorType(int type) {
		errorType = type;
	}

	public int getErrorType() {
		return errorType;
	}

	@Override
	public String toString() {
		return "FrameParseException(" + errorType + "): " + getMessage();
	}
}
