/*
 * Gives SquareEncodeForProtocol the same sine templates as SineEncode: moduleWidth samples per
 * bit, a full cycle for 1 and a half cycle for 0, each with a negated copy. A moduleWidth below 4
 * is rejected.
 */
package com.alnolix.audiodriver.comm.encode;

import com.alnolix.audiodriver.comm.setting.CSetting;

public class SineEncodeForProtocol extends SquareEncodeForProtocol {

	public SineEncodeForProtocol(CSetting setting) {
		super(setting);
	}

	@Override
	protected void initWaveBuffer(int moduleWidth) {
		if (moduleWidth >= 4) {
			bit1_1 = new short[moduleWidth];
			bit1_2 = new short[moduleWidth];
			bit0_1 = new short[moduleWidth];
			bit0_2 = new short[moduleWidth];
			for (int i = 0; i < bit1_1.length; i++) {
				// E.g. width 8 puts the peak of a 1 at index 2 and the peak of a 0 at index 4, the
				// quarter and half points of the bit.
				double x1 = (double) i / moduleWidth * 2 * Math.PI;

				bit1_1[i] = (short) (Short.MAX_VALUE * Math.sin(x1));
				bit1_2[i] = (short) -bit1_1[i];
			}
			for (int i = 0; i < bit0_1.length; i++) {
				double x1 = (double) i / moduleWidth * Math.PI;

				bit0_1[i] = (short) (Short.MAX_VALUE * Math.sin(x1));
				bit0_2[i] = (short) -bit0_1[i];
			}
		} else {
			throw new IllegalArgumentException(
					"SineEncodeForProtocol Exception:NOT SUPPORT ARGUMENTS [moduleWidth = " + moduleWidth + "]");
		}
	}
}
