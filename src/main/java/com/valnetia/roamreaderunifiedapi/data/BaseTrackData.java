package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.Map;

/**
 * Card fields read from one magnetic track (or its chip equivalent).
 */
public class BaseTrackData {
    protected String cardNumber = "";
    protected String cardHolderName = "";
    protected String expirationDate = "";
    protected String serviceCode = "";

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardLast4Digits() {
        return cardNumber.length() > 4 ? cardNumber.substring(cardNumber.length() - 4) : "";
    }

    /** First six and last four digits, the ones between as '*'. */
    public String getRedactedCardNumber() {
        if (cardNumber.length() <= 10) {
            return "";
        }
        StringBuilder redacted = new StringBuilder(cardNumber.substring(0, 6));
        for (int i = 0; i < cardNumber.length() - 10; i++) {
            redacted.append('*');
        }
        return redacted.append(cardNumber.substring(cardNumber.length() - 4)).toString();
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    /** YYMM as on the track. */
    public String getExpirationDate() {
        return expirationDate;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    /**
     * Keyed entry: the encrypted card data also goes under EncryptedTrack, where the swipe path
     * puts its encrypted track, so both reach the host the same way.
     */
    public static void addPackEncryptedTrackData(Map map) {
        Object encrypted = map.get(Parameter.RoamEncryptedEMVdata);
        if (encrypted != null && !map.containsKey(Parameter.EncryptedTrack)) {
            map.put(Parameter.EncryptedTrack, encrypted);
        }
    }

    /** ASCII text of a hex string, or the string itself when it is not hex. */
    static String asText(String value) {
        if (value.length() % 2 == 0 && value.matches("[0-9A-Fa-f]+")) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < value.length(); i += 2) {
                text.append((char) Integer.parseInt(value.substring(i, i + 2), 16));
            }
            return text.toString();
        }
        return value;
    }

    /**
     * Track 2 layout: PAN, separator ('=' in text, 'D' in BCD), YYMM, service code, discretionary
     * data; start and end sentinels and F padding are dropped.
     */
    static BaseTrackData parseTrack2(String track) {
        if (track == null || track.isEmpty()) {
            return null;
        }
        String value = track.toUpperCase();
        if (value.startsWith(";")) {
            value = value.substring(1);
        }
        int separator = value.indexOf('=');
        if (separator < 0) {
            separator = value.indexOf('D');
        }
        if (separator <= 0) {
            return null;
        }
        BaseTrackData data = new BaseTrackData();
        data.cardNumber = value.substring(0, separator);
        String rest = value.substring(separator + 1).replaceAll("[F?]+$", "");
        if (rest.length() >= 4) {
            data.expirationDate = rest.substring(0, 4);
        }
        if (rest.length() >= 7) {
            data.serviceCode = rest.substring(4, 7);
        }
        return data;
    }
}
