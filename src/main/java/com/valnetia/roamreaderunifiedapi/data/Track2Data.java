package com.valnetia.roamreaderunifiedapi.data;

/**
 * Track 2 as swiped or read contactless (text or BCD).
 */
public class Track2Data extends BaseTrackData {
    /**
     * Returns a BaseTrackData, not a Track2Data; it is the same parse as tag 57.
     */
    public static BaseTrackData parse(String track) {
        return parseTrack2(track);
    }
}
