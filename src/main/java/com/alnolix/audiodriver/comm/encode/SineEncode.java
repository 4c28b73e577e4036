/*
 * Replaces the SquareEncode bit templates with sine shapes of moduleWidth samples each and needs
 * at least 4 samples per bit. A 1 is a full cycle starting at 0 and a 0 is a positive half cycle,
 * each paired with its negation.
 */
package com.alnolix.audiodriver.comm.encode;

import com.alnolix.audiodriver.comm.setting.CSetting;

public class SineEncode extends SquareEncode {

	public SineEncode(CSetting setting) {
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
				// E.g. width 4 gives bit1_1 = 0, 32767, 0, -32767 and bit0_1 = 0, 23169, 32767,
				// 23169.
				double x1 = (double) i / moduleWidth * 2 * Math.PI;

				bit1_1[i] = (short) (Short.MAX_VALUE * Math.sin(x1));
				// Short.MAX_VALUE * sin never reaches -32768, so the negation stays in range.
				bit1_2[i] = (short) -bit1_1[i];
			}
			for (int i = 0; i < bit0_1.length; i++) {
				double x1 = (double) i / moduleWidth * Math.PI;

				bit0_1[i] = (short) (Short.MAX_VALUE * Math.sin(x1));
				bit0_2[i] = (short) -bit0_1[i];
			}
		} else {
			throw new IllegalArgumentException("SineEncode Exception:NOT SUPPORT ARGUMENTS [moduleWidth = "
					+ moduleWidth + "]");
		}
	}

}
