package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Errors reported to the handlers. getEnum(int) maps the transport's result codes
 * (com.alnolix.btprotocol.comm.api.ResultCode), getEnum(String) a reader status word.
 */
public enum ErrorCode {
    AUDIO_PLAYED_BY_ANOTHER_APPLICATION,
    AUDIO_STREAM_INTERRUPTED,
    /**
     * The numbers in brackets are transport codes, not ordinals; ordinal() shifts when constants
     * are added.
     */
    BLUETOOTH_CHANNEL_DISCONNECTED(0x14),
    CANCEL_EXCHANGE_SUCCESS(0x0C),
    CardExpired,
    CardNotYetValid,
    CardReaderBusy,
    CardReaderNotConnected,
    CertificateFilesVersionInfoNotAvailable,
    DEVICE_NOT_DETECTED,
    DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED,
    DOWNLOAD_ERROR_DEVICE_NOT_OPEN,
    DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE(0x0B),
    DOWNLOAD_ERROR_FILEPATH_WRONG,
    DOWNLOAD_ERROR_FILE_OPERATE_FAILED,
    DOWNLOAD_ERROR_HANDSHAKE_FAILED,
    DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT,
    DOWNLOAD_ERROR_IS_DOWNLOADING_STATE,
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE,
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS,
    DOWNLOAD_ERROR_NO_RESPOND_ACK,
    DOWNLOAD_ERROR_SUSPEND_FAILED,
    DOWNLOAD_ERROR_SUSPEND_OK,
    DOWNLOAD_ERROR_UNKNOWN_ERROR,
    DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR,
    DOWNLOAD_ERROR_WRONG_FRAM,
    DuplicateAID,
    DuplicateRSAKey,
    ERROR_READING_KSN,
    G4X_DECODE_CARD_NOT_SUPPORTED,
    G4X_DECODE_COMM_ERROR,
    G4X_DECODE_CRC_ERROR,
    G4X_DECODE_SWIPE_FAIL,
    G4X_DECODE_TAP_FAIL,
    G4x_DECODE_UNKNOWN_ERROR,
    InvalidCommandResponse,
    InvalidParameters,
    MEDIA_SERVICE_TERMINATED_OR_RESTARTED,
    NOT_SUPPORTED_BY_READER,
    NonCertifiedEMVKernelConfiguration,
    RSAKeyNotFound,
    ReaderGeneralError(0x08),
    ReaderInterrupted,
    ReaderNotInitialized,
    ReaderTimeout(0x05, 0x0E),
    RkiModeNotEnabled,
    RsaOaepEncyryptionKeyIdNotFound,
    RsaOaepFileSystemFailure,
    RsaOaepInvalidRequest,
    RsaOaepKeyCurrentlyInUse,
    RsaOaepKeyNotFound,
    RsaOaepKeyWithSameNameExists,
    RsaOaepParentCertificateNotFound,
    RsaOaepPrimaryKeyNotFound,
    RsaOaepSignatureCheckFailed,
    RsaOaepValidationFailed,
    TRACK_READ_ERROR,
    TemLibraryNotInitialized,
    TimeoutExpired,
    VasBadValue,
    VasParameterNotSet,
    WaitForReboot;

    /** Transport result codes that map to this error. */
    private final int[] transportCodes;

    /**
     * Constants declared without codes get an empty array, so getEnum(int) can never return them.
     */
    ErrorCode(int... transportCodes) {
        this.transportCodes = transportCodes;
    }

    /**
     * Maps a transport result code; codes with no entry give ReaderGeneralError.
     */
    public static ErrorCode getEnum(int transportCode) {
        // Declaration order decides: a code listed under two constants maps to the earlier one.
        // ReaderTimeout claims two codes, 0x05 and 0x0E.
        for (ErrorCode code : values()) {
            for (int value : code.transportCodes) {
                if (value == transportCode) {
                    return code;
                }
            }
        }
        // Any unlisted code, e.g. 0x07, gives ReaderGeneralError, the same constant 0x08 maps to,
        // so the two cannot be told apart afterwards.
        return ReaderGeneralError;
    }

    /**
     * Maps a reader status word such as "6A82". The code carries no table of the readers' status
     * words, so every status word gives ReaderGeneralError; the word itself reaches the handler in
     * the error message.
     */
    public static ErrorCode getEnum(String statusWord) {
        // statusWord is never read, so null and "" also give ReaderGeneralError.
        return ReaderGeneralError;
    }
}
