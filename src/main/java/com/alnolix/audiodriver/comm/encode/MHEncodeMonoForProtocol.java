/*
 * Mono counterpart of MHEncodeForProtocol. A launch tone of zero bits is built once after the base
 * constructor and copied in front of messages whose second byte is 0x50. LengthOfEncodeData adds
 * the tone's length under the same check.
 */
package com.alnolix.audiodriver.comm.encode;

import com.alnolix.audiodriver.comm.setting.CSetting;

public class MHEncodeMonoForProtocol extends MHEncodeMono {

	// 发送启动波频率
	protected static final int LAUNCH_BAUND_RATE = 2400;// 2400Hz
	protected static final int LAUNCH_DURATION_TIME = 100;

	// 启动波
	protected short[] mSquareWaveForLaunch = null;

	public MHEncodeMonoForProtocol(CSetting setting) {
		super(setting);
		buildLaunchWave(setting);
	}

	protected void buildLaunchWave(CSetting setting) {
		int baudRate = setting.getPlayBaudRate();

		// Bit count for a tenth of a second, rounded up to whole bytes, e.g. baud 2000 gives 200
		// bits = 25 bytes; mono needs only bitCnt * moduleWidth samples.
		int delayBytes = (int) (baudRate * 0.1);
		delayBytes = (delayBytes + 7) / 8;

		int bitCnt = delayBytes * 8;
		int buffLen = bitCnt * moduleWidth;

		// rebuild buff
		byte[] dataBuff = new byte[delayBytes];
		mSquareWaveForLaunch = new short[buffLen];
		ACEncodeByteStream(mSquareWaveForLaunch, 0, dataBuff, dataBuff.length);
	}

	protected int EncodeLaunchWave(short[] buffer, int offset, int iLen) {
		// The buffer must have room for the whole tone at offset.
		System.arraycopy(mSquareWaveForLaunch, 0, buffer, offset, mSquareWaveForLaunch.length);
		return offset += mSquareWaveForLaunch.length;
	}

	@Override
	public int EncodeData(short[] buffer, int offset, byte[] data, int length) {
		boolean needLaunch = false;
		// Shorter messages, or any other second byte, go out without the tone.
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
