/*
 * Builds and parses link frames laid out as STX, TYPE, a two-byte big-endian frame number, a
 * two-byte big-endian length, the data, an LRC byte, and ETX for the last frame or ETB when more
 * follow. The building constructor fills the frame fields through createCommPack and keeps the
 * bytes in mData for getPackData. The one-argument constructor parses received bytes through
 * analyseCommData and records the outcome for GetLastError. Both paths fill the same fields read
 * by the getters, and rePackData rebuilds the bytes from whatever those fields hold.
 */
package com.alnolix.audiodriver.comm.link;

@SuppressWarnings("hiding")
public class CommPackage {
    /**
     * Results of analyseCommData. Zero is success, and FRAME_NOT_OVER means a valid ETB frame with
     * more to come.
     */
    public static final int FRAME_SUCCESS = 0;
    public static final int FRAME_STX_ERROR = -1;
    public static final int FRAME_LENGTH_ERROR = -2;
    public static final int FRAME_TYPE_ERROR = -3;
    public static final int FRAME_LRC_ERROR = -4;
    public static final int FRAME_ETX_ERROR = -5;
    public static final int FRAME_IGNORE_ERROR = -6;
    public static final int FRAME_NUMBER_ERROR = -7;
    public static final int FRAME_PROTOCOL_ERROR = -8;
    public static final int FRAME_DATA_ERROR = -9;
    public static final int FRAME_NOT_OVER = -10;
    public static final int FRAME_REPEAT = -11;

    /**
     * These values overlap the FRAME_ codes, e.g. -7 is both BIT_INVAILEDCHAR_ERROR and
     * FRAME_NUMBER_ERROR, so a code alone doesn't show which set it came from.
     */
    public static final int BIT_INVAILEDCHAR_ERROR = -7;
    public static final int BIT_LENGTH_ERROR = -6;
    public static final int BIT_STX_ERROR = -8;
    public static final int BIT_LRC_ERROR = -9;
    public static final int BIT_ETX_ERROR = -10;
    public static final int BIT_INVALID_DATA = -11;

    public static final byte STX     = ((byte)0x02);
    public static final byte ETX     = ((byte)0x03);
    public static final byte ETB     = ((byte)0x17);//Start next frame

    public static final byte ACK         = ((byte)0x41);   // 'A'
    public static final byte NAK         = ((byte)0x4E);   // 'N'
    public static final byte DATA        = ((byte)0x44);   // 'D'
    public static final byte PARAMATER   = ((byte)0x50);   // 'P'
    public static final byte CANCEL      = ((byte)0x43);   // 'C'
    public static final byte SHUTDOWN    = ((byte)0x53);   // 'S'
    public static final byte MESSAGE     = ((byte)0x4D);   // 'M'

    /**
     * The frame types analyseCommData accepts; any other TYPE byte gives FRAME_TYPE_ERROR.
     */
    public final static byte[] COMMPACKTYPE = {
        ACK, NAK, DATA, PARAMATER, CANCEL, SHUTDOWN, MESSAGE
    };

    private byte frameSTX = STX;
    private byte frameETX = 0;
    private short frameNumber = 0;    
    private int frameLength = 0;
    private byte frameType = 0;
    private byte frameLRC = 0;
    private byte FRAMEDATA[] = null;
    /**
     * Stays null for a parsed frame until rePackData runs, so getPackData returns null before
     * that.
     */
    private byte[] mData = null;   // used by createCommPack()

    /**
     * Stays FRAME_SUCCESS unless the parsing constructor set it.
     */
    private int mError = FRAME_SUCCESS;    
    public int GetLastError() {
        return mError;
    }

    public CommPackage() {

    }

    /**
     * 幀接受 Data 構造(STX[1] + TYPE[1] + NUMBER[2] + LEN_H[1] + LEN_L[1] + DATA[N] + LRC[1] + ETX/ETB[1]) 
     * 
     * @param data Data pack 
     */
    public CommPackage(byte[] data) {
        mError = analyseCommData(data);
    }

    /**
     * 幀構造
     * 
     * @param data 數據 
     * @param type 幀類型 
     * @param num 幀 Number 
     * */
    public CommPackage(byte[] data, byte type, short num, boolean isEndOfStream) {
        createCommPack(data, type, num, isEndOfStream);
    }

    /**
     * XORs len bytes from index and stops early at the end of data; an empty range gives 0. Run
     * over a whole frame from TYPE through LRC, it gives 0 exactly when the LRC matches.
     */
    public static byte CalcLRC(byte data[], int index, int len) {
        int xor = 0;
        final int end = (index + len);
        for (int i = index; i < data.length && i < end; i++) {
            xor ^= data[i];
        }
        return (byte) xor;
    }
    
    /**
     * 幀類型
     * 
     * @param type 
     * @param data 
     */
    protected byte[] createCommPack(byte[] data, byte type, short num, boolean isEndOfStream) {
        frameType = type;
        frameNumber = num;

        if (data != null) {
            FRAMEDATA = data;
            frameLength = (short) data.length;            
        } else {
            FRAMEDATA = null;
            frameLength = 0; 
        }

        // ETX marks the last frame of a stream, and ETB marks that another frame follows.
        if (isEndOfStream) {
            frameETX = ETX;
        } else {
            frameETX = ETB;
        }
        // The LRC is the XOR of TYPE, both number bytes, both length bytes and the data. E.g. type
        // 'D' (0x44), number 1, data {0x10}: 0x44 ^ 0x00 ^ 0x01 ^ 0x00 ^ 0x01 ^ 0x10 = 0x54.
        byte lrc = 0;
        lrc ^= frameType;       // type
        lrc ^= (byte) ((frameNumber >> 8) & 0xff);       // high byte of number.
        lrc ^= (byte) (frameNumber & 0xff);        // low byte of number.        
        lrc ^= (byte) ((frameLength >> 8) & 0xff);       // high byte of length.
        lrc ^= (byte) (frameLength & 0xff);        // low byte of length.        
        if (FRAMEDATA != null) {
            lrc ^= CalcLRC(FRAMEDATA, 0, FRAMEDATA.length);
        }
        frameLRC = lrc;
        // Eight bytes of framing: STX, TYPE, two number bytes, two length bytes, LRC and ETX/ETB.
        // Null data gives an 8-byte frame.
        mData = new byte[frameLength + 8];
        mData[0] = frameSTX;
        int index = 1;
        mData[index++] = frameType;
        
        mData[index++] = (byte) ((frameNumber >> 8) & 0xff);        // high byte of number.
        mData[index++] = (byte) (frameNumber & 0xff);        // low byte of number.
        
        mData[index++] = (byte) ((frameLength >> 8) & 0xff);        // high byte of length.
        mData[index++] = (byte) (frameLength & 0xff);        // low byte of length.
        
        if (FRAMEDATA != null) {
            System.arraycopy(FRAMEDATA, 0, mData, index, FRAMEDATA.length);
            index += FRAMEDATA.length;
        }        
        mData[index] = frameLRC;
        mData[index + 1] = frameETX;

        return mData;
    }

    /**
     * 幀 Data 解析
     * 
     * @param data 數據
     * */
    protected int analyseCommData(byte[] data) {
        // frame data format STX[1]+TYPE[1]+NUMBER[2]+Len[2]+Data[n]+LRC[1]+ETX[1]      
        int nRetValue = 0;
    
        // Find STX
        int index = 0;
        // Bytes before the first STX are skipped. With no STX at all the method returns
        // FRAME_STX_ERROR.
        while (index < data.length) {
            if (data[index] == STX) {
                break;
            }
            index++;
        }
        if (index >= data.length) {
            index = -1;
        }
    
        if (index >= 0) {
            // Eight bytes from STX is the smallest frame, one with no data.
            if (data.length < index + 8) {
                return FRAME_LENGTH_ERROR; 
            }
    
            // LRC covers everything from TYPE up to and including LRC
            int lrcStart = index + 1;
            frameSTX = data[index++];
    
            frameType = data[index++];
            boolean bPassType = false;
            for (int i = 0; i < COMMPACKTYPE.length; i++) {
                if (frameType == COMMPACKTYPE[i]) {
                    bPassType = true;
                    break;
                }
            }
            if (!bPassType) {
                return FRAME_TYPE_ERROR;
            }
    
            // Read big-endian. The mask stops the sign-extended low byte from overwriting the high
            // byte.
            frameNumber = (short) ((data[index++] << 8) & 0xff00);
            frameNumber |= (short) (data[index++] & 0xff);
    
            // Because of the cast to short, a high byte of 0x80 or more makes frameLength
            // negative, which the check below rejects.
            frameLength = (short) ((data[index++] << 8) & 0xff00);
            frameLength |= (short) (data[index++] & 0xff);
            
    
            if (frameLength < 0) {
                return FRAME_LENGTH_ERROR;
            }
            
            // index now sits at the first data byte, and the data plus LRC and ETX must fit. E.g.
            // with STX at 0 and length 1, index is 6, so data needs at least 9 bytes.
            int nLastIndex = index + frameLength + 2;
            if (nLastIndex > data.length) {
                // Data not over
                return FRAME_LENGTH_ERROR;
            }
            
            // copy frame data
            FRAMEDATA = new byte[frameLength];
            System.arraycopy(data, index, FRAMEDATA, 0, frameLength);        
            index += frameLength;
    
            frameLRC = data[index++];
            frameETX = data[index];
            // The LRC is checked on both ETB and ETX frames. The XOR runs from TYPE through LRC over
            // frameLength + 6 bytes and must be 0.
            if (frameETX == ETB) {
                // Packet not over
                int packageLength = frameLength + 6;
                
                // The fields stay filled on this return, so the getters show the ETB frame.
                nRetValue = CalcLRC(data, lrcStart, packageLength);
                if (nRetValue == 0) {
                    return FRAME_NOT_OVER;
                }
                return FRAME_LRC_ERROR;
            } else if (frameETX != ETX) {
                return FRAME_ETX_ERROR;                
            }
            
            if (CalcLRC(data, lrcStart, frameLength + 6) != 0) {
                return FRAME_LRC_ERROR;
            }
            return FRAME_SUCCESS;
            
        }
    
        return FRAME_STX_ERROR;
    }

    public byte getFrameType() {
        return frameType;
    }
    public void setFrameType(byte frameType) {
        this.frameType = frameType;
    }
    public short getFrameNumber() {
        return frameNumber;
    }    
    public int getFrameLength() {
        return frameLength;
    }
    public byte getFrameLRC() {
        return frameLRC;
    }
    /**
     * This value reaches the built bytes only through getPackData and only for ETX frames;
     * rePackData recomputes the LRC and overwrites it.
     */
    public void setFrameLRC(byte frameLRC) {
        this.frameLRC = frameLRC;
    }    
    public byte getSTX() {
        return frameSTX;
    }
    public byte getETX() {
        return frameETX;
    }
    public byte[] getFrameData() {
        return FRAMEDATA;
    }
    /**
     * Null clears the data but leaves frameLength as it was.
     */
    public void setFrameData(byte[] frameData) {
        this.FRAMEDATA = frameData;
        if (frameData != null) {
            this.frameLength = (short) frameData.length;
        }
    }
    /**
     * Rebuilds mData from the current fields, recomputing the LRC and keeping ETX or ETB as now
     * set.
     */
    public byte[] rePackData() {
        return createCommPack(FRAMEDATA, frameType, frameNumber, (frameETX == ETX) ? true : false);
    }
    /**
     * For ETX frames this writes frameLRC into the LRC slot, the second-to-last byte, so a value
     * from setFrameLRC shows in the result. The array returned is mData itself.
     */
    public byte[] getPackData() {
        if ((frameETX == ETX) && (mData != null) && (mData.length >= 2)) {
            mData[mData.length - 2] = getFrameLRC();
        }
        return mData;
    }

}
