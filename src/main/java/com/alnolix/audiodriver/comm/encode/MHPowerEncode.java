/*
 * Stereo encoder that fills the odd indices with a repeating sine while the even indices carry the
 * MHEncode data waveform. EncodeData writes the data first, leaving the odd indices 0, then runs
 * ACEncodeMuteStream over the same span to write the power wave into them. EncodeMuteStream also
 * reaches that override, so a silence request writes only odd indices and leaves even ones as they
 * were.
 */
package com.alnolix.audiodriver.comm.encode;

import com.alnolix.audiodriver.comm.setting.CSetting;
import com.alnolix.util.Logger;

/*******************************************************************************/
/* 功能：在另一声道叠加供电波的音频编码 */
/******************************************************************************/
public class MHPowerEncode extends MHEncode {
	/***********************************************
	 * 数据成员定义
	 ***********************************************/
	protected short[] powerAudioBuffer = null;
	private static final int BAUNRATE_POWER = 2400;
	protected short[] power_wave = null;
	public final static String LOG_FILENAME = "I-MHPowerEncode.txt";

	/**********************************************
	 * 构造函数
	 **********************************************/
	public MHPowerEncode(CSetting setting) {
		super(setting);
		playSampleRate = setting.getPlaySampleRate();

		// One cycle in interleaved shorts, e.g. 44100 / 2400 = 18 samples, 36 shorts; the integer
		// division gives a tone of 44100 / 18 ≈ 2450 Hz.
		final int ILENGTH = ((playSampleRate / BAUNRATE_POWER)) * 2;
		power_wave = new short[ILENGTH];

		// Only odd indices are set; the even entries stay 0 and are never read.
		for (int i = 0; i < ILENGTH; i += 2) {
			double x1 = (double) i / ILENGTH * 2 * Math.PI;
			power_wave[i + 1] = (short) (Short.MAX_VALUE * Math.sin(x1));
		}
	}

	/**********************************************
	 * 根据波长生成编码正弦波数组
	 **********************************************/
	@Override
	protected void initWaveBuffer(int moduleWidth) {
		super.initWaveBuffer(moduleWidth);
	}

	/**********************************************
	 * 编码数据，并在奇数位置叠加供电波
	 **********************************************/
	@Override
	public int EncodeData(short[] buffer, int offset, byte[] data, int length) {
		int iResult = super.EncodeData(buffer, offset, data, length);
		// Covers the span just written, from the original offset for as many shorts as
		// super.EncodeData produced.
		iResult = ACEncodeMuteStream(buffer, offset, iResult - offset);
		return iResult;
	}

	@Override
	protected int ACEncodeMuteStream(short[] buffer, int offset, int iLen) {
		if ((iLen & 1) != 0) {// 如果是奇数个short
			Logger.shareInstance().writeLog(LOG_FILENAME, "ACEncodeMuteStream iLen is ODD." + iLen);
		}
		// iTemp steps through the odd entries 1, 3, … and restarts at 1 past the end, so the tone
		// repeats every power_wave.length shorts.
		for (int i = offset + 1, end = offset + iLen, iTemp = 1; i < end; i += 2, iTemp = (iTemp + 2)) {
			if (iTemp >= power_wave.length) {
				iTemp = 1;
			}
			buffer[i] = power_wave[iTemp];
		}
		// Returns offset + iLen even when iLen is odd.
		return offset + iLen;
	}
}
