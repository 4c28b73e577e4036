package com.alnolix.btprotocol.comm.api;

import com.alnolix.audiodriver.comm.link.CommPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * Packs CommData into Bluetooth frames (STX TYPE NUM LEN DATA LRC ETX, the layout of the audio
 * CommPackage) and keeps the unsigned 16-bit send counter, which advances by 8 per packed frame.
 */
public class FrameUtil {

	private static final int FRAME_NUMBER_STEP = 8;

	private int maxLength = 2048;
	private int sendFrameNumber = 0;

	public FrameUtil() {
	}

	/**
	 * @param maxLen maximum frame data length
	 * @param firstSendNumber number of the first packed frame
	 * @param firstRecvNumber unused here
	 * @param version unused here
	 */
	public void init(int maxLen, short firstSendNumber, short firstRecvNumber, byte version) {
		maxLength = maxLen;
		// Stored as 0..65535, so (short) 0xFFF8 becomes 65528.
		sendFrameNumber = firstSendNumber & 0xFFFF;
	}

	public int getSendFrameNumber() {
		return sendFrameNumber;
	}

	public void setSendFrameNumber(short number) {
		sendFrameNumber = number & 0xFFFF;
	}

	/**
	 * Builds the frame with the current counter, then advances the counter by 8.
	 */
	public CommFrame PackBluetoothFrame(CommData data) {
		List<Byte> list = data.getData();
		byte[] payload = null;
		if (list != null) {
			payload = new byte[list.size()];
			for (int i = 0; i < payload.length; i++) {
				payload[i] = list.get(i);
			}
		}
		// The CommPackage supplies STX, type, length, LRC and ETX; the number and data come from
		// here.
		CommPackage pack = new CommPackage(payload, data.getType(), (short) sendFrameNumber, true);
		CommFrame frame = new CommFrame();
		frame.setSTX(pack.getSTX());
		frame.setFrameType(pack.getFrameType());
		frame.setFrameNumber(sendFrameNumber);
		frame.setFrameLength((short) pack.getFrameLength());
		// The frame gets its own list, so later changes to data do not alter it; a null list
		// becomes empty.
		frame.setFrameData(list == null ? new ArrayList<Byte>() : new ArrayList<Byte>(list));
		frame.setFrameLRC(pack.getFrameLRC());
		frame.setETX(pack.getETX());
		// Wraps at 65536: 65528 + 8 gives 0.
		sendFrameNumber = (sendFrameNumber + FRAME_NUMBER_STEP) & 0xFFFF;
		return frame;
	}
}
