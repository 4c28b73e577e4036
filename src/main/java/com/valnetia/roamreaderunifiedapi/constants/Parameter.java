/*
 * Each constant holds its wire tag, its allowed length range, its ValueFormat and two flags.
 * getEnum and getEnumFromString look a constant up from a reply tag or from a configuration name.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Keys of the request and response maps. Constants with a tag go on the wire as TLV (EMV tags, and
 * DFxx for the reader's own data, whose numbers the code does not give); the others only carry
 * values between the SDK and the app. toString() is the constant name (JSON key). The declaration
 * order is the order EnumMap iterates, so it is the order TLVs are written in a command.
 */
public enum Parameter {
    /**
     * Has no tag, so it never becomes a TLV. It names the command in a request map.
     */
    Command,
    /**
     * The lengths are in bytes, following EMV. This amount is a fixed 6 bytes of numeric data, so
     * minLength and maxLength are equal and variableLength is false.
     */
    AmountAuthorizedNumeric("9F02", 6, 6, ValueFormat.NUMERIC, false, false),
    AmountAuthorizedBinary("81", 4, 4, ValueFormat.BINARY, false, false),
    ApplicationIdentifier("9F06", 5, 16, ValueFormat.BINARY, false, true),
    AuthorizationCode("89", 6, 6, ValueFormat.ALPHANUMERIC, false, false),
    AuthorizationResponseCode("8A", 2, 2, ValueFormat.ALPHANUMERIC, false, false),
    CardHolderName("5F20", 2, 26, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, false, true),
    CardExpDate("5F24", 3, 3, ValueFormat.NUMERIC, false, false),
    CryptogramInformationData("9F27", 1, 1, ValueFormat.BINARY, false, false),
    InterfaceDeviceSerialNumber("9F1E", 8, 8, ValueFormat.ALPHANUMERIC, false, false),
    /**
     * The PAN may run from 0 to 10 bytes of compressed numeric data, which is why it is marked
     * variable length.
     */
    PAN("5A", 0, 10, ValueFormat.COMPRESSED_NUMERIC, false, true),
    PANSequenceNumber("5F34", 1, 1, ValueFormat.NUMERIC, false, false),
    ServiceCode("5F30", 2, 2, ValueFormat.NUMERIC, false, false),
    TerminalCapabilities("9F33", 3, 3, ValueFormat.BINARY, false, false),
    Track1Data("56", 0, 76, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, false, true),
    Track2Data("9F6B", 0, 19, ValueFormat.BINARY, false, true),
    Track2EquivalentData("57", 0, 19, ValueFormat.BINARY, false, true),
    TransactionDate("9A", 3, 3, ValueFormat.NUMERIC, false, false),
    TransactionTime("9F21", 3, 3, ValueFormat.NUMERIC, false, false),
    TransactionType("9C", 1, 1, ValueFormat.NUMERIC, false, false),
    /**
     * The DFxx constants are the only tagged ones marked proprietary. The standard EMV tags above
     * are all marked false.
     */
    TerminalActionCodeDefault("DF01", 5, 5, ValueFormat.BINARY, true, false),
    TerminalActionCodeDenial("DF02", 5, 5, ValueFormat.BINARY, true, false),
    TerminalActionCodeOnline("DF03", 5, 5, ValueFormat.BINARY, true, false),
    ResultofOnlineProcess("DF04", 1, 1, ValueFormat.BINARY, true, false),
    KSN("DF05", 10, 10, ValueFormat.BINARY, true, false),
    EncryptedTrack("DF06", 0, 1024, ValueFormat.BINARY, true, true),
    OnlinePINBlock("DF07", 8, 8, ValueFormat.BINARY, true, false),
    OnlinePINSMID("DF08", 10, 10, ValueFormat.BINARY, true, false),
    OnlinePINBlockFormat("DF09", 1, 1, ValueFormat.BINARY, true, false),
    OnlinePINBlockKeyLocator("DF0A", 4, 4, ValueFormat.BINARY, true, false),
    EnableUSQuickChipMode("DF0B", 1, 1, ValueFormat.BINARY, true, false),
    DOLFormat("DF0C", 1, 1, ValueFormat.BINARY, true, false),
    GenerateACControl("DF0D", 1, 1, ValueFormat.BINARY, true, false),
    EnablePinOnGlass("DF0E", 2, 2, ValueFormat.BINARY, true, false),
    RoamEncryptedEMVdata("DF0F", 0, 1024, ValueFormat.BINARY, true, true),
    FallbackToDip("DF10", 1, 1, ValueFormat.BINARY, true, false),
    Track3Data("DF11", 0, 107, ValueFormat.BINARY, true, true),
    VirtualTrackData("DF12", 0, 128, ValueFormat.BINARY, true, true),
    VirtualTrack5Data("DF13", 0, 128, ValueFormat.BINARY, true, true),
    VirtualTrack6Data("DF14", 0, 128, ValueFormat.BINARY, true, true),
    TransactionTimings("DF15", 0, 255, ValueFormat.BINARY, true, true),
    EncryptedIsoPinBlock("DF16", 0, 32, ValueFormat.BINARY, true, true),
    /**
     * From here to the end every constant uses the no-argument constructor, so it has an empty tag
     * and 0/0 lengths.
     */
    APDUAnswer,
    AppleVASModuleHash,
    AppleVASModuleVersion,
    AudioConnectorIn,
    BTDisconnections,
    BatteryInfoCapacity,
    BatteryInfoCapacityLevel,
    BatteryInfoCycles,
    BatteryInfoPowerType,
    BatteryInfoStatus,
    BatteryInfoTemperature,
    BatteryLevel,
    BatteryOut,
    CaptureKeyPress,
    CardSecurityCode,
    /**
     * Inside this enum, the bare names CardType and ErrorCode in an expression refer to these
     * constants. Code here must qualify the enum types of the same name.
     */
    CardType,
    CertificateFilesVersionInfo,
    CommandsProcessed,
    CompleteCharge,
    ComputedMac,
    CustomerScriptsHash,
    CustomerScriptsVersion,
    DateTimeCapabilitiesExclusiveUseState,
    DateTimeCapabilitiesLockState,
    E2EEModuleHash,
    E2EEModuleVersion,
    EMVTLVData,
    ErrorCode,
    ErrorDetails,
    FirmwareVersion,
    First6PANDigits,
    FormatID,
    ICAPDUFailures,
    ICPowerOnFailures,
    IsDeviceCharging,
    KernelModuleHash,
    KernelModuleVersion,
    KeyHit,
    KeyMappingInfo,
    Last4PANDigits,
    Level1ModuleHash,
    Level1ModuleVersion,
    Level2ModuleHash,
    Level2ModuleVersion,
    ListOfApplicationIdentifiers,
    MACData,
    MAGStripeSwypes,
    MAGSwypeFailures,
    ManuallyEnteredExpiryDate,
    ManuallyEnteredPAN,
    MifareUltralightLanguageCode,
    MifareUltralightText,
    MifareUltralightUUID,
    P2Field,
    PowerCycles,
    RFAPDUFailures,
    RFActivationFailures,
    RFWUPACalls,
    RSAEncryptedDataOAEP,
    RSAEncryptedDataWM,
    RSAKeyIDOAEP,
    RSAKeyIDWM,
    RawResponse,
    RawTags,
    ReaderVersion,
    ReaderVersionInfo,
    RedactedCardNumber,
    ResponseCode,
    ResponseType,
    SwipedDataTrack1,
    SwipedDataTrack2,
    SwipedDataWKPAN,
    SystemCountAPDUFailForChipCards,
    SystemCountAudioJackInsertions,
    SystemCountBadSwipes,
    SystemCountBluetoothConnectionsLost,
    SystemCountCharges,
    SystemCountChipInsertions,
    SystemCountClessAPDUFail,
    SystemCountClessActivateFail,
    SystemCountCommands,
    SystemCountCompleteCharge,
    SystemCountFallbackSwipes,
    SystemCountKeyHit,
    SystemCountOutOfBattery,
    SystemCountPowerON,
    SystemCountPowerOnFailForChipCards,
    SystemCountRFWupa,
    SystemCountTotalSwipes,
    SystemCountUSBEvent,
    TimesCharge,
    TotalDipTimes,
    Track1Status,
    Track2Status,
    USBConnections,
    USRBuildId,
    /**
     * getEnum returns this constant when no tag matches. Its own empty tag means a lookup can
     * never return it through a match.
     */
    Unknown,
    UnknownTags,
    VasData,
    VasResponseCodeInfo,
    VasTransactionResult;

    /** Empty for parameters that never go on the wire. */
    private final String tag;
    private final int minLength;
    private final int maxLength;
    private final ValueFormat format;
    private final boolean proprietary;
    private final boolean variableLength;

    /**
     * The defaults for parameters that never go on the wire: no tag, zero lengths, binary format,
     * proprietary and variable length.
     */
    Parameter() {
        this("", 0, 0, ValueFormat.BINARY, true, true);
    }

    Parameter(String tag, int minLength, int maxLength, ValueFormat format, boolean proprietary, boolean variableLength) {
        this.tag = tag;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.format = format;
        this.proprietary = proprietary;
        this.variableLength = variableLength;
    }

    /** The parameter with this tag (hex, case ignored), or Unknown. */
    public static Parameter getEnum(String tagHex) {
        // This guard matters. Without it, an empty string would match the empty tag of Command,
        // the first such constant, and return Command instead of Unknown.
        if (tagHex != null && !tagHex.isEmpty()) {
            for (Parameter parameter : values()) {
                // Tags are unique among the constants, so the first match is the only one. For
                // example, "9f02" returns AmountAuthorizedNumeric.
                if (parameter.tag.equalsIgnoreCase(tagHex)) {
                    return parameter;
                }
            }
        }
        return Unknown;
    }

    /** The parameter with this constant name, as used in the JSON configuration; null if none. */
    public static Parameter getEnumFromString(String name) {
        for (Parameter parameter : values()) {
            // The match is exact and case-sensitive. Unlike valueOf, an unknown name or null gives
            // null instead of throwing.
            if (parameter.name().equals(name)) {
                return parameter;
            }
        }
        return null;
    }

    public String getTagString() {
        return tag;
    }

    public int getTag() {
        // Parses the tag as hex. For example, "9F02" gives 40706 and "DF01" gives 57089. Tagless
        // parameters give 0, and no wire tag parses to 0.
        return tag.isEmpty() ? 0 : Integer.parseInt(tag, 16);
    }

    public int getMinLength() {
        // Both lengths are 0 for tagless parameters, so a length check on them accepts only empty
        // values.
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isProprietary() {
        // True for every DFxx tag and also for every tagless parameter.
        return proprietary;
    }

    public boolean isVariableLength() {
        return variableLength;
    }

    public ValueFormat getTagValueFormat() {
        return format;
    }
}
