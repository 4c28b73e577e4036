package com.valnetia.roamreaderunifiedapi.data;

/**
 * EMV tag 57, track 2 equivalent data in BCD hex.
 */
public class Track2EquivalentData extends BaseTrackData {
    /**
     * Returns a BaseTrackData, not a Track2EquivalentData; it is the same parse as swiped track 2.
     */
    public static BaseTrackData parse(String track) {
        return parseTrack2(track);
    }
}
