package com.valnetia.roamreaderunifiedapi.utils;

/**
 * Reads EMV tag values the app acts on.
 */
public class EMVTagHelper {
    /** Cryptogram type in bits 8-7 of tag 9F27 (EMV Book 3). */
    public enum CryptogramInformationData {
        AAC, TC, ARQC, RFU
    }

    /** The cryptogram type of a 9F27 value in hex; null when the value is not hex. */
    public static CryptogramInformationData getCryptogramInformationDataEnum(String cidHex) {
        if (cidHex == null || !cidHex.matches("[0-9A-Fa-f]{2}")) {
            return null;
        }
        switch ((Integer.parseInt(cidHex, 16) >> 6) & 0x03) {
            case 0:
                return CryptogramInformationData.AAC;
            case 1:
                return CryptogramInformationData.TC;
            case 2:
                return CryptogramInformationData.ARQC;
            default:
                return CryptogramInformationData.RFU;
        }
    }
}
