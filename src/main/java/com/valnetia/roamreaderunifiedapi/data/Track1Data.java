package com.valnetia.roamreaderunifiedapi.data;

/**
 * Track 1: format code B, PAN, '^', name, '^', YYMM, service code (text or its ASCII hex).
 */
public class Track1Data extends BaseTrackData {
    public static BaseTrackData parse(String track) {
        if (track == null || track.isEmpty()) {
            return null;
        }
        String value = asText(track);
        if (value.startsWith("%")) {
            value = value.substring(1);
        }
        if (value.startsWith("B") || value.startsWith("b")) {
            value = value.substring(1);
        }
        String[] fields = value.split("\\^", -1);
        if (fields.length < 3 || fields[0].isEmpty()) {
            return null;
        }
        Track1Data data = new Track1Data();
        data.cardNumber = fields[0].trim();
        data.cardHolderName = fields[1].trim();
        String rest = fields[2];
        if (rest.length() >= 4) {
            data.expirationDate = rest.substring(0, 4);
        }
        if (rest.length() >= 7) {
            data.serviceCode = rest.substring(4, 7);
        }
        return data;
    }
}
