// Stand-in for the BBPOS swiper library's SwiperController (outside code, not on Maven Central): no swiper is ever present.
package com.bbpos.swiper;

import android.content.Context;

import java.util.HashMap;

public class SwiperController {

    public enum SwiperControllerState {
        STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING
    }

    public enum DecodeResult {
        DECODE_SWIPE_FAIL, DECODE_TAP_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_CARD_NOT_SUPPORTED
    }

    public interface SwiperStateChangedListener {
        void onCardSwipeDetected();

        void onDecodeCompleted(HashMap decodeData);

        void onDecodeError(DecodeResult decodeResult);

        void onDevicePlugged();

        void onDeviceUnplugged();

        void onError(String errorString);

        void onGetKsnCompleted(String ksnString);

        void onInterrupted();

        void onNoDeviceDetected();

        void onSwiperHere(boolean swiperPresent);

        void onTimeout();

        void onWaitingForCardSwipe();

        void onWaitingForDevice();
    }

    private static SwiperController instance;

    private final SwiperStateChangedListener listener;
    private SwiperControllerState state = SwiperControllerState.STATE_WAITING_FOR_DEVICE;

    private SwiperController(SwiperStateChangedListener listener) {
        this.listener = listener;
    }

    public static synchronized SwiperController createInstance(Context context, SwiperStateChangedListener listener) {
        if (instance != null) {
            throw new IllegalStateException("SwiperController instance already exists");
        }
        instance = new SwiperController(listener);
        return instance;
    }

    public static synchronized SwiperController getInstance() {
        return instance;
    }

    public static String getSwiperAPIVersion() {
        return "stub";
    }

    public static String packEncTrackData(String formatId, String encTrack, String partialTrack) {
        return "";
    }

    public void deleteSwiper() {
        synchronized (SwiperController.class) {
            instance = null;
        }
    }

    public String getSwiperKsn() {
        listener.onNoDeviceDetected();
        return null;
    }

    public String getSwiperFirmwareVersion() {
        return null;
    }

    public SwiperControllerState getSwiperControllerState() {
        return state;
    }

    /**
     * Always false here; the library reports whether a swiper is attached.
     */
    public boolean isDevicePresent() {
        return false;
    }

    public void isSwiperHere() {
        listener.onSwiperHere(false);
    }

    /**
     * Only calls onNoDeviceDetected; the library would start listening for a swipe.
     */
    public void startSwiper() {
        listener.onNoDeviceDetected();
    }

    public void stopSwiper() {
        state = SwiperControllerState.STATE_WAITING_FOR_DEVICE;
    }

    /**
     * These setters ignore their arguments, which the library uses to configure detection,
     * charge-up and swipe timing.
     */
    public void setDetectDeviceChange(boolean detect) {
    }

    public void setFskRequired(boolean required) {
    }

    public void setSwipeTimeout(double seconds) {
    }

    public void setChargeUpTime(double seconds) {
    }

    public void setKsnChargeUpTime(double seconds) {
    }
}
