/*
 * Adds a launch tone ahead of the MHEncode stereo output when the second data byte is 0x50. The
 * tone is encoded once in the constructor as zero bytes spanning about a tenth of a second of
 * bits, then copied in front of each qualifying message. LengthOfEncodeData applies the same
 * check, so the buffer size matches.
 */
package com.alnolix.audiodriver.comm.encode;

import com.alnolix.audiodriver.comm.setting.CSetting;

public class MHEncodeForProtocol extends MHEncode {

	// 发送启动波频率
	protected static final int LAUNCH_BAUND_RATE = 2400;// 2400Hz
	protected static final int LAUNCH_DURATION_TIME = 100;

	// 启动波
	protected short[] mSquareWaveForLaunch = null;

	public MHEncodeForProtocol(CSetting setting) {
		super(setting);
		buildLaunchWave(setting);
	}

	protected void buildLaunchWave(CSetting setting) {
		int baudRate = setting.getPlayBaudRate();

		// E.g. baud 2100 gives 210 bits, rounded up to 27 bytes, so 216 bits and 216 * moduleWidth
		// * 2 shorts.
		int delayBytes = (int) (baudRate * 0.1);
		delayBytes = (delayBytes + 7) / 8;

		int bitCnt = delayBytes * 8;
		int buffLen = bitCnt * moduleWidth;

		// rebuild buff
		byte[] dataBuff = new byte[delayBytes];
		mSquareWaveForLaunch = new short[buffLen * 2];
		ACEncodeByteStream(mSquareWaveForLaunch, 0, dataBuff, dataBuff.length);
	}

	protected int EncodeLaunchWave(short[] buffer, int offset, int iLen) {
		// The data bits written after the tone take their phase from its last sample.
		System.arraycopy(mSquareWaveForLaunch, 0, buffer, offset, mSquareWaveForLaunch.length);
		return offset += mSquareWaveForLaunch.length;
	}

	@Override
	public int EncodeData(short[] buffer, int offset, byte[] data, int length) {
		boolean needLaunch = false;
		// Messages shorter than 2 bytes never get the tone.
		if (data.length >= 2) {
			if (data[1] == 0x50) {// 如果是命令码为80，添加启动波
				needLaunch = true;
			}
		}

		if (needLaunch) {
			offset = EncodeLaunchWave(buffer, offset, length);
		}

		return super.EncodeData(buffer, offset, data, length);
	}

	@Override
	public int LengthOfEncodeData(byte[] data) {
		boolean needLaunch = false;
		if (data.length >= 2) {
			if (data[1] == 0x50) {// 如果是命令码为80，添加启动波
				needLaunch = true;
			}
		}
		return (needLaunch ? mSquareWaveForLaunch.length : 0) + super.LengthOfEncodeData(data);
	}
}
