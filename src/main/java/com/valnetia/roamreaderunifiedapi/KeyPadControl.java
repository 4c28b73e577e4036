/*
 * Keypad commands as an abstract class with no fields or concrete methods, so each reader model
 * supplies every operation. Each result comes back through a DeviceResponseHandler.
 * AutoDetectDeviceManager.getKeypadControl returns null until a model is detected.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

/**
 * Keypad commands of readers with a keypad: PIN entry, keyed card data, tip and zip code.
 */
public abstract class KeyPadControl {

    /** Whether the cardholder may skip PIN entry, and with which key. */
    public enum PinByPassOption {
        PinByPassOptionDefault,
        PinByPassOptionNotAllowed,
        PinByPassOptionAllowedEnterKey,
        PinByPassOptionAllowedRedKey
    }

    /**
     * keyPressTimeout is a boxed Integer; its unit is not fixed by this declaration.
     */
    public abstract void captureKeyPress(Integer keyPressTimeout, DeviceResponseHandler handler);

    public abstract void collectKeyedCardData(DeviceResponseHandler handler);

    public abstract void collectKeyedCardDataOnGuard(DeviceResponseHandler handler);

    /**
     * These overloads add a KeyedData argument to the plain forms above.
     */
    public abstract void collectKeyedCardData(KeyedData keyedData, DeviceResponseHandler handler);

    public abstract void collectKeyedCardDataOnGuard(KeyedData keyedData, DeviceResponseHandler handler);

    public abstract void collectTipAmount(DeviceResponseHandler handler);

    public abstract void collectZipCode(DeviceResponseHandler handler);

    /**
     * The PIN prompts take text fields as Strings, maxNumberofPINDigits among them, and pinTimeout
     * as a separate Integer.
     */
    public abstract void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormatCode,
            String provideNKIT, String maxNumberofPINDigits, Boolean piSAuthenticationRequired, Integer pinTimeout,
            DeviceResponseHandler handler);

    /**
     * This form takes timeouts two ways, as pinTimeOutMin and pinTimeOutSec strings and as
     * pinTimeout. How they combine is left to each implementation.
     */
    public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String provideNKIT,
            String pinTimeOutMin, String pinTimeOutSec, String maxNumberofPINDigits, Boolean piSAuthenticationRequired,
            Integer pinTimeout, DeviceResponseHandler handler);

    /**
     * Same as the overload above, with a PinByPassOption added.
     */
    public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String provideNKIT,
            String pinTimeOutMin, String pinTimeOutSec, String maxNumberofPINDigits, Boolean piSAuthenticationRequired,
            Integer pinTimeout, PinByPassOption pinByPass, DeviceResponseHandler handler);

    /**
     * This form drops provideNKIT but keeps pinByPass.
     */
    public abstract void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageCode, String pinTimeOutMin,
            String pinTimeOutSec, String maxNumberofPINDigits, Boolean piSAuthenticationRequired, Integer pinTimeout,
            PinByPassOption pinByPass, DeviceResponseHandler handler);
}
