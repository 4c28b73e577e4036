/*
 * Translates between the reader library's DeviceCommunicationChannel enum, this API's
 * CommunicationType enum and integer channel codes. It also maps device progress id strings onto
 * ProgressMessage values. Every method is static and no state is kept beyond the log tag, so calls
 * can come in any order. The two channel conversions are not inverses: USB_HID becomes UNKNOWN
 * going in, and UNKNOWN comes back as AUDIOJACK, so a round trip from USB_HID ends at AUDIOJACK.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import com.alnolix.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

/**
 * Holds only static helpers, so nothing here needs an instance.
 */
public class MobyHelper
{
    /**
     * Log tag built from the simple class name, so entries read "MobyHelper". Only
     * getCommunicationType writes with it.
     */
    private static final String TAG = MobyHelper.class.getSimpleName();

    /**
     * Maps a library channel onto the API's transport type. A null dcc throws NullPointerException
     * at the switch, because switching on a null enum reference fails before any case is tried.
     */
    public static CommunicationType getCommunicationType(CommunicationManagerBase.DeviceCommunicationChannel dcc) {
        // Starts as UNKNOWN, so any channel without an assigning case, including USB_HID and any
        // constant not listed, is reported as UNKNOWN.
        CommunicationType ct = CommunicationType.UNKNOWN;
        switch (dcc) {
            // AUDIOJACK and BLUETOOTH map one-to-one onto the API's AudioJack and Bluetooth types.
            case AUDIOJACK:
                ct = CommunicationType.AudioJack;
                break;
            case BLUETOOTH:
                ct = CommunicationType.Bluetooth;
                break;
            // USB_HID leaves ct at UNKNOWN, so only the USB_TLV channel is reported as Usb.
            case USB_HID:
                break;
            // This is the last case, so it needs no break; control leaves the switch after the
            // assignment.
            case USB_TLV:
                ct = CommunicationType.Usb;
        }
        // Every conversion is logged, including UNKNOWN results, which makes unmapped channels
        // visible in the log.
        LogUtils.write(TAG, "getCommunicationType::" + ct);
        return ct;
    }

    /**
     * Reverse mapping from API transport type to library channel. Usb always selects USB_TLV and
     * never USB_HID. A null ct throws NullPointerException at the switch.
     */
    public static CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel(CommunicationType ct) {
        CommunicationManagerBase.DeviceCommunicationChannel channel;
        // Each case assigns channel and breaks, and the default covers every remaining value, so
        // channel is definitely assigned on every path.
        switch (ct) {
            case Bluetooth:
                channel = CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH;
                break;
            case Usb:
                channel = CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV;
                break;
            case AudioJack:
                channel = CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
                break;

            // UNKNOWN and any other type fall back to AUDIOJACK, so callers always get a non-null
            // channel, the same one the explicit AudioJack case gives.
            default:
                channel = CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
        }
        return channel;
    }

    /**
     * Resolves a progress id such as "C00A" or "c00a" to its ProgressMessage by testing each known
     * id in turn with equalsIgnoreCase, so letter case in the hex digits does not matter.
     * Surrounding spaces are not stripped, so " c000" yields Unknown.
     */
    public static ProgressMessage getProgressMessage(String messageId) {
        // Default returned when no branch matches, for example for "c0d3", "c01e" or an empty
        // string.
        ProgressMessage result = ProgressMessage.Unknown;
        // A null messageId throws NullPointerException here, because equalsIgnoreCase is invoked
        // on it. The chain is not sorted by id, and several ids share a result: c018 and c0fb give
        // CardRemoved, c0ff and c01c give PleaseRemoveCard, c0e3 and c0e6 give NotAccepted, c0e7
        // and c0ea give NotAcceptedRemoveCard, and c0e0 and c0ed both give TransactionVoid. Only
        // the first matching branch assigns.
        if (messageId.equalsIgnoreCase("c000"))
            result = ProgressMessage.CardInserted;
        else if (messageId.equalsIgnoreCase("c001"))
            result = ProgressMessage.ApplicationSelectionStarted;
        else if (messageId.equalsIgnoreCase("c002"))
            result = ProgressMessage.ApplicationSelectionCompleted;
        else if (messageId.equalsIgnoreCase("c003"))
            result = ProgressMessage.FirstPinEntryPrompt;
        else if (messageId.equalsIgnoreCase("c004"))
            result = ProgressMessage.RetrytPinEntryPrompt;
        else if (messageId.equalsIgnoreCase("c005"))
            result = ProgressMessage.LasttPinEntryPrompt;
        else if (messageId.equalsIgnoreCase("c006"))
            result = ProgressMessage.PinEntryInProgress;
        else if (messageId.equalsIgnoreCase("c007"))
            result = ProgressMessage.PinEntrySuccessful;
        else if (messageId.equalsIgnoreCase("c008"))
            result = ProgressMessage.PinEntryFailed;
        else if (messageId.equalsIgnoreCase("c009"))
            result = ProgressMessage.ReinsertCard;
        else if (messageId.equalsIgnoreCase("c00a"))
            result = ProgressMessage.ICCErrorSwipeCard;
        else if (messageId.equalsIgnoreCase("c00b"))
            result = ProgressMessage.SwipeErrorReswipeMagStripe;
        else if (messageId.equalsIgnoreCase("c00c"))
            result = ProgressMessage.PleaseInsertCard;
        else if (messageId.equalsIgnoreCase("c00d"))
            result = ProgressMessage.ContactlessTransactionRevertedToContact;
        else if (messageId.equalsIgnoreCase("c00e"))
            result = ProgressMessage.MultipleContactlessCardsDetected;
        else if (messageId.equalsIgnoreCase("c00f"))
            result = ProgressMessage.CardHolderPressedCancelKey;
        else if (messageId.equalsIgnoreCase("c010"))
            result = ProgressMessage.ErrorReadingContactlessCard;
        else if (messageId.equalsIgnoreCase("c011"))
            result = ProgressMessage.ContactlessCardStillInField;
        else if (messageId.equalsIgnoreCase("c012"))
            result = ProgressMessage.FirstEnterNewPINPrompt;
        else if (messageId.equalsIgnoreCase("c013"))
            result = ProgressMessage.ValidateNewPINPrompt;
        else if (messageId.equalsIgnoreCase("c014"))
            result = ProgressMessage.RetryEnterNewPINPrompt;
        else if (messageId.equalsIgnoreCase("c015"))
            result = ProgressMessage.PINChangeFailed;
        else if (messageId.equalsIgnoreCase("c016"))
            result = ProgressMessage.PINChangeEnded;
        else if (messageId.equalsIgnoreCase("c017"))
            result = ProgressMessage.ContactlessInterfaceFailedTryContact;
        else if (messageId.equalsIgnoreCase("c019"))
            result = ProgressMessage.CardHolderLanguageChoice;
        else if (messageId.equalsIgnoreCase("c01a"))
            result = ProgressMessage.PleaseSeePhone;
        else if (messageId.equalsIgnoreCase("c01b"))
            result = ProgressMessage.PresentCardAgain;
        else if (messageId.equalsIgnoreCase("c01d"))
            result = ProgressMessage.DeprecatedCommand;
        else if ((messageId.equalsIgnoreCase("c018")) || (messageId.equalsIgnoreCase("c0fb")))
            result = ProgressMessage.CardRemoved;
        else if (messageId.equalsIgnoreCase("c0fc"))
            result = ProgressMessage.CardBlocked;
        else if (messageId.equalsIgnoreCase("c0fd"))
            result = ProgressMessage.NotAuthorized;
        else if (messageId.equalsIgnoreCase("c0fe"))
            result = ProgressMessage.CompleteCardRemove;
        else if ((messageId.equalsIgnoreCase("c0ff")) || (messageId.equalsIgnoreCase("c01c")))
            result = ProgressMessage.PleaseRemoveCard;
        else if (messageId.equalsIgnoreCase("c0fa"))
            result = ProgressMessage.InsertOrSwipeCard;
        else if (messageId.equalsIgnoreCase("c0f0"))
            result = ProgressMessage.AmountExceedLimitContactlessInterfaceDisabled;
        else if (messageId.equalsIgnoreCase("c0e0"))
            result = ProgressMessage.TransactionVoid;
        else if (messageId.equalsIgnoreCase("c0e1"))
            result = ProgressMessage.CardReadOkRemoveCard;
        else if (messageId.equalsIgnoreCase("c0f1"))
            result = ProgressMessage.EnterCardNumberOrSwipeCard;
        else if (messageId.equalsIgnoreCase("c0f2"))
            result = ProgressMessage.EnterCardNumberOrInsertOrSwipeCard;
        else if (messageId.equalsIgnoreCase("c0f3"))
            result = ProgressMessage.EnterExpiryDate;
        else if (messageId.equalsIgnoreCase("c0f4"))
            result = ProgressMessage.EnterSecurityCode;
        else if (messageId.equalsIgnoreCase("c0f5"))
            result = ProgressMessage.IncorrrectCardNumber;
        else if (messageId.equalsIgnoreCase("c0f6"))
            result = ProgressMessage.IncorrectExpirationDate;
        else if (messageId.equalsIgnoreCase("c0f7"))
            result = ProgressMessage.USDebit;
        else if (messageId.equalsIgnoreCase("c0f8"))
            result = ProgressMessage.ProcessingTransaction;
        else if (messageId.equalsIgnoreCase("c0f9"))
            result = ProgressMessage.CardExpired;
        else if (messageId.equalsIgnoreCase("c0e2"))
            result = ProgressMessage.CardHolderBypassedPIN;
        else if ((messageId.equalsIgnoreCase("c0e3")) || (messageId.equalsIgnoreCase("c0e6")))
            result = ProgressMessage.NotAccepted;
        else if (messageId.equalsIgnoreCase("c0e4"))
            result = ProgressMessage.ProcessingDoNotRemoveCard;
        else if (messageId.equalsIgnoreCase("c0e5"))
            result = ProgressMessage.Authorizing;
        else if ((messageId.equalsIgnoreCase("c0e7")) || (messageId.equalsIgnoreCase("c0ea")))
            result = ProgressMessage.NotAcceptedRemoveCard;
        else if (messageId.equalsIgnoreCase("c0e8"))
            result = ProgressMessage.CardError;
        else if (messageId.equalsIgnoreCase("c0e9"))
            result = ProgressMessage.CardErrorRemoveCard;
        else if (messageId.equalsIgnoreCase("c0eb"))
            result = ProgressMessage.Cancelled;
        else if (messageId.equalsIgnoreCase("c0ec"))
            result = ProgressMessage.CancelledRemoveCard;
        else if (messageId.equalsIgnoreCase("c0ed"))
            result = ProgressMessage.TransactionVoid;
        else if (messageId.equalsIgnoreCase("c0ee"))
            result = ProgressMessage.TransactionVoidRemoveCard;
        else if (messageId.equalsIgnoreCase("c0ef"))
            result = ProgressMessage.UnknownAID;
        else if (messageId.equalsIgnoreCase("c0d0"))
            result = ProgressMessage.Approved;
        else if (messageId.equalsIgnoreCase("c0d1"))
            result = ProgressMessage.CompleteRemoveCard;
        else if (messageId.equalsIgnoreCase("c0d2"))
            result = ProgressMessage.Complete;
        else if (messageId.equalsIgnoreCase("c0b1"))
            result = ProgressMessage.WaitChipCard;
        else if (messageId.equalsIgnoreCase("c0b2"))
            result = ProgressMessage.WaitSwipeCard;
        else if (messageId.equalsIgnoreCase("c0b3"))
            result = ProgressMessage.WaitChipAndSwipe;
        else if (messageId.equalsIgnoreCase("c0b4"))
            result = ProgressMessage.WaitTapCard;
        else if (messageId.equalsIgnoreCase("c0b5"))
            result = ProgressMessage.WaitChipAndTap;
        else if (messageId.equalsIgnoreCase("c0b6"))
            result = ProgressMessage.WaitSwipeAndTap;
        else if (messageId.equalsIgnoreCase("c0b7"))
            result = ProgressMessage.WaitChipSwipeAndTap;
        else if (messageId.equalsIgnoreCase("c0c0"))
            result = ProgressMessage.WaitFallbackSwipe;
        else if (messageId.equalsIgnoreCase("c0c1"))
            result = ProgressMessage.WaitReinsertChip;
        else if (messageId.equalsIgnoreCase("c0c2"))
            result = ProgressMessage.WaitReinsertAll;
        else if (messageId.equalsIgnoreCase("c0c3"))
            result = ProgressMessage.WaitSwipeError;
        else if (messageId.equalsIgnoreCase("c0c4"))
            result = ProgressMessage.WaitTapCardCollision;
        else if (messageId.equalsIgnoreCase("c0c5"))
            result = ProgressMessage.WaitCardFullRemoval;
        else if (messageId.equalsIgnoreCase("c0c6"))
            result = ProgressMessage.WaitFallbackChip;
        else if (messageId.equalsIgnoreCase("c0c7"))
            result = ProgressMessage.WaitPleaseSeePhone;
        else if (messageId.equalsIgnoreCase("c0c8"))
            result = ProgressMessage.WaitTapAgain;
        else if (messageId.equalsIgnoreCase("c0d4"))
            result = ProgressMessage.WaitTapOther;
        else if (messageId.equalsIgnoreCase("c0d5"))
            result = ProgressMessage.WaitChipAndTapOther;
        else if (messageId.equalsIgnoreCase("c0d6"))
            result = ProgressMessage.WaitSwipeChipAndTapOther;
        else if (messageId.equalsIgnoreCase("c0d7"))
            result = ProgressMessage.WaitChipAndSwipeOther;
        else if (messageId.equalsIgnoreCase("c0d8")) {
            // The c0d8 to c0da ids are tested last. Every id in the chain is distinct, so the
            // position of a branch does not change the outcome.
            result = ProgressMessage.BatteryDropOverWarningValueDetected;
        }
        else if (messageId.equalsIgnoreCase("c0d9")) {
            result = ProgressMessage.BatteryVoltageReachedLimit;
        }
        else if (messageId.equalsIgnoreCase("c0da")) {
            result = ProgressMessage.WarningDeviceEncryptingMoreThanOneMillionTimes;
        }

        // Exactly one value comes back per call, and the method does no logging, so an Unknown
        // result reaches the caller silently.
        return result;
    }

    /**
     * Decodes an integer channel code: 0 is AUDIOJACK, 1 is BLUETOOTH, 2 is USB_HID and 3 is
     * USB_TLV. Unlike the CommunicationType overload, this one can produce USB_HID.
     */
    public static CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel(int value) {
        switch (value) {
            case 0:
                return CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
            case 1:
                return CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH;
            case 2:
                return CommunicationManagerBase.DeviceCommunicationChannel.USB_HID;
            case 3:
                return CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV;
        }
        // Any other value, such as -1 or 4, falls back to AUDIOJACK, the same default the
        // CommunicationType overload uses.
        return CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
    }
}
