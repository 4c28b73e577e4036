/*
 * Makes both channels carry the same waveform by copying each even-index sample into the odd index
 * after it, for the bit templates and the launch tone. initWaveBuffer runs inside the MHEncode
 * constructor, before buildLaunchWave, so the tone is encoded from the already duplicated
 * templates.
 */
package com.alnolix.audiodriver.comm.encode;

import com.alnolix.audiodriver.comm.setting.CSetting;

public class MHEncodeForProtocolWithSameStereo extends MHEncodeForProtocol {

	public MHEncodeForProtocolWithSameStereo(CSetting setting) {
		super(setting);
	}

	@Override
	protected void initWaveBuffer(int moduleWidth) {
		super.initWaveBuffer(moduleWidth);

		// Template lengths are moduleWidth * 2 and so even, which keeps i + 1 in range.
		for (int i = 0; i < bit1_1.length; i += 2) {
			bit1_1[i + 1] = bit1_1[i];
		}

		for (int i = 0; i < bit1_2.length; i += 2) {
			bit1_2[i + 1] = bit1_2[i];
		}

		for (int i = 0; i < bit0_1.length; i += 2) {
			bit0_1[i + 1] = bit0_1[i];
		}

		for (int i = 0; i < bit0_2.length; i += 2) {
			bit0_2[i + 1] = bit0_2[i];
		}
	}

	@Override
	protected void buildLaunchWave(CSetting setting) {
		super.buildLaunchWave(setting);
		for (int i = 0; i < mSquareWaveForLaunch.length; i += 2) {
			mSquareWaveForLaunch[i + 1] = mSquareWaveForLaunch[i];
		}
	}

}
