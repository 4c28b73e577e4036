package com.valnetia.roamreaderunifiedapi.utils;

import java.nio.charset.StandardCharsets;

/**
 * Hex text helpers for command building and reply parsing.
 */
public class HexUtils {
    /** ASCII text as uppercase hex, e.g. "AB" gives "4142". */
    public static String convertASCII2HexaDecimal(String text) {
        if (text == null) {
            return "";
        }
        return ByteUtils.byteArray2HexString(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Hex text as ASCII, e.g. "4142" gives "AB". */
    public static String convertHexToString(String hex) {
        if (hex == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString();
    }

    /** XOR of all bytes of the hex text, as two hex digits. */
    public static String calculateLrc(String hex) {
        int lrc = 0;
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            lrc ^= Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return String.format("%02X", lrc);
    }

    /** Big-endian unsigned value of up to four bytes. */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
