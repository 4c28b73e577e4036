// Stand-in for the card network's thin-client helpers (outside code, not served).
package com.visa.vac.tc.emvconverter;

public final class Utils {
    private Utils() {
    }

    /** A tag as four upper-case hex digits. */
    public static String shortToString(short value) {
        return String.format("%04X", value & 0xFFFF);
    }

    /**
     * Keeps the last character, so "0000" gives "0" and "00A1" gives "A1".
     */
    public static String trimLeadingZero(String text) {
        int start = 0;
        while (start < text.length() - 1 && text.charAt(start) == '0') {
            start++;
        }
        return text.substring(start);
    }

    public static String getHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    /** A one-byte-length TLV of a hex tag. */
    public static byte[] toTlv(String tag, byte[] value) {
        int tagLength = tag.length() / 2;
        byte[] tlv = new byte[tagLength + 1 + value.length];
        for (int i = 0; i < tagLength; i++) {
            tlv[i] = (byte) Integer.parseInt(tag.substring(2 * i, 2 * i + 2), 16);
        }
        // The length takes a single byte, so the value must be shorter than 256 bytes.
        tlv[tagLength] = (byte) value.length;
        System.arraycopy(value, 0, tlv, tagLength + 1, value.length);
        return tlv;
    }

    public static void arrayCopy(byte[] src, short srcOffset, byte[] dest, short destOffset, short length) {
        System.arraycopy(src, srcOffset, dest, destOffset, length);
    }
}
