/*
 * One-channel form of MHEncode, where each bit is moduleWidth consecutive samples with no zero
 * slots between them. The templates, the phase rule and the size formula are redefined for that
 * layout, while the lead, data and trailer framing stays the same.
 */
package com.alnolix.audiodriver.comm.encode;

import com.alnolix.audiodriver.comm.setting.CSetting;

public class MHEncodeMono extends MHEncode {

	public MHEncodeMono(CSetting setting) {
		super(setting);
	}

	@Override
	protected void initWaveBuffer(int moduleWidth) {

		if (moduleWidth >= 2) {

			// Same shapes as the stereo templates, but every index is filled, e.g. width 22 gives
			// 22 samples per bit.
			int iLengthValue = moduleWidth;
			bit1_1 = new short[iLengthValue];
			bit1_2 = new short[iLengthValue];
			bit0_1 = new short[iLengthValue];
			bit0_2 = new short[iLengthValue];

			for (int i = 0; i < iLengthValue; i++) {
				double x1 = (double) i / iLengthValue * 2 * Math.PI;
				bit1_1[i] = (short) (Short.MAX_VALUE * Math.sin(x1 + 3 * Math.PI / 2));
				bit1_2[i] = (short) (Short.MAX_VALUE * Math.sin(x1 + Math.PI / 2));
			}

			for (int i = 0; i < iLengthValue; i++) {
				double x1 = (double) i / iLengthValue * Math.PI;
				bit0_1[i] = (short) (Short.MAX_VALUE * Math.sin(x1 + 3 * Math.PI / 2));
				bit0_2[i] = (short) (Short.MAX_VALUE * Math.sin(x1 + Math.PI / 2));
			}
		} else {
			throw new IllegalArgumentException(
					"SineEncodeForProtocol Exception:NOT SUPPORT ARGUMENTS [moduleWidth = " + moduleWidth + "]");
		}
	}

	@Override
	protected int ACEncodeBit(short[] buffer, int offset, int bit) {
		int iMoudle = 0;
		if (bit != BIT0) {
			short[] bit1 = bit1_1;
			// With no gaps, the previous sample sits at offset - 1. A positive value there picks
			// the template starting at +max, so the wave continues from where the last bit ended.
			// At offset 0 the _1 templates are used.
			if (offset > 0 && buffer[offset - 1] > 0) {
				bit1 = bit1_2;
			}
			System.arraycopy(bit1, 0, buffer, offset, bit1.length);
			iMoudle = bit1.length;
		} else {
			short[] bit0 = bit0_1;
			if (offset > 0 && buffer[offset - 1] > 0) {
				bit0 = bit0_2;
			}
			System.arraycopy(bit0, 0, buffer, offset, bit0.length);
			iMoudle = bit0.length;
		}
		return offset += iMoudle;
	}

	@Override
	protected int FillLeadGuideData(short[] buffer, int offset) {
		// Lead of eight zero bytes followed by HEAD.
		byte[] someByte = new byte[8];
		offset = ACEncodeByteStream(buffer, offset, someByte, someByte.length);
		someByte = new byte[] { HEAD };
		offset = ACEncodeByteStream(buffer, offset, someByte, someByte.length);
		return offset;
	}

	@Override
	public int LengthOfEncodeData(byte[] data) {
		int length = 0;
		// E.g. 3 bytes at width 22 give (3 + 17) * 8 * 22 = 3520 samples, half the stereo size.
		length = (data.length + 9 /* 前导8个0和1个HEAD */
				+ 8/* 结尾8个0 */) * 8 * moduleWidth;
		return length;
	}

}
