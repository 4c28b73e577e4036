package com.alnolix.audiodriver.comm.setting;

import com.alnolix.audiodriver.comm.encode.Encode;
import com.alnolix.audiodriver.comm.encode.MHEncodeForProtocol;
import com.alnolix.audiodriver.comm.link.MHPlayThread;
import com.alnolix.audiodriver.comm.link.PlayThread;

/**
 * Settings of the MH project: MH modulation on the left channel of a stereo play thread.
 * Decoding stays the square decoder of CSetting.
 */
public class CMHSetting extends CSetting {

	public CMHSetting(AudioCommParam param) {
		super(param);
	}

	/**
	 * Only the play side changes; recording and decoding are inherited from CSetting.
	 */
	@Override
	public Encode getEncode() {
		// A new encoder is built on every call and reads its parameters from this setting.
		return new MHEncodeForProtocol(this);
	}

	@Override
	public PlayThread getPlayThread() {
		return new MHPlayThread(this);
	}
}
