/*
 * Mono encoder that puts the launch tone of zero bits in front of every message, not only selected
 * ones. The tone is built once in the constructor, after MHEncodeMono has set moduleWidth and the
 * templates. EncodeData and LengthOfEncodeData both include it unconditionally.
 */
package com.alnolix.audiodriver.comm.encode;

import com.alnolix.audiodriver.comm.setting.CSetting;

public class MHEncodeMonoWithArouse extends MHEncodeMono {
	// 发送启动波频率
	protected static final int LAUNCH_BAUND_RATE = 2400;// 2400Hz
	protected static final int LAUNCH_DURATION_TIME = 100;

	// 启动波
	protected short[] mSquareWaveForLaunch = null;

	public MHEncodeMonoWithArouse(CSetting setting) {
		super(setting);
		buildLaunchWave(setting);
	}

	protected void buildLaunchWave(CSetting setting) {
		int baudRate = setting.getPlayBaudRate();

		// E.g. baud 1200 gives 120 bits = 15 bytes, so 120 * moduleWidth samples.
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
		System.arraycopy(mSquareWaveForLaunch, 0, buffer, offset, mSquareWaveForLaunch.length);
		return offset += mSquareWaveForLaunch.length;
	}

	@Override
	public int EncodeData(short[] buffer, int offset, byte[] data, int length) {
		// The data section takes its starting phase from the tone's last sample.
		offset = EncodeLaunchWave(buffer, offset, length);
		return super.EncodeData(buffer, offset, data, length);
	}

	@Override
	public int LengthOfEncodeData(byte[] data) {
		return super.LengthOfEncodeData(data)+mSquareWaveForLaunch.length;
	}


}
