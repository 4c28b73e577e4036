/*
 * Encodes and decodes a framed protocol: STX, a version byte, a 16-bit big-endian frame length, a
 * TLV body, an XOR LRC over the body, and ETX. createCommPacket builds a whole frame in one call.
 * Decoding goes through analyseCommData, a byte-at-a-time state machine whose state and partial
 * body live in the instance, so a frame split across several calls resumes where the last call
 * stopped. After it returns 1, the parsed body is read with getTLV. After it returns 0,
 * GetLastError tells an error apart from a stream that simply ran out.
 */
package com.alnolix.usb.parser;

import android.util.Log;

import com.alnolix.usb.util.BytesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommPackage {

    private static final String TAG = "UsbManager_CommPackage";
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte ETB = 0x17;

    private static final byte DEFAULT_VERSION = 0x01;

    private byte[] packData = null;
    private byte frameSTX = STX;
    private byte frameETX = 0x00;
    private byte frameVersion = 0x00;
    private int frameLength = 0x0000;
    private byte frameLRC = 0x00;
    private TLV tlvPackage = null;
    /**
     * 0 while decoding is fine; otherwise the negative code of the last failed check (-1 STX, -2
     * version, -3 length, -4 LRC, -5 ETX), reset to 0 only when a new STX is accepted.
     */
    private int mError = 0;

    /**
     * Body bytes collected so far for the current frame; cleared once a new length has been read,
     * and it never grows past frameLength.
     */
    private ArrayList<Byte> frameDataList = new ArrayList<Byte>();
    /**
     * Decoder position kept between calls; it goes back to STATE_STX after an error, after a
     * complete frame, or through resetFrameState.
     */
    private FrameState curFrameState = FrameState.STATE_STX;

    /**
     * Unboxes the list into a new array for logging; a null list gives an empty array.
     */
    private static byte[] toBytes(List<Byte> list) {
        if (list == null) {
            return new byte[]{};
        }
        byte[] result = new byte[list.size()];
        int index = 0;
        for (Byte byt : list) {
            result[index++] = byt;
        }
        return result;
    }

    protected int GetLastError() {
        return mError;
    }

    /**
     * Consumes bytes from the stream until one complete frame has been parsed,
     * an error occurs or the stream is empty. Returns 1 when a frame is complete.
     */
    protected int analyseCommData(ArrayList<Byte> dataStream) {
        Log.d(TAG, "analyseCommData curFrameState: " + curFrameState + ", dataSize: " + dataStream.size());
        boolean frameSuccess = false;
        // Each pass consumes at most one byte and advances at most one state, and the loop stops
        // at the first finished frame, so bytes after a frame's ETX stay in the stream for the
        // next call.
        while (dataStream.size() != 0) {
            switch (curFrameState) {
                case STATE_STX:
                    Log.d(TAG, "STATE_STX");
                    if (dataStream.get(0) != STX) {
                        Log.d(TAG, "STX is wrong!");
                        mError = -1;
                        // The rejected byte is not removed, so it is still at the front of the
                        // stream when the method returns.
                        break;
                    }
                    // Accepting STX starts a fresh frame, so the previous frame's fields, TLV and
                    // error code are cleared here.
                    frameSTX = dataStream.get(0);
                    dataStream.remove(0);
                    frameETX = 0;
                    frameVersion = 0;
                    frameLength = 0;
                    frameLRC = 0;
                    tlvPackage = null;
                    mError = 0;
                    curFrameState = FrameState.STATE_VER;
                    break;

                case STATE_VER:
                    Log.d(TAG, "STATE_VER");
                    if (dataStream.get(0) != DEFAULT_VERSION) {
                        Log.d(TAG, "VER is wrong!");
                        mError = -2;
                        break;
                    }
                    frameVersion = dataStream.get(0).byteValue();
                    dataStream.remove(0);
                    curFrameState = FrameState.STATE_FRAMELENGTH_HI;
                    break;

                case STATE_FRAMELENGTH_HI:
                    Log.d(TAG, "STATE_FRAMELENGTH_HI");
                    frameLength = 0;
                    // The mask keeps only the low 8 bits of the sign-extended byte, so 0x81 gives
                    // 0x8100 rather than a negative value.
                    frameLength = (frameLength | ((dataStream.get(0) << 8) & 0xFF00));
                    dataStream.remove(0);
                    curFrameState = FrameState.STATE_FRAMELENGTH_LO;
                    break;

                case STATE_FRAMELENGTH_LO:
                    Log.d(TAG, "FRAMELENGTH_LO");
                    frameLength = (frameLength | (dataStream.get(0) & 0x00FF));
                    // Example: a high byte of 0x01 and a low byte of 0x02 give 258; the largest
                    // length accepted below is 65534.
                    frameLength = frameLength & 0xFFFF;
                    Log.d(TAG, "frameLength=" + frameLength);
                    if (frameLength < 0 || frameLength > 65534) {
                        Log.d(TAG, "FrameLength is wrong!");
                        mError = -3;
                        break;
                    } else {
                        dataStream.remove(0);
                        frameDataList.clear();
                        curFrameState = FrameState.STATE_FRAMEDATA;
                        break;
                    }
                case STATE_FRAMEDATA:
                    Log.d(TAG, "STATE_FRAMEDATA");
                    // The LRC is the XOR of the body bytes only, without header, LRC or ETX; a
                    // zero length moves straight to the LRC state without consuming a byte.
                    if (frameDataList.size() < frameLength) {
                        frameLRC ^= dataStream.get(0).byteValue();
                        frameDataList.add(dataStream.get(0));
                        dataStream.remove(0);
                    }

                    if (frameDataList.size() == frameLength) {
                        Log.d(TAG, "STATE_FRAMEDATA--read all data=" + frameDataList.size());
                        curFrameState = FrameState.STATE_FRAMELRC;
                    }
                    break;

                case STATE_FRAMELRC:
                    Log.d(TAG, "STATE_FRAMELRC");

                    byte compareLRC = dataStream.get(0).byteValue();

                    dataStream.remove(0);
                    Log.d(TAG, " frameLRC:" + (frameLRC & 0xFF) + " compareLRC:" + (compareLRC & 0xFF));

                    // Unlike the other checks, a mismatch has already consumed the offending byte.
                    if (frameLRC != compareLRC) {
                        Log.e(TAG, "FrameLRC is wrong!");
                        mError = -4;
                        break;
                    }
                    Log.d(TAG, "parse frame TLV data: " + BytesUtil.toHexString(toBytes(frameDataList)) + ", frameLength: " + frameLength);
                    tlvPackage = new TLV(frameDataList);
                    frameLRC = 0;
                    curFrameState = FrameState.STATE_FRAMEETX;
                    break;

                case STATE_FRAMEETX:
                    Log.d(TAG, "STATE_FRAMEETX");
                    if (dataStream.get(0) != ETX) {
                        Log.d(TAG, "ETX is wrong!");
                        mError = -5;
                        break;
                    }

                    frameETX = dataStream.get(0).byteValue();
                    dataStream.remove(0);
                    Log.d(TAG, "DataList size=" + dataStream.size());
                    frameSuccess = true;
                    curFrameState = FrameState.STATE_STX;
                    break;
            }
            // Any error returns the decoder to STATE_STX so the next call looks for a new frame
            // start.
            if (mError != 0) {
                Log.d(TAG, "analyseCommData error, mError=" + mError);
                curFrameState = FrameState.STATE_STX;
                break;
            } else if (frameSuccess) {
                Log.d(TAG, "analyseCommData parse frame success!");
                break;
            }
        }

        return frameSuccess ? 1 : 0;
    }

    /**
     * Only the state is reset; the partial body and the error code stay until the next STX is
     * accepted.
     */
    public void resetFrameState() {
        curFrameState = FrameState.STATE_STX;
    }

    protected TLV getTLV() {
        return tlvPackage;
    }

    /** XOR checksum over len bytes starting at offset, bounded by the array length. */
    private static byte CalcLRC(byte[] data, int offset, int len) {
        byte lrc = 0x00;
        int totalLen = offset + len;
        for (int index = offset; index < data.length && index < totalLen; index++) {
            lrc ^= data[index];
        }
        return lrc;
    }

    /**
     * Builds a frame: STX, version, frame length (2 bytes), TLV (type, 2-byte length, data), LRC, ETX.
     */
    public static byte[] createCommPacket(byte type, byte[] tlvData) {
        Log.d(TAG, "createCommPacket tlvType: " + type + ", tlvData: " + BytesUtil.toHexString(tlvData));
        int frameLenth;
        // The frame length counts the TLV header (type plus two length bytes) and the data; the
        // six extra array bytes are STX, version, two length bytes, LRC and ETX.
        if (tlvData == null) {
            frameLenth = 3 + 0;
        } else {
            frameLenth = 3 + tlvData.length;
        }

        byte[] result = new byte[(frameLenth + 6)];

        result[0] = STX;
        result[1] = DEFAULT_VERSION;
        result[2] = (byte) ((frameLenth >> 8) & 0xFF);
        result[3] = (byte) (frameLenth & 0xFF);
        result[4] = type;
        int curIndex = 7;
        if (tlvData == null) {
            result[5] = 0x00;
            result[6] = 0x00;
        } else {
            result[5] = (byte) ((tlvData.length >> 8) & 0xFF);
            result[6] = (byte) (tlvData.length & 0xFF);
            System.arraycopy(tlvData, 0, result, 7, tlvData.length);
            curIndex = tlvData.length + 7;
        }
        // Example: with 2 data bytes, frameLenth is 5 and the array has 11 bytes, with data at
        // 7–8, the LRC at 9 over indices 4–8, and ETX at 10; with null data the array has 9 bytes
        // and the LRC is at 7.
        int lrcIndex = curIndex + 1;
        result[curIndex] = CalcLRC(result, 4, frameLenth);
        result[lrcIndex] = ETX;

        Log.d(TAG, "createCommPacket packet data = " + BytesUtil.toHexString(result));
        return result;
    }

    /**
     * Decoder states in the order their bytes arrive.
     */
    private enum FrameState {
        STATE_STX,
        STATE_VER,
        STATE_FRAMELENGTH_HI,
        STATE_FRAMELENGTH_LO,
        STATE_FRAMEDATA,
        STATE_FRAMELRC,
        STATE_FRAMEETX;
    }
}
