/*
 * Turns bytes into 16-bit PCM square-wave samples for audio output. The constructor sizes one bit
 * module as playSampleRate / playBaudRate samples and builds four module shapes. Every writer
 * copies those shapes into the caller's buffer at index and returns the index just past what it
 * wrote, so calls chain. ACEncodeData lays out a 40-module lead guide of ones, then each payload
 * byte as 11 modules, then ten padding bytes, then a 6-module back guide. Each shape is picked
 * from the sign of the sample just before index, so the level flips at every module boundary and a
 * 1 adds a flip mid-module.
 */
package com.alnolix.audiodriver.comm.encode;

import com.alnolix.audiodriver.comm.setting.CSetting;

public class SquareEncode extends Encode {
    public static final int BIT0 = 0;
    public static final int BIT1 = 1;
    
    /**
     * Module shapes built by initWaveBuffer: bit1_1 starts high and drops mid-module and bit1_2 is
     * its mirror, while bit0_1 stays high and bit0_2 stays low for the whole module.
     */
    protected short[] bit1_1 = null;
    protected short[] bit1_2 = null;
    protected short[] bit0_1 = null;
    protected short[] bit0_2 = null;
    /**
     * Counted in modules, not samples: the lead guide is made of ones and the back guide of zeros.
     */
    protected final int COUNT_PREGUIDE = 40;
    protected final int COUNT_POSTGUIDE = 6;

    /**
     * Ten bytes, each set to 0x05 by the constructor, encoded after every payload.
     */
    protected byte mPaddingChars[] = new byte[10];

    protected int playBaudRate = 0;//playback baud rate
    protected int playSampleRate = 0;
    protected int moduleWidth = 0;//The number of sampling points of each module

    public SquareEncode(CSetting setting) {
        playBaudRate = setting.getPlayBaudRate();
        playSampleRate = setting.getPlaySampleRate();
        // Integer division, e.g. 8000 Hz at 1000 baud gives 8 samples per module. A zero baud rate
        // throws ArithmeticException here, and a result under 4 makes initWaveBuffer throw
        // IllegalArgumentException.
        moduleWidth = playSampleRate / playBaudRate;
        
        for (int i = 0; i < mPaddingChars.length; i++) {
            mPaddingChars[i] = 0x05;
        }    
        
        // NOTE : bit1_1,bit1_2,bit0_1,bit0_2
        initWaveBuffer(moduleWidth);
    }
    
    protected void initWaveBuffer(int nWaveSize) {
        if (nWaveSize < 4)
            throw new IllegalArgumentException("SquareEncode Exception:NOT SUPPORT ARGUMENTS [moduleWidth = " + nWaveSize
                    + "]");

        // Full-scale levels fill the body of each shape, while max and min, 60% of full scale,
        // replace the samples next to each level change and soften the edges.
        final int mod = Short.MAX_VALUE;
        final int max = (int) (Short.MAX_VALUE * 0.6);
        final int min = (int) (Short.MIN_VALUE * 0.6);
        // c splits the module. With an odd size the second half gets the extra sample, e.g. 9
        // gives 4 high then 5 low in bit1_1.
        final int c = nWaveSize / 2;

        bit1_1 = new short[nWaveSize];
        bit1_2 = new short[nWaveSize];
        bit0_1 = new short[nWaveSize];
        bit0_2 = new short[nWaveSize];

        int i;
        for (i = 0; i < c; i++) {
            bit1_1[i] = mod;
            bit1_2[i] = Short.MIN_VALUE;

            bit0_1[i] = mod;
            bit0_2[i] = Short.MIN_VALUE;
        }

        for (i = c; i < nWaveSize; i++) {
            bit1_1[i] = Short.MIN_VALUE;
            bit1_2[i] = mod;

            bit0_1[i] = mod;
            bit0_2[i] = Short.MIN_VALUE;
        }
        
        // Traced for nWaveSize 8 and c 4: bit1_1 becomes max, full, full, max, min, full low, full
        // low, min, and bit1_2 is the same with the signs swapped.
        bit1_1[c - 1] = max;
        bit1_1[0] = max;
        bit1_1[nWaveSize - 1] = min;
        bit1_1[c] = min;

        bit1_2[c - 1] = min;
        bit1_2[0] = min;
        bit1_2[nWaveSize - 1] = max;
        bit1_2[c] = max;

        // The zero shapes keep one level throughout and soften only their first and last samples.
        bit0_1[nWaveSize - 1] = max;
        bit0_1[0] = max;

        bit0_2[nWaveSize - 1] = min;
        bit0_2[0] = min;
    }

    /**
     * Fill Lead Guide Data
     * 
     * @param buf
     * @param index
     * @param offset
     * */
    protected int FillLeadGuideData(short buf[], int index, int offset) {
        return FillGuideData(buf, index, offset, BIT1);
    }

    /**
     * Fill Back Guide Data
     * 
     * @param buf
     * @param index
     * @param offset
     * */
    protected int FillBackGuideData(short buf[], int index, int offset) {
        return FillGuideData(buf, index, offset, BIT0);
    }

    /**
     * Writes offset modules of guide signal and returns the new index. A var other than BIT0 or
     * BIT1 writes nothing. header is 1 when the preceding sample is positive, so the first module
     * starts at the opposite level.
     */
    protected int FillGuideData(short buf[], int index, int offset, int var) {
        // Continue from the polarity of the previous sample
        int header = ((index > 0 && buf[index - 1] > 0) ? 1 : 0);
        short[] tmp1 = null;
        short[] tmp2 = null;

        if (var == BIT0) {
            for (int i = 0; i < offset; i++) {
                // Alternates constant-level zero modules. After a positive sample header is 1, so
                // i=0 picks the low bit0_2 and i=1 picks the high bit0_1.
                if ((i & 1) == header) {
                    tmp1 = bit0_1;
                } else {
                    tmp1 = bit0_2;
                }
                System.arraycopy(tmp1, 0, buf, index, tmp1.length);
                index += tmp1.length;
            }
        } else if (var == BIT1) {
            // Repeating one shape still flips at every boundary, because bit1_1 starts high and
            // ends low and bit1_2 does the reverse.
            if (header == 1) {
                tmp2 = bit1_2;
            } else {
                tmp2 = bit1_1;
            }
            
            for (int i = 0; i < offset; i++) {
                System.arraycopy(tmp2, 0, buf, index, tmp2.length);
                index += tmp2.length;
            }
        }

        return index;
    }

    /**
     * AC 編碼單個 Bit
     * 
     * @param buf
     * @param index
     * @param var
     * */
    protected int ACEncodeBit(short buf[], int index, int var) {
        // Copies one module for var, where any non-zero value counts as 1, and returns index plus
        // the module length. After a positive sample it uses the shape that starts low; otherwise,
        // including at index 0, it uses the one that starts high.
        int moduleWaveSize = 0;
        if (var != 0) { // bit one
            short[] waveForm1 = bit1_1;
            if ((index > 0) && (buf[index - 1] > 0)) {
                waveForm1 = bit1_2;
            }
            System.arraycopy(waveForm1, 0, buf, index, waveForm1.length);
            moduleWaveSize = waveForm1.length;
        } else { // bit zero
            short[] waveForm0 = bit0_1;
            if ((index > 0) && (buf[index - 1] > 0)) {
                waveForm0 = bit0_2;
            }
            System.arraycopy(waveForm0, 0, buf, index, waveForm0.length);
            moduleWaveSize = waveForm0.length;    
        }
        return index + moduleWaveSize;
    }

    /**
     * AC 編碼單個 Byte
     * 
     * @param buf output
     * @param index length
     * @param val
     * */
    protected int ACEncodeByte(short buf[], int index, byte val) {
        if (buf == null) {
            return index;
        }

        // Each byte takes 11 modules: start bit 0, eight data bits least significant first,
        // parity, then stop bit 1. E.g. 0x07 sends 0, then 1,1,1,0,0,0,0,0, then parity 1 because
        // three ones were counted, then 1.
        int onesCount = 0;
        int i;
        index = ACEncodeBit(buf, index, BIT0);
        for (i = 0; i < 8; i++) {
            int var = ((val >> i) & 0x01);

            index = ACEncodeBit(buf, index, var);
            onesCount += var;
        }

        // Even parity bit, then stop bit
        boolean isOneParity = ((onesCount & 0x01) == 1);
        index = ACEncodeBit(buf, index, (isOneParity) ? 1 : 0);
        index = ACEncodeBit(buf, index, 1);

        return index;
    }

    /**
     * Encodes val[0..len-1] in order. A len past val.length throws ArrayIndexOutOfBoundsException.
     */
    protected int ACEncodeByteStream(short buf[], int index, byte val[], int len) {
        if (buf == null) {
            return index;
        }

        for (int i = 0; i < len; i++) {
            index = ACEncodeByte(buf, index, val[i]);
        }
        return index;
    }

    /**
     * AC 編碼 Data
     * 
     * @param buf
     * @param index
     * @param val
     * @param len
     * */
    protected int ACEncodeData(short buf[], int index, byte val[], int len) {
        if (buf == null) {
            return index;
        }
        
        // This order must match LengthOfEncodeData, which callers use to size buf.
        // System.arraycopy throws IndexOutOfBoundsException when buf is too short.
        index = FillLeadGuideData(buf, index, COUNT_PREGUIDE); // 引導頭
        index = ACEncodeByteStream(buf, index, val, len);
        index = ACEncodeByteStream(buf, index, mPaddingChars, mPaddingChars.length);
        index = FillBackGuideData(buf, index, COUNT_POSTGUIDE); // 引導尾
        return index;
    }

    /**
     * Writes len zero samples from index and returns index + len. A zero or negative len writes
     * nothing.
     */
    protected int ACEncodeMuteStream(short buf[], int index, int len) {
        while (len-- > 0) {
            buf[index] = 0;
            index++;
        }
        return index;
    }

    @Override
    public int EncodeData(short buf[], int index, byte val[], int len) {
        return ACEncodeData(buf, index, val, len);
    }

    @Override
    public int EncodeMuteStream(short buf[], int index, int len) {
        return ACEncodeMuteStream(buf, index, len);
    }

    /**
     * 獲取待編碼 Data 長度
     * 
     * @param val
     * */
    @Override
    public int LengthOfEncodeData(byte[] val) {
        // Gives the sample count of ACEncodeData's layout. It uses val.length where EncodeData
        // takes len, so the two agree only when len equals val.length. E.g. module width 8 and 3
        // bytes: 8*(40 + 33 + 110 + 6) = 1512.
        int moduleWaveSize = bit0_1.length;//bit0_1.length is as same as bit1_1.length
        return moduleWaveSize * COUNT_PREGUIDE + moduleWaveSize * val.length * 11
                + moduleWaveSize * mPaddingChars.length * 11 + moduleWaveSize * COUNT_POSTGUIDE;
    }
}
