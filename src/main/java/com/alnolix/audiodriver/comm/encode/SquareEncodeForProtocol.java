/*
 * Extends the square-wave encoder so that frames whose second byte is the PARAMATER type are
 * preceded by a fixed 13200-sample tone, while all other frames encode exactly as in the parent.
 */
package com.alnolix.audiodriver.comm.encode;

import com.alnolix.audiodriver.comm.link.CommPackage;
import com.alnolix.audiodriver.comm.setting.CSetting;

public class SquareEncodeForProtocol extends SquareEncode {

    protected final int SINE_WAVE_SIZE = 13200;
    protected short[] mSineWave = new short[SINE_WAVE_SIZE];

    public SquareEncodeForProtocol(CSetting setting) {
        super(setting);

        // Repeats 0, 30000, 0, -30000, a tone with a 4-sample period, giving 3300 cycles over the
        // array.
        for (int i = 0; i < SINE_WAVE_SIZE; i++) {
            if ((i % 4) == 0) {
                mSineWave[i] = 0;
            } else if ((i % 4) == 1) {
                mSineWave[i] = 30000;
            } else if ((i % 4) == 2) {
                mSineWave[i] = 0;
            } else {
                mSineWave[i] = -30000;
            }
        }
    }

    protected int EncodeSineWave(short buf[], int index, int len) {
        System.arraycopy(mSineWave, 0, buf, index, mSineWave.length);
        return index + mSineWave.length;
    }

    @Override
    public int EncodeData(short[] buf, int index, byte[] val, int len) {
        int offset = index;
        // Byte 1 is the TYPE field of a CommPackage frame, since STX sits at 0. LengthOfEncodeData
        // applies the same test, so the size estimate includes the tone.
        if (val.length >= 2 && val[1] == CommPackage.PARAMATER) {
            offset = EncodeSineWave(buf, offset, len);
        }
        offset = super.EncodeData(buf, offset, val, len);
        return offset;
    }

    @Override
    public int LengthOfEncodeData(byte[] val) {
        int length = super.LengthOfEncodeData(val);
        if (val.length >= 2 && val[1] == CommPackage.PARAMATER) {
            length += mSineWave.length;
        }
        return length;
    }
}
