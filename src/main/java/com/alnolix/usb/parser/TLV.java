/*
 * Holds one type-length-value record: a type byte, a length and the value bytes, either parsed
 * from a decoded frame body or set through the setters.
 */
package com.alnolix.usb.parser;

import java.util.ArrayList;

public class TLV {

    private static final String TAG = "UsbManager_TLV";
    public static final byte TLV_TYPE_PAR = 0x10;
    public static final byte TLV_TYPE_DATA = 0x11;
    public static final byte TLV_TYPE_MESSAGE = 0x12;
    public static final byte TLV_TYPE_DEBUG = 0x13;
    public static final byte TLV_TYPE_ACK = 0x14;
    public static final byte TLV_TYPE_NAK = 0x15;
    public static final byte TLV_TYPE_CANCEL = 0x16;

    private byte mType = 0x00;
    private int mLength = 0;
    private byte[] mData = new byte[0];

    /** Parses type (1 byte), big-endian length (2 bytes) and the value bytes that follow. */
    public TLV(ArrayList<Byte> data) {
        // Fewer than 3 bytes leaves type 0, length 0 and an empty value.
        if (data == null || data.size() < 3) return;
        mType = data.get(0).byteValue();

        mLength = data.get(1).byteValue();
        // Example: length bytes 0x01 and 0x02 give 258; the masks drop the sign extension of each
        // byte.
        mLength = ((mLength << 8) & 0xFF00) | (data.get(2).byteValue() & 0x00FF);
        mData = new byte[mLength];
        for (int i = 0; i < mLength; i++) {
            // If the list holds fewer value bytes than the length states, the rest of mData stays
            // zero.
            if ((i + 3) >= data.size()) break;
            mData[i] = data.get(i + 3).byteValue();
        }
    }

    public byte getType() {
        return mType;
    }

    public void setType(byte type) {
        mType = type;
    }

    public int getLength() {
        return mLength;
    }

    public void setLength(int length) {
        mLength = length;
    }

    public byte[] getData() {
        return mData;
    }

    public void setdata(byte[] data) {
        if (data == null) return;
        // The value is copied, so later changes to the caller's array do not reach this record.
        mLength = (short) data.length;
        mData = new byte[data.length];
        for (int i = 0; i < mLength; i++) {
            mData[i] = data[i];
        }
    }
}
