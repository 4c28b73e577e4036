package com.valnetia.roamreaderunifiedapi.constants;

import com.bbpos.swiper.SwiperController;

/**
 * State of the link to a reader after an open.
 */
public enum DeviceStatus {
    OPEN_DEVICE_SUCCESS,
    OPEN_DEVICE_FAILED,
    UNKNOWN;

    /**
     * Maps the return value of the transport's openDevice: 0 is open (or already open), a
     * negative value a failed open.
     */
    public static DeviceStatus getReaderState(int openResult) {
        if (openResult == 0) {
            return OPEN_DEVICE_SUCCESS;
        }
        // Only nonzero results reach here: positive ones are neither success nor failure, so 1
        // gives UNKNOWN, while -3 gives OPEN_DEVICE_FAILED.
        return openResult < 0 ? OPEN_DEVICE_FAILED : UNKNOWN;
    }

    /**
     * Maps the swiper library's state: any state but waiting for the device means it is there.
     */
    public static DeviceStatus getReaderState(SwiperController.SwiperControllerState state) {
        // No state at all is not treated as a failed open.
        if (state == null) {
            return UNKNOWN;
        }
        return state == SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE
                ? OPEN_DEVICE_FAILED : OPEN_DEVICE_SUCCESS;
    }
}
