/*
 * Turns bytes into an interleaved stereo sample stream in which each bit is one sine segment on
 * the even indices, while the odd indices stay 0. The constructor builds four bit templates from
 * the play settings. EncodeData writes a lead of eight zero bytes plus HEAD, then the data bytes,
 * then eight zero bytes, each byte going through ACEncodeByte and ACEncodeBit. No method here
 * checks bounds, so callers size the buffer with LengthOfEncodeData first. Subclasses change the
 * templates, the phase rule or the framing by overriding these protected methods.
 */
package com.alnolix.audiodriver.comm.encode;

import com.alnolix.audiodriver.comm.setting.CSetting;

public class MHEncode extends Encode {

	protected static final byte HEAD = (byte) 0xC9;
	public static final int BIT1 = 1;
	public static final int BIT0 = 0;

	protected short[] bit1_1 = null;
	protected short[] bit1_2 = null;
	protected short[] bit0_1 = null;
	protected short[] bit0_2 = null;

	protected int playBaudRate = 0;
	protected int playSampleRate = 0;
	/**
	 * Samples per bit, e.g. 44100 / 2000 = 22 with integer division.
	 */
	protected int moduleWidth = 0;

	/**********************************************
	 * 构造函数
	 **********************************************/
	public MHEncode(CSetting setting) {
		super();
		playBaudRate = setting.getPlayBaudRate();
		playSampleRate = setting.getPlaySampleRate();
		moduleWidth = playSampleRate / playBaudRate;
		// Called from the constructor, so a subclass override runs before that subclass's own
		// field initializers.
		initWaveBuffer(moduleWidth);
	}

	/**********************************************
	 * 编码一个位 1、按照录制规则编码 2、根据前后脉幅判断谁大谁小
	 **********************************************/
	protected int ACEncodeBit(short[] buffer, int offset, int bit) {
		int iMoudle = 0;
		if (bit != BIT0) {
			short[] bit1 = bit1_1;
			// offset - 2 is the last even-index sample written. If it is positive, the template
			// starting at +max is used; otherwise the one starting at -max. E.g. at width 22 a 1
			// starting low also ends low, while a 0 starting low ends near +max, so the next bit
			// picks up where this one stops. At offset 0 or 1 the _1 templates are used.
			if (offset > 1 && buffer[offset - 2] > 0) {
				bit1 = bit1_2;
			}
			System.arraycopy(bit1, 0, buffer, offset, bit1.length);
			iMoudle = bit1.length;
		} else {
			short[] bit0 = bit0_1;
			if (offset > 1 && buffer[offset - 2] > 0) {
				bit0 = bit0_2;
			}
			System.arraycopy(bit0, 0, buffer, offset, bit0.length);
			iMoudle = bit0.length;
		}
		// Moves past moduleWidth * 2 shorts.
		return offset += iMoudle;
	}

	/**********************************************
	 * 编码一个Byte
	 **********************************************/
	protected int ACEncodeByte(short[] buffer, int offset, byte size) {
		final int MAX_BIT = 8;
		if (buffer != null) {

			// Most significant bit first, e.g. 0xC9 goes out as 1,1,0,0,1,0,0,1.
			for (int i = MAX_BIT - 1; i >= 0; i--) {
				offset = ACEncodeBit(buffer, offset, ((size >> i) & 0x01));
			}
		}

		return offset;
	}

	/**********************************************
	 * 编码一串Byte数据
	 **********************************************/
	protected int ACEncodeByteStream(short[] buffer, int offset, byte[] data, int count) {

		if (buffer != null) {
			for (int i = 0; i < count; i++) {
				offset = ACEncodeByte(buffer, offset, data[i]);
			}
		}
		return offset;
	}

	/**********************************************
	 * 传输开头，补齐8个byte的0，1个byte的0xC9
	 **********************************************/
	protected int FillLeadGuideData(short[] buffer, int offset) {
		// Eight zero bytes are 64 zero bits ahead of the single HEAD byte.
		byte[] someByte = new byte[8];
		offset = ACEncodeByteStream(buffer, offset, someByte, someByte.length);
		someByte = new byte[] { HEAD };
		offset = ACEncodeByteStream(buffer, offset, someByte, someByte.length);
		return offset;
	}

	/**********************************************
	 * 传输结尾，补齐8个byte的0
	 **********************************************/

	protected int FillBackGuideData(short[] buffer, int offset) {

		byte[] someByte = new byte[8];
		offset = ACEncodeByteStream(buffer, offset, someByte, someByte.length);
		return offset;
	}

	/**********************************************
	 * 根据波长生成编码正弦波数组(根据前后脉幅判断大小，一个正相，一个反相)
	 **********************************************/
	protected void initWaveBuffer(int moduleWidth) {
		if (moduleWidth >= 2) {
			int iLengthValue = moduleWidth * 2;// 双声道，长度加倍

			bit1_1 = new short[iLengthValue];
			bit1_2 = new short[iLengthValue];
			bit0_1 = new short[iLengthValue];
			bit0_2 = new short[iLengthValue];

			// 只填充偶数位置，奇数位置保持为0
			for (int i = 0; i < iLengthValue; i += 2) {
				// A 1 covers a full turn of angle and a 0 half a turn; sin(x + 3π/2) starts at
				// -max and sin(x + π/2) at +max. E.g. width 22 gives 44 shorts per bit, of which
				// 22 are samples.
				double x1 = (double) i / iLengthValue * 2 * Math.PI;
				bit1_1[i] = (short) (Short.MAX_VALUE * Math.sin(x1 + 3 * Math.PI / 2));
				bit1_2[i] = (short) (Short.MAX_VALUE * Math.sin(x1 + Math.PI / 2));
			}

			for (int i = 0; i < iLengthValue; i += 2) {
				double x1 = (double) i / iLengthValue * Math.PI;
				bit0_1[i] = (short) (Short.MAX_VALUE * Math.sin(x1 + 3 * Math.PI / 2));
				bit0_2[i] = (short) (Short.MAX_VALUE * Math.sin(x1 + Math.PI / 2));
			}

		} else {
			// Thrown when the sample rate is under twice the baud rate, e.g. 8000 / 5000 = 1.
			throw new IllegalArgumentException("SineEncodeForProtocol Exception:NOT SUPPORT ARGUMENTS [moduleWidth = "
					+ moduleWidth + "]");
		}

	}

	/**********************************************
	 * 根据静音长度补足空位
	 **********************************************/
	protected int ACEncodeMuteStream(short[] buffer, int offset, int iLen) {
		// iLen counts shorts, not bits.
		for (; iLen > 0; iLen--) {
			buffer[offset++] = 0;
		}

		return offset;
	}

	/**********************************************
	 * 根据波特率计算缓冲区数组长度
	 **********************************************/
	@Override
	public int LengthOfEncodeData(byte[] data) {
		int length = 0;
		// Lead and trailer add 17 bytes, and each byte is 8 bits of moduleWidth * 2 shorts, e.g. 3
		// bytes at width 22 give 20 * 8 * 22 * 2 = 7040.
		length = (data.length + 9 /* 前导8个0和1个HEAD */
				+ 8/* 结尾8个0 */) * 8 * moduleWidth * 2;
		return length;
	}

	/**********************************************
	 * 编码数据，加前导和结尾
	 **********************************************/
	@Override
	public int EncodeData(short[] buffer, int offset, byte[] data, int length) {
		// The size from LengthOfEncodeData fits only when length equals data.length; with a null
		// buffer nothing is written and offset comes back unchanged.
		if (buffer != null) {
			// 添加前导音
			offset = FillLeadGuideData(buffer, offset);
			offset = ACEncodeByteStream(buffer, offset, data, length);
			offset = FillBackGuideData(buffer, offset);
		}
		return offset;
	}

	@Override
	public int EncodeMuteStream(short[] buffer, int offset, int iLen) {
		return ACEncodeMuteStream(buffer, offset, iLen);
	}
}
