package com.alnolix.btprotocol.comm.api;

/**
 * An object used to perform Bluetooth parameter settings
 */
public class BluetoothCommParam implements Cloneable{
	
	/**
	 * rfCommMethod = 0, sleepTime = 1000ms, and requires Bluetooth pairing.
	 */
	public static final short PARAMETER_NUMBER_DEFAULT = 0;
	/**
	 * rfCommMethod = 3, sleepTime = 3000ms, and no Bluetooth pairing.
	 */
	public static final short PARAMETER_NUMBER_1 = 1;
	/**
	 * rfCommMethod = 3, sleepTime = 1000ms, and no Bluetooth pairing.
	 */
	public static final short PARAMETER_NUMBER_2 = 2;
	/**
	 * rfCommMethod = 3, sleepTime = 3000ms, and requires Bluetooth pairing.
	 */
	public static final short PARAMETER_NUMBER_3 = 3;
	/**
	 * rfCommMethod = 3, sleepTime = 1000ms, and requires Bluetooth pairing.
	 */
	public static final short PARAMETER_NUMBER_4 = 4;
	/**
	 * rfCommMethod = 1, sleepTime = 3000ms, and no Bluetooth pairing.
	 */
	public static final short PARAMETER_NUMBER_5 = 5;
	/**
	 * rfCommMethod = 1, sleepTime = 1000ms, and no Bluetooth pairing.
	 */
	public static final short PARAMETER_NUMBER_6 = 6;
	/**
	 * rfCommMethod = 1, sleepTime = 3000ms, and requires Bluetooth pairing.
	 */
	public static final short PARAMETER_NUMBER_7 = 7;
	/**
	 * rfCommMethod = 1, sleepTime = 1000ms, and requires Bluetooth pairing.
	 */
	public static final short PARAMETER_NUMBER_8 = 8;
	/**
	 * rfCommMethod = 2, sleepTime = 3000ms, and no Bluetooth pairing.
	 */
	public static final short PARAMETER_NUMBER_9 = 9;
	/**
	 * rfCommMethod = 2, sleepTime = 1000ms, and no Bluetooth pairing.
	 */
	public static final short PARAMETER_NUMBER_10 = 10;
	/**
	 * rfCommMethod = 2, sleepTime = 3000ms, and requires Bluetooth pairing.
	 */
	public static final short PARAMETER_NUMBER_11 = 11;
	/**
	 * rfCommMethod = 2, sleepTime = 1000ms, and requires Bluetooth pairing.
	 */
	public static final short PARAMETER_NUMBER_12 = 12;
	
	/**
	 * Counts only the numbered combinations 1 to 12. DEFAULT (0) and NO_DELAY (13) fall outside
	 * this range.
	 */
	public static final short PARAMETER_NUMBER_SIZE = 12;
	
	/**
	 * rfCommMethod = 0, sleepTime = 1000ms, and requires Bluetooth pairing.
	 */
	public static final short PARAMETER_NUMBER_NO_DELAY = 13;
	
	/**
	 * The Bluetooth data transfer method.
	 */
	private short rfCommMethod;

	/**
	 * Sleep time in milliseconds. Only 1000 and 3000 map to a numbered combination.
	 */
	private short sleepTime;
	
	/**
	 * 1 means pairing is required, 0 means it is not.
	 */
	private short needPair;
	
	// parameter init is the default value
	public short bluetoothParamNumber = PARAMETER_NUMBER_DEFAULT;
	
	/**
	 * The default constructor.
	 */
	public BluetoothCommParam(){
		// These are the same values as PARAMETER_NUMBER_DEFAULT.
		this.rfCommMethod = 0;
		this.sleepTime = 1000;
		this.needPair = 1;
	}
	
	/**
	 * Bluetooth constructor.
	 * 
	 * @param type To set Bluetooth parameters.
	 */
	public BluetoothCommParam( short type ){
		// An unknown type falls back to the default values. NO_DELAY stores 13 in
		// bluetoothParamNumber, yet getBluetoothParamNumber reports DEFAULT for the same settings.
		switch(type){

		case PARAMETER_NUMBER_2:
			this.rfCommMethod = 3;
			this.sleepTime = 1000;
			this.needPair = 0;
			this.bluetoothParamNumber = PARAMETER_NUMBER_2;
			break;
		case PARAMETER_NUMBER_4:
			this.rfCommMethod = 3;
			this.sleepTime = 1000;
			this.needPair = 1;
			this.bluetoothParamNumber = PARAMETER_NUMBER_4;
			break;
		case PARAMETER_NUMBER_6:
			this.rfCommMethod = 1;
			this.sleepTime = 1000;
			this.needPair = 0;
			this.bluetoothParamNumber = PARAMETER_NUMBER_6;
			break;
		case PARAMETER_NUMBER_8:
			this.rfCommMethod = 1;
			this.sleepTime = 1000;
			this.needPair = 1;
			this.bluetoothParamNumber = PARAMETER_NUMBER_8;
			break;
		case PARAMETER_NUMBER_10:
			this.rfCommMethod = 2;
			this.sleepTime = 1000;
			this.needPair = 0;
			this.bluetoothParamNumber = PARAMETER_NUMBER_10;
			break;
		case PARAMETER_NUMBER_12:
			this.rfCommMethod = 2;
			this.sleepTime = 1000;
			this.needPair = 1;
			this.bluetoothParamNumber = PARAMETER_NUMBER_12;
			break;
			
		case PARAMETER_NUMBER_NO_DELAY:
			this.rfCommMethod = 0;
			this.sleepTime = 1000;
			this.needPair = 1;
			this.bluetoothParamNumber = PARAMETER_NUMBER_NO_DELAY;
			break;
		case PARAMETER_NUMBER_5:
			this.rfCommMethod = 1;
			this.sleepTime = 3000;
			this.needPair = 0;
			this.bluetoothParamNumber = PARAMETER_NUMBER_5;
			break;
		case PARAMETER_NUMBER_7:
			this.rfCommMethod = 1;
			this.sleepTime = 3000;
			this.needPair = 1;
			this.bluetoothParamNumber = PARAMETER_NUMBER_7;
			break;
		case PARAMETER_NUMBER_9:
			this.rfCommMethod = 2;
			this.sleepTime = 3000;
			this.needPair = 0;
			this.bluetoothParamNumber = PARAMETER_NUMBER_9;
			break;
		case PARAMETER_NUMBER_11:
			this.rfCommMethod = 2;
			this.sleepTime = 3000;
			this.needPair = 1;
			this.bluetoothParamNumber = PARAMETER_NUMBER_11;
			break;
		case PARAMETER_NUMBER_1:
			this.rfCommMethod = 3;
			this.sleepTime = 3000;
			this.needPair = 0;
			this.bluetoothParamNumber = PARAMETER_NUMBER_1;
			break;
		case PARAMETER_NUMBER_3:
			this.rfCommMethod = 3;
			this.sleepTime = 3000;
			this.needPair = 1;
			this.bluetoothParamNumber = PARAMETER_NUMBER_3;
			break;

		default:
			this.rfCommMethod = 0;
			this.sleepTime = 1000;
			this.needPair = 1;
			this.bluetoothParamNumber = PARAMETER_NUMBER_DEFAULT;
			break;
		}
	}
	
	/**
	 * Bluetooth constructor.
	 * 
	 * @param rfCommMethod Bluetooth data transfer method
	 * @param sleepTime Sleep time (milliseconds)
	 * @param needPair Whether the Bluetooth pair is required.
	 */
	public BluetoothCommParam( short rfCommMethod, short sleepTime, short needPair){
	
		this.rfCommMethod = rfCommMethod;
		this.sleepTime = sleepTime;
		this.needPair = needPair;
		
		// Example: rfCommMethod 3, sleepTime 3000, needPair 0 gives 1. Any other combination gives
		// DEFAULT, while the fields keep the values passed in.
		if ((needPair == 0) && (rfCommMethod == 3) && (sleepTime == 3000)) {
			bluetoothParamNumber =  PARAMETER_NUMBER_1;
		}
		else if ((needPair == 0) && (rfCommMethod == 3) && (sleepTime == 1000)) {
			bluetoothParamNumber =  PARAMETER_NUMBER_2;
		}
		else if ((needPair == 1) && (rfCommMethod == 3) && (sleepTime == 3000)) {
			bluetoothParamNumber =  PARAMETER_NUMBER_3;
		}
		else if ((needPair == 1) && (rfCommMethod == 3) && (sleepTime == 1000)) {
			bluetoothParamNumber =  PARAMETER_NUMBER_4;
		}
		else if ((needPair == 0) && (rfCommMethod == 1) && (sleepTime == 3000)) {
			bluetoothParamNumber =  PARAMETER_NUMBER_5;
		}
		else if ((needPair == 0) && (rfCommMethod == 1) && (sleepTime == 1000)) {
			bluetoothParamNumber =  PARAMETER_NUMBER_6;
		}
		else if ((needPair == 1) && (rfCommMethod == 1) && (sleepTime == 3000)) {
			bluetoothParamNumber =  PARAMETER_NUMBER_7;
		}
		else if ((needPair == 1) && (rfCommMethod == 1) && (sleepTime == 1000)) {
			bluetoothParamNumber =  PARAMETER_NUMBER_8;
		}
		else if ((needPair == 0) && (rfCommMethod == 2) && (sleepTime == 3000)) {
			bluetoothParamNumber =  PARAMETER_NUMBER_9;
		}
		else if ((needPair == 0) && (rfCommMethod == 2) && (sleepTime == 1000)) {
			bluetoothParamNumber =  PARAMETER_NUMBER_10;
		}
		else if ((needPair == 1) && (rfCommMethod == 2) && (sleepTime == 3000)) {
			bluetoothParamNumber =  PARAMETER_NUMBER_11;
		}
		else if ((needPair == 1) && (rfCommMethod == 2) && (sleepTime == 1000)) {
			bluetoothParamNumber =  PARAMETER_NUMBER_12;
		}else {
			bluetoothParamNumber =  PARAMETER_NUMBER_DEFAULT;
		}
	}
	
	/**
	 * Get the Bluetooth parameter number matching the current settings.
	 * 
	 * @return The Bluetooth parameter number.
	 * 
	 * @see #PARAMETER_NUMBER_1
	 * @see #PARAMETER_NUMBER_2
	 * @see #PARAMETER_NUMBER_3
	 * @see #PARAMETER_NUMBER_4
	 * @see #PARAMETER_NUMBER_5
	 * @see #PARAMETER_NUMBER_6
	 * @see #PARAMETER_NUMBER_7
	 * @see #PARAMETER_NUMBER_8
	 * @see #PARAMETER_NUMBER_9
	 * @see #PARAMETER_NUMBER_10
	 * @see #PARAMETER_NUMBER_DEFAULT
	 */
	public short getBluetoothParamNumber(){
		// The number is derived from the current fields rather than from bluetoothParamNumber, so
		// it reflects later XCP_set calls. It never returns 13.
		short number = PARAMETER_NUMBER_DEFAULT;
		if ((needPair == 0) && (rfCommMethod == 3) && (sleepTime == 3000)) {
			number =  PARAMETER_NUMBER_1;
		}
		else if ((needPair == 0) && (rfCommMethod == 3) && (sleepTime == 1000)) {
			number =  PARAMETER_NUMBER_2;
		}
		else if ((needPair == 1) && (rfCommMethod == 3) && (sleepTime == 3000)) {
			number =  PARAMETER_NUMBER_3;
		}
		else if ((needPair == 1) && (rfCommMethod == 3) && (sleepTime == 1000)) {
			number =  PARAMETER_NUMBER_4;
		}
		else if ((needPair == 0) && (rfCommMethod == 1) && (sleepTime == 3000)) {
			number =  PARAMETER_NUMBER_5;
		}
		else if ((needPair == 0) && (rfCommMethod == 1) && (sleepTime == 1000)) {
			number =  PARAMETER_NUMBER_6;
		}
		else if ((needPair == 1) && (rfCommMethod == 1) && (sleepTime == 3000)) {
			number =  PARAMETER_NUMBER_7;
		}
		else if ((needPair == 1) && (rfCommMethod == 1) && (sleepTime == 1000)) {
			number =  PARAMETER_NUMBER_8;
		}
		else if ((needPair == 0) && (rfCommMethod == 2) && (sleepTime == 3000)) {
			number =  PARAMETER_NUMBER_9;
		}
		else if ((needPair == 0) && (rfCommMethod == 2) && (sleepTime == 1000)) {
			number =  PARAMETER_NUMBER_10;
		}
		else if ((needPair == 1) && (rfCommMethod == 2) && (sleepTime == 3000)) {
			number =  PARAMETER_NUMBER_11;
		}
		else if ((needPair == 1) && (rfCommMethod == 2) && (sleepTime == 1000)) {
			number =  PARAMETER_NUMBER_12;
		}
		else {
			number =  PARAMETER_NUMBER_DEFAULT;
		}
		return number;
	}
	
	/**
	 * Get the RFComm Method.
	 * 
	 * @return The RFComm Method
	 */
	public short XCP_getRfCommMethod() {
		return rfCommMethod;
	}

	/**
	 * Set the RFComm Method.
	 * 
	 * @param rfCommMethod The RFCommMethod value to be set.
	 */
	public void XCP_setRfCommMethod(short rfCommMethod) {
		// The XCP_set methods do not update bluetoothParamNumber.
		this.rfCommMethod = rfCommMethod;
	}

	/**
	 * Get sleepTime
	 * 
	 * @return sleepTime
	 */
	public short XCP_getSleepTime() {
		return sleepTime;
	}

	/**
	 * Set the sleepTime
	 * 
	 * @param sleepTime The value to be set for sleepTime
	 */
	public void XCP_setSleepTime(short sleepTime) {
		this.sleepTime = sleepTime;
	}

	/**
	 * Get the needPair value.
	 * 
	 * @return needPair
	 */
	public short XCP_getNeedPair() {
		return needPair;
	}

	/**
	 * Set the needPair value.
	 * 
	 * @param needPair The value to be set for needPair
	 */
	public void XCP_setNeedPair(short needPair) {
		this.needPair = needPair;
	}

	/**
	 * Display the value of BluetoothCommParam and return it.
	* @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		return super.toString() + " { rfCommMethod = " + rfCommMethod + ",sleepTime = "
				+ sleepTime + ",needPair = " + needPair +" } ";
	}

	@Override
	public BluetoothCommParam clone() {
		try {
			// A field-by-field copy is enough because every field is primitive. The class
			// implements Cloneable, so the catch is never reached.
			return (BluetoothCommParam) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
}
