/*
 * Playback thread that opens a stereo 16-bit AudioTrack, doubles its mute length and halves its
 * play-time figures to fit two channels. Everything else comes from PlayThreadEfficient.
 */
package com.alnolix.audiodriver.comm.link;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.alnolix.audiodriver.comm.setting.CSetting;

public class MHPlayThread extends PlayThreadEfficient {
    protected static final float MUTE_TIME = 0.2f;  // NOTE : 200ms

    public MHPlayThread(CSetting s) {
        super(s);
    }

    @Override
    protected boolean initForAudioTrack() {
        try {
            // The track buffer is the platform minimum times m_playBufRate. The method returns
            // true only when the track reaches STATE_INITIALIZED; an exception or any other state
            // gives false.
            playBufSize = android.media.AudioTrack.getMinBufferSize(m_sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            int bufSize = playBufSize * m_playBufRate;
            // create an AudioTrack object
            audioTrack = new android.media.AudioTrack(AudioManager.STREAM_MUSIC, 
                                         m_sampleRate, 
                                         AudioFormat.CHANNEL_OUT_STEREO,
                                         AudioFormat.ENCODING_PCM_16BIT, 
                                         bufSize, 
                                         android.media.AudioTrack.MODE_STREAM);
            if (android.media.AudioTrack.STATE_INITIALIZED == audioTrack.getState()) {
                return true;
            }
        } catch (Exception e) {
            Log.e("MHPlayThread", "MHPlayThread : initForAudioTrack exception...");
            e.printStackTrace();
        }
        return false;
    }
    
    @Override
    protected int lengthOfMuteData() {
        // This is 0.2 seconds times two channels, e.g. 44100 Hz gives 17640 samples.
        return (int)(m_sampleRate * MUTE_TIME * 2);
    }
    
    @Override
    protected int lengthOfEncodeData(byte[] thePackData) {
        return super.lengthOfEncodeData(thePackData);
    }
    
    @Override
    public int PlayTime(byte[] stream) {
        // Halves the parent's figure for the same stream.
        return super.PlayTime(stream) / 2;
    }
    
    @Override
    public int PlayTime(short[] stream) {
        return super.PlayTime(stream) / 2;
    }
}
