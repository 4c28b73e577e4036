/*
 * Playback thread whose mute gap is 0.2 seconds of mono samples, e.g. 8820 at 44100 Hz; everything
 * else comes from PlayThreadEfficient.
 */
package com.alnolix.audiodriver.comm.link;

import com.alnolix.audiodriver.comm.setting.CSetting;

public class MHMonoPlayThread extends PlayThreadEfficient {

    protected static final float MONO_MUTE_TIME = 0.2f;  // 200ms
     
    public MHMonoPlayThread(CSetting s) {
        super(s);
    }

    @Override
    protected int lengthOfMuteData() {
        return (int)(m_sampleRate * MONO_MUTE_TIME);
    }
}
