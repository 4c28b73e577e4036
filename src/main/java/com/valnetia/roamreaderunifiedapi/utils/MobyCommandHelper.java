/*
 * Builds uppercase hexadecimal command strings, one static method per command; nothing here sends
 * or parses data. Most frames share one shape: a fixed header, a length field counting data bytes
 * (half the hex digit count), the hex data, then a trailing "00". A group of key, certificate and
 * state commands first builds an inner body and computes its LRC with HexUtils. It then wraps that
 * body between a leading "02" and the LRC before adding the outer header and length. Enum choices
 * map to bytes through switch statements, and text becomes hex through
 * HexUtils.convertASCII2HexaDecimal. The class keeps no state beyond its two constants, so its
 * methods can be called in any order.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.constants.APDUResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.E2EEMode;
import com.valnetia.roamreaderunifiedapi.constants.EMVFormat;
import com.valnetia.roamreaderunifiedapi.constants.EncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.EndPanEncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.KeyUsage;
import com.valnetia.roamreaderunifiedapi.constants.LEDMode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.MSRFormat;
import com.valnetia.roamreaderunifiedapi.constants.MacAlgorithm;
import com.valnetia.roamreaderunifiedapi.constants.PaddingType;
import com.valnetia.roamreaderunifiedapi.constants.PairingBluetoothMode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.PaymentInterface;
import com.valnetia.roamreaderunifiedapi.constants.ScreenIndex;
import com.valnetia.roamreaderunifiedapi.constants.SmartCardType;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class MobyCommandHelper {
    /**
     * Tag passed to LogUtils.write by the DOL, transaction, transaction-stop and card-removal
     * builders, each of which logs the command it built.
     */
    private static final String logTag = MobyCommandHelper.class.getSimpleName();

    // MAC payloads are padded with '0' to a multiple of this many hex digits
    private static final int MAXHEXSIZE = 16;

    /**
     * The byte after the header is 01 when only the screen index follows and 03 when a language
     * code follows it too. The language hex comes from LanguageCode and is not length-checked
     * here. Example: no language and screen index 5 gives FF050002 01 05 00.
     */
    public static String displayPredefinedScreensCommand(ScreenIndex screenIndex, LanguageCode languageCode) {
        StringBuilder result = new StringBuilder("FF050002");
        if (languageCode == null) {
            result.append(String.format("%02X", 1));
        } else {
            result.append(String.format("%02X", 3));
        }
        result.append(String.format("%02X", screenIndex.getScreenIndex()));
        if (languageCode != null) {
            result.append(languageCode.getISO689CodeInHex());
        }
        result.append("00");
        return result.toString();
    }

    /**
     * Both switches map an enum value to one byte each, and a value without a case appends no
     * byte. A null enum throws NullPointerException at the switch. The tail is 0230, a one-byte
     * APDU length, then 00, so a length of 20 gives 02301400.
     */
    public static String getAPDUExchangeCommand(APDUResponseType responseType, PaymentInterface paymentInterface, Integer apduLength) {
        StringBuilder result = new StringBuilder("FFFE");
        switch (responseType) {
            case Clear:
                result.append("00");
                break;
            case RoamEncryption:
                result.append("01");
                break;
            case OnGuardEncryption:
                result.append("02");
                break;
        }
        switch (paymentInterface) {
            case ICC:
                result.append("00");
                break;
            case SAM:
                result.append("01");
                break;
            case RF:
                result.append("02");
                break;
            case MifareRF:
                result.append("05");
                break;
        }
        result.append(String.format("0230%02X00", apduLength));
        return result.toString();
    }

    /**
     * Builds the mode byte, then the identifier, name and data, each as ASCII hex preceded by its
     * own one-byte length. A value over 255 bytes prints its length with more than two digits.
     */
    public static String getAddVasMerchantCommand(VasMode vasMode, String merchantIdentifier, String merchantName, String merchantData) {
        StringBuilder result = new StringBuilder("FF920400");
        String merchantIdentifierHex = HexUtils.convertASCII2HexaDecimal(merchantIdentifier);
        String merchantNameHex = HexUtils.convertASCII2HexaDecimal(merchantName);
        String merchantDataHex = HexUtils.convertASCII2HexaDecimal(merchantData);

        // Byte counts are half the hex lengths returned by HexUtils.
        int merchantIdentifierLength = merchantIdentifierHex.length() / 2;
        int merchantNameLength = merchantNameHex.length() / 2;
        int merchantDataLength = merchantDataHex.length() / 2;

        // The two-byte body length counts the mode byte, the three one-byte length prefixes and
        // the three values. Example: identifier "ab", name "xyz" and empty data give 3 + 2 + 3 + 1
        // + 0 = 9, written 0009.
        int bodylenght = 3 + merchantIdentifierLength + merchantNameLength + 1 + merchantDataLength;
        result.append(String.format("%04X", bodylenght));
        switch (vasMode) {
            case VASOnly:
                result.append("00");
                break;
            case DualMode:
                result.append("01");
                break;
            case PayOnly:
                result.append("02");
                break;
            case SignUp:
                result.append("03");
                break;
            case Single:
                result.append("04");
                break;
        }
        result.append(String.format("%02X", merchantIdentifierLength));
        result.append(merchantIdentifierHex);
        result.append(String.format("%02X", merchantNameLength));
        result.append(merchantNameHex);
        result.append(String.format("%02X", merchantDataLength));
        result.append(merchantDataHex);

        result.append("00");

        return result.toString();
    }

    /**
     * Maps the option to one byte, then pads with three zero bytes; an option without a case
     * leaves only the padding.
     */
    public static String getApplicationSelectionFlagCommand(ApplicationSelectionOption option_) {
        StringBuilder result = new StringBuilder("FF8105");
        switch (option_) {
            case External:
                result.append("00");
                break;
            case PinPad:
                result.append("01");
                break;
        }
        result.append("000000");
        return result.toString();
    }

    /**
     * The pairing mode's value byte comes first, and the rest depends on mode.codePinManagement.
     * With PIN management and a non-empty PIN, 0501 precedes the PIN's hex. With management but a
     * null or empty PIN, 0100 is sent instead. Without management a single 00 follows. A trailing
     * 00 ends every variant.
     */
    public static String getBluetoothPairingCommand(PairingBluetoothMode mode, String codePin) {
        StringBuilder result = new StringBuilder("FF8806");
        result.append(String.format("%02X", mode.value));
        if (mode.codePinManagement) {
            if (codePin != null && codePin.length() > 0) {
                result.append("0501");
                result.append(HexUtils.convertASCII2HexaDecimal(codePin));
            } else {
                result.append("0100");
            }
        } else {
            result.append("00");
        }
        result.append("00");
        return result.toString();
    }

    /**
     * Negative timeouts return null, and values above 0xFFFF are clamped. The hex text is
     * zero-padded to four digits, matching the two-byte length.
     */
    public static String getCaptureKeyPressCommandWithTimeout(Integer timeoutInSeconds) {
        // A null timeout throws NullPointerException when it is unboxed on the next line, before
        // any check runs. Example: 30 gives FF09000002 001E 00, and 70000 is clamped to FFFF.
        StringBuilder _result = new StringBuilder("FF09000002");
        int timeout = timeoutInSeconds;
        if (timeoutInSeconds < 0) {
            return null;
        } else if (timeoutInSeconds > 0xFFFF) {
            timeout = 0xFFFF;
        }
        String parameter = String.format("%04X", timeout);

        _result.append(parameter);
        _result.append("00");

        return _result.toString();
    }

    /**
     * P2 comes straight from the card type's getP2(); the frame carries no data and ends in 00.
     */
    public static String getCardInsertionStatusCommand(SmartCardType smartCardType) {
        return "FF0100" + String.format("%02X", smartCardType.getP2()) + "00";
    }

    /**
     * Each colour component fills one byte when it is 0 to 255. Example: red 255, green 128, blue
     * 0 gives FF05000303 FF8000 00.
     */
    public static String getChangeBackgroundColorCommand(int red, int green, int blue) {
        return "FF05000303" + String.format("%02X", red) + String.format("%02X", green) + String.format("%02X", blue) + "00";
    }

    /**
     * Built through the Helpers wrappers. The length is one byte from Int16ToHexString, which
     * prints two hex digits despite its name. Example: a name whose hex has 10 digits gets length
     * 05.
     */
    public static String getChangeBackgroundImageCommand(String imageName) {
        StringBuilder result = Helpers.NewStringBuilder("FF050004");

        String imageNameHex = Helpers.StringToHexString(imageName);

        String imageLength = Helpers.Int16ToHexString(Helpers.StringLength(imageNameHex) / 2);

        Helpers.AppendString(result, imageLength);
        Helpers.AppendString(result, imageNameHex);

        Helpers.AppendString(result, "00");

        return Helpers.StringBuilderToString(result);
    }

    /**
     * Data is the key index, four zero bytes and the payload right-padded with '0' to a multiple
     * of 16 hex digits. The two-byte length counts all of it. The algorithm byte follows the
     * header, and an algorithm without a case adds no byte.
     */
    public static String getComputeMacCommand(MacAlgorithm macAlgorithm, String macKeyIndex, String payLoad) {
        StringBuilder result = new StringBuilder("FF8702");
        switch (macAlgorithm) {
            case Algorithm1:
                result.append("00");
                break;
            case Algorithm3:
                result.append("01");
                break;
        }
        StringBuilder macTypeBuilder = new StringBuilder();
        macTypeBuilder.append(String.format("%s00000000", macKeyIndex));
        // A payload that is already a multiple of 16 digits goes in unchanged. An empty payload
        // also takes this branch and adds nothing.
        int len = payLoad.length();
        if (len % MAXHEXSIZE == 0) {
            macTypeBuilder.append(payLoad);
        } else {
            // Builds a left-justified format such as %-32s, so String.format pads with spaces on
            // the right. Every space, including any inside the payload itself, then becomes '0'.
            // Example: 20 digits gives (20 / 16 + 1) * 16 = 32, so 12 zeros are added; 5 digits
            // gives 16, adding 11.
            String fmt = "%";
            if (payLoad.length() > MAXHEXSIZE) {
                len = ((payLoad.length() / MAXHEXSIZE) + 1) * MAXHEXSIZE;
            } else {
                len = MAXHEXSIZE;
            }
            fmt += -len + "s";
            String curHex = String.format(fmt, payLoad);
            curHex = curHex.replace(' ', '0');
            macTypeBuilder.append(curHex);
        }
        // With key index "01" and a 32-digit padded payload, the data is 2 + 8 + 32 = 42 digits.
        // The length is therefore 21 bytes, written 0015.
        result.append(String.format("%04X", macTypeBuilder.length() / 2));
        result.append(macTypeBuilder.toString());
        result.append("00");
        return result.toString();
    }

    /**
     * Each non-null parameter adds its tag and a one-byte maximum length capped at FF, forming a
     * DOL; null entries are skipped. The command selects one byte after the header. Any other
     * command returns null and discards the DOL already built.
     */
    public static String getConfigureDOLListCommand(Command command, List<Parameter> parameters) {
        StringBuilder commandBuilder = new StringBuilder("FF8107");
        StringBuilder dolBuilder = new StringBuilder();

        for (Parameter parameter : parameters) {
            if (parameter != null) {
                dolBuilder.append(parameter.getTagString());
                if (parameter.getMaxLength() > 255)
                    dolBuilder.append("FF");
                else
                    dolBuilder.append(String.format("%02X", parameter.getMaxLength()));
            }
        }
        switch (command) {
            case ConfigureAmountDOLData:
                commandBuilder.append("00");
                break;
            case ConfigureOnlineDOLData:
                commandBuilder.append("01");
                break;
            case ConfigureResponseDOLData:
                commandBuilder.append("02");
                break;
            case ConfigureContactlessResponseDOLData:
                commandBuilder.append("03");
                break;
            case ConfigureContactlessOnlineDOLData:
                commandBuilder.append("04");
                break;
            case ConfigureMagStripeDOL:
                commandBuilder.append("05");
                break;
            default:
                return null;
        }

        // The two-byte length counts DOL bytes only, so an empty list gives 0000.
        commandBuilder.append(String.format("%04X", dolBuilder.length() / 2));
        commandBuilder.append(dolBuilder);
        commandBuilder.append("00");

        LogUtils.write(logTag, "getConfigureDOLListCommand::" + commandBuilder.toString());
        return commandBuilder.toString();
    }

    /**
     * Title and items must already be hex text, because their lengths are taken as half their
     * character counts. The data holds a charset byte, the title length and title, and an item
     * count byte. Each item then adds its own charset byte, length and text. Data up to 255 bytes
     * gets a one-byte length and larger data a two-byte length, with no marker telling the two
     * apart.
     */
    public static String getCustomMenuSelectionCommand(String title, List<String> items, DisplayTextCharset charset) {
        StringBuilder _result = new StringBuilder("FF0D0100");
        StringBuilder _data = new StringBuilder();

        _data.append(getDisplayTextCharsetCommand(charset));
        _data.append(String.format("%02X", title.length() / 2));
        _data.append(title);
        _data.append(String.format("%02X", items.size()));
        for (String item : items) {
            _data.append(getDisplayTextCharsetCommand(charset));
            _data.append(String.format("%02X", (item.length() / 2)));
            _data.append(item);
        }

        int length = _data.toString().length() / 2;
        if (length > 255) {
            _result.append(String.format("%04X", length));
        } else {
            _result.append(String.format("%02X", length));
        }

        _result.append(_data).append("00");

        return _result.toString();
    }

    /**
     * The body starts with 39302E, then 36 and the key index in ASCII hex, and is closed by 03.
     * The LRC is computed before 02 is inserted at the front, so it covers 39302E through 03 but
     * not 02. Moving the insert earlier would change the checksum. The outer length here is one
     * byte.
     */
    public static String getDeleteRsaOaepPublicKeyCommand(String rsaOaepKeyIndex) {
        StringBuilder result = new StringBuilder("39302E");
        result.append("36");
        result.append(HexUtils.convertASCII2HexaDecimal(rsaOaepKeyIndex));
        result.append("03");

        String lrc = HexUtils.calculateLrc(result.toString());
        result.insert(0, "02");
        result.append(lrc);
        return "FF840A00" + String.format("%02X", result.length() / 2) + result.toString() + "00";
    }

    /**
     * Charsets without a case map to 00, and a null charset throws NullPointerException at the
     * switch. The menu and write-text builders use this for their charset bytes.
     */
    public static String getDisplayTextCharsetCommand(DisplayTextCharset charset) {
        String result = "00";

        switch (charset) {
            case EMVL2:
                result = "01";
                break;
            case UTF8:
                result = "08";
                break;
            case EMVL9:
                result = "09";
                break;
        }

        return result;
    }

    /**
     * Sends a data length of 01 and the value as one byte. Example: 3 gives FF000B02 01 03 00.
     */
    public static String getE2EEObfuscationLevelCommand(int value) {
        StringBuilder data = new StringBuilder();
        data.append(String.format("%02X", value));
        return "FF000B02" + String.format("%02X", 1) + data + "00";
    }

    /**
     * true gives FF88020100 and false gives FF88020000.
     */
    public static String getEnableContactlessCommand(boolean enable) {
        StringBuilder result = new StringBuilder("FF8802");
        if (enable) {
            result.append("01");
        } else {
            result.append("00");
        }
        result.append("00");
        return result.toString();
    }

    /**
     * The mode byte follows a fixed header and uses the same mapping as getAddVasMerchantCommand;
     * a mode without a case adds no byte.
     */
    public static String getEnableVasModeCommand(VasMode vasMode) {
        StringBuilder result = new StringBuilder("FF9201000001");
        switch (vasMode) {
            case VASOnly:
                result.append("00");
                break;
            case DualMode:
                result.append("01");
                break;
            case PayOnly:
                result.append("02");
                break;
            case SignUp:
                result.append("03");
                break;
            case Single:
                result.append("04");
                break;
        }

        result.append("00");

        return result.toString();
    }

    /**
     * The body length counts the mode byte, the identifier length byte and the identifier.
     * Example: a 4-character identifier gives 2 + 4 = 6, written 0006.
     */
    public static String getEnableVasModeForMerchantCommand(VasMode vasMode, String merchantIdentifier) {
        StringBuilder result = new StringBuilder("FF920300");
        String merchantIdentifierHex = HexUtils.convertASCII2HexaDecimal(merchantIdentifier);
        int merchantIdentifierLength = merchantIdentifierHex.length() / 2;

        int bodylenght = 2 + merchantIdentifierLength;
        result.append(String.format("%04X", bodylenght)); // length
        switch (vasMode) {
            case VASOnly:
                result.append("00");
                break;
            case DualMode:
                result.append("01");
                break;
            case PayOnly:
                result.append("02");
                break;
            case SignUp:
                result.append("03");
                break;
            case Single:
                result.append("04");
                break;
        }
        result.append(String.format("%02X", merchantIdentifierLength));
        result.append(merchantIdentifierHex);

        result.append("00");

        return result.toString();
    }

    /**
     * A null Boolean throws NullPointerException when unboxed. true sends 01 after 0001, false
     * sends 00.
     */
    public static String getEnableVasPlseStateCommand(Boolean enable) {
        String result = "FF920A00";
        result += "0001";
        if (enable) {
            result += "01";
        } else {
            result += "00";
        }
        result += "00";
        return result;
    }

    /**
     * Values up to 255 take one byte, and the digits just before the value read 01. Larger values
     * take two bytes, and those digits read 02. Example: 60 gives FF88040001 3C 00, and 300 gives
     * FF88040002 012C 00.
     */
    public static String getEnergySaverModeTimeCommand(int seconds) {
        if (seconds > 255)
            return String.format("FF88040002%04X00", seconds);
        return String.format("FF88040001%02X00", seconds);
    }

    /**
     * The timeout is given in seconds and sent in milliseconds as two bytes. Example: 15 seconds
     * becomes 15000, written 3A98; timeouts over 65 seconds exceed four digits. The
     * supported-language count is one byte, and LanguageCode then builds the list with the current
     * language passed in. The backlight Bytes print in unsigned two-digit form, so -1 becomes FF.
     */
    public static String getExtendedSetUserInterfaceOptionsCommand(Integer timeout, LanguageCode languageCode, Set<LanguageCode> supportedLanguages, boolean isBackLightSet, Byte backLightGrade, Byte backLightDeviation) {
        StringBuilder _result = new StringBuilder("FF810601");
        int len;

        StringBuilder data = new StringBuilder();

        data.append(String.format("%04X", timeout * 1000));
        data.append(languageCode.getISO689CodeInHex());

        data.append(String.format("%02X", supportedLanguages.size()));
        data.append(LanguageCode.getSupportedLanguagesHexString(supportedLanguages, languageCode));

        data.append(isBackLightSet ? "01" : "00");

        data.append(String.format("%02X", backLightGrade));
        data.append(String.format("%02X", backLightDeviation));

        // The two-byte length counts every data byte; the single format call appends the length,
        // the data and the trailing 00 together.
        len = data.length() / 2;
        _result.append(String.format("%04X%s00", len, data));

        return _result.toString();
    }

    /**
     * Expects the map to hold the AID as a hex String under Parameter.ApplicationIdentifier. A
     * missing entry throws NullPointerException, and a non-String value throws ClassCastException.
     */
    public static String getFinalAppSelectionCommand(Map<Parameter, Object> parameters) {
        String _value = (String) parameters.get(Parameter.ApplicationIdentifier);
        return "FF811200" + String.format("%04X", _value.length() / 2) + _value + "00";
    }

    /**
     * The header ends mid-byte, so FF88090 joined with 600 or 700 gives FF880906 00 for
     * StaticSoftware. Every other type, including null, gives FF880907 00.
     */
    public static String getFirmwareChecksumCommand(FirmwareChecksumType value) {
        StringBuilder result = new StringBuilder("FF88090");
        if (value == FirmwareChecksumType.StaticSoftware) {
            result.append("600");
        } else {
            result.append("700");
        }
        return result.toString();
    }

    /**
     * Reads use 03 to 05, while getSetFirmwareVersionCommand writes the same components with 00 to
     * 02 after the same FF8809 header. A type without a case adds no byte.
     */
    public static String getGetFirmwareVersionCommand(FirmwareComponentType firmwareComponentType) {
        StringBuilder result = new StringBuilder("FF8809");
        switch (firmwareComponentType) {
            case Overall:
                result.append("03");
                break;
            case StaticSoftware:
                result.append("04");
                break;
            case DynamicConfiguration:
                result.append("05");
                break;
        }
        result.append("00");
        return result.toString();
    }

    /**
     * Only CollectZipCode and CollectTipAmount are accepted; any other command, or a negative
     * time, returns null. The time is converted from seconds to milliseconds, and the prompt name
     * follows it as ASCII hex.
     */
    public static String getKeypadCollectCommand(Command command, int time) {
        StringBuilder _result = new StringBuilder("FF880300");
        String dataDisplay = "";
        String hex;

        switch (command) {
            case CollectZipCode:
                dataDisplay = "ENTER_INFO_ZIPCODE";
                break;
            case CollectTipAmount:
                dataDisplay = "ENTER_TIP_AMOUNT";
                break;
            default:
                return null;
        }

        if (time < 0)
            return null;
        String param = Integer.toHexString(time * 1000);

        hex = HexUtils.convertASCII2HexaDecimal(dataDisplay);
        _result.append(Integer.toHexString(param.length() / 2 + hex.length() / 2));
        _result.append(param);
        _result.append(hex);

        _result.append("00");

        return _result.toString();
    }

    /**
     * Each LED adds the four bytes from LEDModeToHexString, so the four LEDs give 16 data bytes.
     */
    public static String getLedControlCommand(LEDMode led1, LEDMode led2, LEDMode led3, LEDMode led4) {
        StringBuilder result = Helpers.NewStringBuilder("FF0A010210");

        Helpers.AppendString(result, LEDModeToHexString(led1));
        Helpers.AppendString(result, LEDModeToHexString(led2));
        Helpers.AppendString(result, LEDModeToHexString(led3));
        Helpers.AppendString(result, LEDModeToHexString(led4));

        Helpers.AppendString(result, "00");

        return Helpers.StringBuilderToString(result);
    }

    /**
     * Tag 39 follows the 39302E body start, then the certificate in ASCII hex and the 03
     * delimiter. The LRC covers that body, then 02 goes in front and the LRC at the end. The
     * result is wrapped with a two-byte outer length.
     */
    public static String getLoadIntermediateCertificateCommand(String intermediateCertificate) {
        StringBuilder result = new StringBuilder("39302E");

        result.append("39");

        result.append(HexUtils.convertASCII2HexaDecimal(intermediateCertificate));

        result.append("03"); /*Delimiter*/

        String lrc = HexUtils.calculateLrc(result.toString());

        result.insert(0, "02");

        result.append(lrc);

        return "FF841A00" + String.format("%04X", result.length() / 2) + result.toString() + "00";
    }

    /**
     * Framed like getLoadIntermediateCertificateCommand, with tag 61 and header FF841B00.
     */
    public static String getLoadP2PEIssuingCertificateCommand(String p2peIssuingCertificate) {
        StringBuilder result = new StringBuilder("39302E");

        result.append("61");

        result.append(HexUtils.convertASCII2HexaDecimal(p2peIssuingCertificate));

        result.append("03"); /*Delimiter*/

        String lrc = HexUtils.calculateLrc(result.toString());

        result.insert(0, "02");

        result.append(lrc);

        return "FF841B00" + String.format("%04X", result.length() / 2) + result.toString() + "00";
    }

    /**
     * Tag 63 precedes the key index. A 1C byte separates the index from the public key, and both
     * are in ASCII hex. LRC, 02 and the two-byte outer length follow the same order as the other
     * framed commands.
     */
    public static String getLoadRsaOaepPublicKeyCertificateCommand(String rsaOaepKeyIndex, String publicKey) {
        StringBuilder result = new StringBuilder("39302E");

        result.append("63");
        result.append(HexUtils.convertASCII2HexaDecimal(rsaOaepKeyIndex));

        result.append("1C");
        result.append(HexUtils.convertASCII2HexaDecimal(publicKey));

        result.append("03");

        String lrc = HexUtils.calculateLrc(result.toString());

        result.insert(0, "02");

        result.append(lrc);

        return "FF841D00" + String.format("%04X", result.length() / 2) + result.toString() + "00";
    }

    /**
     * Delegates with KeyUsage.Unknown, so the usage flag byte becomes 00 and the ordinal byte is
     * that of Unknown.
     */
    public static String getLoadSessionKeyCommand(int index, String encodedKey, String ksn, String checkValue, String customMessage, String extension) {
        return getLoadSessionKeyCommand(index, KeyUsage.Unknown, encodedKey, ksn, checkValue, customMessage, extension);
    }

    /**
     * Data is the encoded key, a usage flag byte, the usage ordinal byte, 0000, the KSN and four
     * zero bytes, all as given hex text. The check value, custom message and extension follow. The
     * slot index is one byte, placed before the two-byte length. Because the ordinal ties the wire
     * value to KeyUsage's declaration order, reordering that enum changes the commands.
     */
    public static String getLoadSessionKeyCommand(int index, KeyUsage use, String encodedKey, String ksn, String checkValue, String customMessage, String extension) {
        StringBuilder _result = new StringBuilder("FF8701");

        String ecnut = String.format("%02X", use.ordinal());
        String leftMask = "0000";
        String forAESorDES = "00";
        String cm = "";

        // Any usage other than Unknown sets the flag byte to 01.
        if (use != KeyUsage.Unknown) {
            forAESorDES = "01";
        }
        // A null or empty extension becomes four zero bytes, so the data always ends with an
        // extension.
        if (TextUtils.isEmpty(extension)) {
            extension = "00000000";
        }

        // The custom message is sent only for non-zero slot indexes; index 0 drops it even when
        // one is given.
        if (index != 0) {
            cm = customMessage;
        }

        String data = String.format("%s%s%s%s%s00000000%s%s%s", encodedKey, forAESorDES, ecnut, leftMask, ksn, checkValue, cm, extension);
        // Example: 80 hex digits of data give 40 bytes, written 0028.
        String len = String.format("%04X", data.length() / 2);

        _result.append(String.format("%02X%s%s00", index, len, data));

        return _result.toString();
    }

    /**
     * Passes an empty custom message, so nothing is added even for non-zero indexes.
     */
    public static String getLoadSessionKeyCommand(int index, KeyUsage use, String encodedKey, String ksn, String checkValue, String extension) {
        return getLoadSessionKeyCommand(index, use, encodedKey, ksn, checkValue, "", extension);
    }

    public static String getLoadValidationPublicKeyCertificateCommand(String rsaPublicKey) {
        StringBuilder result = new StringBuilder("39302E");

        result.append("62");

        /* RSA public key certificate */
        result.append(HexUtils.convertASCII2HexaDecimal(rsaPublicKey));

        /* Delimiter */
        result.append("03");

        /* Longitudinal Redundancy Check */
        String lrc = HexUtils.calculateLrc(result.toString());
        result.insert(0, "02");
        result.append(lrc);

        return "FF841C00" + String.format("%04X", result.length() / 2) + result.toString() + "00";
    }

    /**
     * Maps the option to a one-byte value. Any option without its own case falls to the default
     * and gives 30.
     */
    public static String getPinByPassCommand(KeyPadControl.PinByPassOption pinByPassOption) {

        String result = "30"; // pinByPassOptionAllowed
        switch (pinByPassOption) {

            case PinByPassOptionNotAllowed:
                result = "31";
                break;
            case PinByPassOptionAllowedEnterKey:
                result = "32";
                break;
            case PinByPassOptionAllowedRedKey:
                result = "33";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * The power byte 01 or 00 follows FF02, then the interface byte. This builder also maps
     * ICC_ISO to 03 and SAM_ISO to 04.
     */
    public static String getPowerCardCommand(boolean isPoweringOn, PaymentInterface card) {
        StringBuilder result = new StringBuilder();
        if (isPoweringOn) {
            result.append("FF0201");
        } else {
            result.append("FF0200");
        }

        switch (card) {
            case ICC:
                result.append("00");
                break;
            case SAM:
                result.append("01");
                break;
            case RF:
                result.append("02");
                break;
            case MifareRF:
                result.append("05");
                break;
            case ICC_ISO:
                result.append("03");
                break;
            case SAM_ISO:
                result.append("04");
                break;
        }
        result.append("00");

        return result.toString();
    }

    /**
     * Data is the language code, the number and session key index as given hex, 18 zero bytes and
     * the encrypted PAN. A one-byte bypass flag and a two-byte timeout follow. The length is one
     * byte, so data over 255 bytes prints extra digits.
     */
    public static String getPromptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String mNumber, String mSessionKeyIndex, String mEncryptedPan, Boolean allowByPass, Integer timeout) {
        String data = String.format("%s%s%s000000000000000000000000000000000000%s%02X%04X", languageCode.getISO689CodeInHex(), mNumber, mSessionKeyIndex, mEncryptedPan, allowByPass ? 1 : 0, timeout);
        return "FF080009" + String.format("%02X%s00", data.length() / 2, data);
    }

    /**
     * Builds the PIN block with a fixed KSN of 14 zero bytes. The bypass byte from
     * getPinByPassCommand sits between three zero bytes and that KSN, ahead of the encrypted PAN,
     * bypass flag and timeout.
     */
    public static String getPromptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String mNumber, String mSessionKeyIndex, String mEncryptedPan, String mAmount, Boolean allowByPass, Integer timeout, KeyPadControl.PinByPassOption pinByPassOption) {
        String _KSN = "0000000000000000000000000000";
        String _pinByPass = getPinByPassCommand(pinByPassOption);
        StringBuilder result = new StringBuilder("FF080008");

        String PinDataBlock = "";
        // A non-empty amount is appended with its one-byte length. A null or empty amount ends the
        // block in 0000 instead.
        if (!TextUtils.isEmpty(mAmount)) {
            PinDataBlock = String.format("%s%s%s000000%s%s%s%02X%04X%02X%s", languageCode.getISO689CodeInHex(), mNumber, mSessionKeyIndex, _pinByPass, _KSN, mEncryptedPan, allowByPass ? 1 : 0, timeout, (mAmount.length()) / 2, mAmount);
        } else {
            PinDataBlock = String.format("%s%s%s000000%s%s%s%02X%04X0000", languageCode.getISO689CodeInHex(), mNumber, mSessionKeyIndex, _pinByPass, _KSN, mEncryptedPan, allowByPass ? 1 : 0, timeout);
        }
        result.append(String.format("%02X%s00", PinDataBlock.length() / 2, PinDataBlock));
        return result.toString();
    }

    /**
     * Works like getPromptPinTDESBlockWithEncryptedPAN, but the caller supplies the KSN. The
     * encrypted PAN also moves after the timeout, with a two-byte length.
     */
    public static String getPromptPinTDESBlockWithOnGuardEncryptedPAN
            (LanguageCode languageCode, String mNumber, String mSessionKeyIndex,
             String mEncryptedPan, Boolean allowByPass, Integer timeout,
             KeyPadControl.PinByPassOption pinByPassOption, String _KSN) {
        String _pinByPass = getPinByPassCommand(pinByPassOption);
        StringBuilder result = new StringBuilder("FF080008");

        String PinDataBlock = "";

        // A null or empty PAN ends the block with 0000, which takes the place of a zero length.
        if (!TextUtils.isEmpty(mEncryptedPan)) {
            PinDataBlock = String.format("%s%s%s000000%s%s%02X%04X%04X%s", languageCode.getISO689CodeInHex(), mNumber, mSessionKeyIndex, _pinByPass, _KSN, allowByPass ? 1 : 0, timeout, (mEncryptedPan.length()) / 2, mEncryptedPan);
        } else {
            PinDataBlock = String.format("%s%s%s000000%s%s%02X%04X0000", languageCode.getISO689CodeInHex(), mNumber, mSessionKeyIndex, _pinByPass, _KSN, allowByPass ? 1 : 0, timeout);
        }
        result.append(String.format("%02X%s00", PinDataBlock.length() / 2, PinDataBlock));
        return result.toString();
    }

    /**
     * Framed like the RSA commands but with no tag or data. The body is 35352E and 03, the LRC
     * covers both, and 02 goes in front. The outer length is one byte.
     */
    public static String getRequestStateInformationCommand() {
        StringBuilder result = new StringBuilder("35352E");

        result.append("03"); /*Delimiter*/

        String lrc = HexUtils.calculateLrc(result.toString());

        result.insert(0, "02");

        result.append(lrc);

        return "FF841E00" + String.format("%02X", result.length() / 2) + result.toString() + "00";
    }

    /**
     * A null or negative counter type becomes 0. The type fills the last byte of a four-byte
     * field, followed by five zero bytes; no trailing 00 is added.
     */
    public static String getRetrieveKSNCommand(Integer encryptionCounterType) {
        String _value = "0000000000";
        String encCounterName = "";

        if ((encryptionCounterType == null) || (encryptionCounterType < 0)) {
            encryptionCounterType = 0;
        }

        encCounterName = String.format("000000%02X", encryptionCounterType);

        return "FF8500050008" + encCounterName + _value;
    }

    /**
     * Data is the RID and CA public key index from PublicKey, joined as hex text, with a two-byte
     * length. Example: a 10-digit RID and a 2-digit index give 6 bytes, written 0006.
     */
    public static String getRevokePublicKeyCommand(PublicKey publicKey) {
        String _result = "FF810300";
        int len;
        String data = publicKey.getRID() + publicKey.getCAPublicKeyIndex();
        len = data.length() / 2;
        _result += String.format("%04X", len);
        _result += data;
        _result += "00";
        return _result;
    }

    /**
     * A null level becomes 0, so the command is always complete. Example: level 2 gives FF840B0101
     * 02 00.
     */
    public static String getSelectE2ECommand(Integer obfuscationLevel) {
        String result = "FF840B0101";
        Integer _obfuscationLevel = 0;

        if (obfuscationLevel != null) {
            _obfuscationLevel = obfuscationLevel;
        }

        result += String.format("%02X", _obfuscationLevel);
        result += "00";

        return result;
    }

    /**
     * Framed like getDeleteRsaOaepPublicKeyCommand, with tag 37, header FF840B00 and a one-byte
     * outer length.
     */
    public static String getSelectRsaOaepPublicKeyCommand(String rsaOaepKeyIndex) {
        StringBuilder result = new StringBuilder("39302E");

        result.append("37");
        result.append(HexUtils.convertASCII2HexaDecimal(rsaOaepKeyIndex));
        result.append("03");

        String lrc = HexUtils.calculateLrc(result.toString());
        result.insert(0, "02");
        result.append(lrc);

        return "FF840B00" + String.format("%02X", result.length() / 2) + result.toString() + "00";
    }

    /**
     * Data is two bytes, the power-save flag and the brightness, so the length is always 02. A
     * negative brightness prints unsigned, so -1 becomes FF.
     */
    public static String getSetBacklightControlCommand(boolean savepowermode, Byte brightness) {
        StringBuilder _result = new StringBuilder("FF040013");
        StringBuilder data = new StringBuilder();

        data.append(savepowermode ? "01" : "00");
        data.append(String.format("%02X", brightness));

        _result.append(String.format("%02X%s00", data.length() / 2, data));

        return _result.toString();
    }

    /**
     * Joins the settings as decimal text separated by semicolons. Each uses its enum ordinal
     * except encryptionType, which sends its value field. The text is then converted to ASCII hex
     * with a two-byte length. Example: all ordinals 0, deviceType 3, hardware encryption on and
     * value 2 give "0;3;1;2;0;0;0;0", 15 characters, so the length is 000F. Ordinals tie the
     * output to each enum's declaration order.
     */
    public static String getSetE2EECustomConfigCommand(E2EEMode e2EEMode, int deviceType, boolean useHardwareEncryption, EndPanEncryptionType encryptionType, EncryptionType cardCvm,
                                                       PaddingType zeroValuePin, MSRFormat trackInfo, EMVFormat responseFormat) {
        StringBuilder _result = new StringBuilder("");
        String dataInput = e2EEMode.ordinal() + ";" + deviceType + ";" + (useHardwareEncryption ? 1 : 0) + ";" + encryptionType.value
                + ";" + cardCvm.ordinal() + ";" + zeroValuePin.ordinal() + ";" + trackInfo.ordinal() + ";" + responseFormat.ordinal();
        String data = HexUtils.convertASCII2HexaDecimal(dataInput);   // Char to hex convertion
        _result.append("FF000B").append(String.format("%04X%s00", data.length() / 2, data));
        return _result.toString();
    }

    /**
     * The component byte 00 to 02 is followed by a one-byte version length and the version.
     */
    public static String getSetFirmwareVersionCommand(FirmwareComponentType firmwareComponentType, String version) {
        StringBuilder result = new StringBuilder("FF8809");

        switch (firmwareComponentType) {
            case Overall:
                result.append("00");
                break;
            case StaticSoftware:
                result.append("01");
                break;
            case DynamicConfiguration:
                result.append("02");
                break;
        }

        String newVersion = HexUtils.convertASCII2HexaDecimal(version);
        // Versions shorter than 10 characters are padded with 20 bytes to a fixed length of 0A, so
        // "1.2.3" gets five pad bytes. Longer versions use their own length in one byte. The check
        // counts characters while the field counts hex bytes, so the two agree when each character
        // becomes two hex digits.
        if (version.length() < 10) {
            result.append("0A");
            result.append(newVersion);
            int spaceToBeAdded = 10 - version.length();
            for (int i = 0; i < spaceToBeAdded; i++) {
                result.append("20");
            }
        } else {
            result.append(String.format("%02X", newVersion.length() / 2));
            result.append(newVersion);
        }
        result.append("00");
        return result.toString();
    }

    /**
     * Same size rule as getEnergySaverModeTimeCommand, with 01 in place of 00 after FF8804.
     * Example: 600 gives FF88040102 0258 00.
     */
    public static String getShutDownModeTimeCommand(int seconds) {
        if (seconds > 255)
            return String.format("FF88040102%04X00", seconds);
        else
            return String.format("FF88040101%02X00", seconds);
    }

    /**
     * The payload size is sent as four bytes, so the data length is always 0004. Example: 1000
     * gives FF810800 0004 000003E8 00.
     */
    public static String getStartJsonProvisioningCommand(int payloadLength) {
        StringBuilder payload = new StringBuilder();
        payload.append(String.format("%08X", payloadLength));
        return "FF810800" + String.format("%04X%s00", payload.length() / 2, payload);
    }

    /**
     * true sends only the trailing 00 after the header, while false adds 0101 first. A null
     * Boolean throws NullPointerException.
     */
    public static String getStartLogRecordCommand(Boolean startOrStop) {
        StringBuilder result = new StringBuilder("FF880800");
        if (startOrStop) {
            result.append("00");
        } else {
            result.append("0101");
        }
        result.append("00");
        return result.toString();
    }

    /**
     * Same as getStartJsonProvisioningCommand, with 02 in place of 00 at the end of the header.
     */
    public static String getStartPartialJsonProvisioningCommand(int payloadLength) {
        StringBuilder payload = new StringBuilder();
        payload.append(String.format("%08X", payloadLength));
        return "FF810802" + String.format("%04X%s00", payload.length() / 2, payload);
    }

    /**
     * Sends the two-byte timeout and a flag byte. Bit 0 keeps the message open, bit 1 lights all
     * LEDs and bit 2 beeps at completion. Example: all three true gives 07, and only the LED flag
     * gives 02. Null flags throw NullPointerException on unboxing.
     */
    public static String getStartVasCommand(Integer timeout, Boolean keepDisplayMessageOpen, Boolean activateAllLEDs, Boolean beepAtVasCompletion) {
        StringBuilder _result = new StringBuilder("FF9206000003");
        int vasPresentationMode = 0x00;

        _result.append(String.format("%04X", timeout));
        if (keepDisplayMessageOpen) {
            vasPresentationMode |= 1 << 0;
        }

        if (activateAllLEDs) {
            vasPresentationMode |= 1 << 1;
        }

        if (beepAtVasCompletion) {
            vasPresentationMode |= 1 << 2;
        }
        _result.append(String.format("%02X", vasPresentationMode));

        _result.append("00");
        return _result.toString();
    }

    /**
     * The two-byte Lc counts the one-byte AID count plus each AID's formatted hex from
     * ApplicationIdentifier. Any command other than the two named ones uses P2 00.
     */
    public static String getSubmitAIDListCommand(Command command, List<ApplicationIdentifier> applicationIdentifiers) {
        StringBuilder result = new StringBuilder("FF8100");
        StringBuilder data = new StringBuilder();
        if (command == Command.SubmitContactlessAIDsList) {
            result.append("02"); /*P2*/
        } else if (command == Command.SubmitAIDsWithTLVDataList)
            result.append("03"); /*P2*/
        else
            result.append("00"); /*P2*/

        data.append(String.format("%02X", applicationIdentifiers.size())); /* Number of AIDs */

        for (ApplicationIdentifier applicationIdentifier : applicationIdentifiers) {
            data.append(applicationIdentifier.getFormattedString());
        }
        result.append(String.format("%04X", data.length() / 2)); /* Lc */
        result.append(data);

        result.append("00"); /*Le*/

        return result.toString();
    }

    /**
     * Sends the formatted hex of a single PublicKey with a two-byte length.
     */
    public static String getSubmitPublicKeyListCommand(PublicKey publicKey) {
        String _result = "FF810200";
        int len;

        String data = publicKey.getFormattedString();
        len = data.length();

        _result += String.format("%04X", len / 2);
        _result += data;

        _result += "00";

        return _result;
    }

    /**
     * Picks the header from the command stored in the map. EMVStartTransaction uses FF8110 plus
     * the P2Field value or 00, the data and complete commands use fixed headers, and any other
     * command returns null. Every remaining map entry then becomes tag, length and value text in
     * the map's iteration order, so the map type decides the tag order.
     */
    public static String getTransactionCommand(DeviceType deviceType, Map<Parameter, Object> parameters) {
        StringBuilder result = new StringBuilder();
        StringBuilder data = new StringBuilder();
        Command command = (Command) parameters.get(Parameter.Command);
        String rpValue = "00";
        LogUtils.write(logTag, String.format("input parameters for::%s::%s", command, parameters.keySet().toString()));
        // P2Field is read with toString, so its value must already be two hex digits.
        if (parameters.containsKey(Parameter.P2Field) && parameters.get(Parameter.P2Field) != null) {
            rpValue = parameters.get(Parameter.P2Field).toString();
        }
        switch (command) {
            case EMVStartTransaction:
                result.append("FF8110");
                result.append(rpValue);
                break;
            case EMVTransactionData:
                result.append("FF811300");
                break;
            case EMVCompleteTransaction:
                result.append("FF811500");

                // For RP350x only, these steps change the caller's map. A ResultofOnlineProcess of
                // "01" with no AuthorizationCode gets "123456" added. An AuthorizationResponseCode
                // of "3130" is replaced by "3030". Both changes then go into the TLV data.
                if (deviceType == DeviceType.RP350x) {
                    if (parameters.containsKey(Parameter.ResultofOnlineProcess) && parameters.get(Parameter.ResultofOnlineProcess).equals("01")) {
                        if (!parameters.containsKey(Parameter.AuthorizationCode)) {
                            parameters.put(Parameter.AuthorizationCode, "123456");
                        }
                    }
                }

                if (deviceType == DeviceType.RP350x) {
                    if (parameters.containsKey(Parameter.AuthorizationResponseCode) && parameters.get(Parameter.AuthorizationResponseCode).equals("3130")) {
                        parameters.put(Parameter.AuthorizationResponseCode, "3030");
                    }
                }

                break;
            default:
                return null;
        }

        for (Parameter key : parameters.keySet()) {
            Object value = parameters.get(key);
            // Command and P2Field feed the header rather than the data, and null keys or values
            // are dropped.
            if (key == null || key == Parameter.Command || key == Parameter.P2Field || value == null)
                continue;

            data.append(key.getTagString());
            // Values up to 255 bytes take a one-byte length and longer ones a two-byte length,
            // with no marker byte. Example: a 600-digit value is 300 bytes, written 012C.
            int len = value.toString().length() / 2;
            if (len > 255) {
                data.append(String.format("%04X", len));
            } else {
                data.append(String.format("%02X", len));
            }
            data.append(value);
        }

        result.append(String.format("%04X", data.length() / 2));
        result.append(data);
        result.append("00");

        LogUtils.write(logTag, "getTransactionCommand::" + command.toString() + "::" + result.toString());
        return result.toString();
    }

    /**
     * Emits every non-null entry except Command as tag, length and value; P2Field is not filtered
     * here. An empty map gives FF811600 0000 00.
     */
    public static String getTransactionStopCommand(Map<Parameter, Object> parameters) {
        StringBuilder result = new StringBuilder("FF811600");
        StringBuilder data = new StringBuilder();

        for (Parameter key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (key == null || key == Parameter.Command || value == null)
                continue;

            data.append(key.getTagString());
            // Here the one-byte length stops at 127, so values of 128 bytes or more use two bytes.
            // Example: 200 bytes gives 00C8.
            int len = value.toString().length() / 2;
            if (len > 127) {
                data.append(String.format("%04X", len));
            } else {
                data.append(String.format("%02X", len));
            }
            data.append(value);
        }

        result.append(String.format("%04X", data.length() / 2));
        if (data.length() > 0)
            result.append(data);
        result.append("00");

        LogUtils.write(logTag, "getTransactionStopCommand::" + result.toString());

        return result.toString();
    }

    /**
     * The body is 39302E, 35 and four FF bytes, followed by the key index, modulus and exponent in
     * ASCII hex. 1C bytes separate those three fields, and 03 closes the body. The LRC and leading
     * 02 follow the same order as the other framed commands, with a two-byte outer length.
     */
    public static String getUpdateRsaOaepPublicKeyDynamicallyCommand(String rsaOaepKeyIndex, String keyModulus, String keyExponent) {
        StringBuilder result = new StringBuilder("39302E");

        result.append("35FFFFFFFF");
        result.append(HexUtils.convertASCII2HexaDecimal(rsaOaepKeyIndex));

        result.append("1C");
        result.append(HexUtils.convertASCII2HexaDecimal(keyModulus));

        result.append("1C");
        result.append(HexUtils.convertASCII2HexaDecimal(keyExponent));

        result.append("03");

        String lrc = HexUtils.calculateLrc(result.toString());

        result.insert(0, "02");

        result.append(lrc);

        return "FF840900" + String.format("%04X", result.length() / 2) + result.toString() + "00";
    }

    /**
     * Sends the requested byte count as one byte. Example: 64 gives FF9208000001 40 00.
     */
    public static String getVasDataForMerchantCommand(int maxBytesRequested) {
        return String.format("FF9208000001%02X00", maxBytesRequested);
    }

    /**
     * Data is the initial vector, four zero bytes, the KSN and the payload. The payload follows
     * the same 16-digit padding rule and two-byte length as getComputeMacCommand.
     */
    public static String getVerifyMacCommand(MacAlgorithm algorithm, String initVectorStr, String keySN, String payload) {
        StringBuilder result = new StringBuilder("FF8703");
        switch (algorithm) {
            case Algorithm1:
                result.append("00");
                break;
            case Algorithm3:
                result.append("01");
                break;
        }

        StringBuilder macTypeBuilder = new StringBuilder();
        macTypeBuilder.append(String.format("%s00000000%s", initVectorStr, keySN));
        int len = payload.length();
        if (len % MAXHEXSIZE == 0) {
            macTypeBuilder.append(payload);
        } else {
            String fmt = "%";
            if (payload.length() > MAXHEXSIZE) {
                len = (payload.length() / MAXHEXSIZE + 1) * MAXHEXSIZE;
            } else {
                len = MAXHEXSIZE;
            }
            fmt += -len + "s";
            String curHex = String.format(fmt, payload);
            curHex = curHex.replace(' ', '0');
            macTypeBuilder.append(curHex);
        }
        result.append(String.format("%04X", macTypeBuilder.length() / 2));
        result.append(macTypeBuilder.toString());
        result.append("00");
        return result.toString();
    }

    /**
     * A timeout of 0 becomes FFFF. ICC and any type without a case use reader byte 00. Example: RF
     * with timeout 30 gives FF0102 02 02 001E 00.
     */
    public static String getWaitForCardRemovalCommand(int timeout, PaymentInterface readertype) {
        // FF 01 02 readerType 02 timeout 00

        StringBuffer response = null;
        if (timeout == 0) {
            timeout = 0xFFFF;
        }

        response = new StringBuffer("FF0102");
        String readerId = "00";
        switch (readertype) {
            case SAM:
                readerId = "01";
                break;
            case RF:
                readerId = "02";
                break;
            case MifareRF:
                readerId = "05";
                break;
            default:
                break;
        }

        response.append(readerId);

        response.append("02");

        response.append(String.format("%04X", timeout));

        response.append("00");

        LogUtils.write(logTag, "getWaitForCardRemovalCommand::" + response.toString());

        return response.toString();
    }

    /**
     * A timeout of 0 is sent as FFFF and a positive one as two bytes. A null timeout throws
     * NullPointerException on unboxing. An interface without a case adds no byte.
     */
    public static String getWaitForInsertionCommand(Integer timeOut, PaymentInterface smartCardType) {
        StringBuilder _result = new StringBuilder("FF0101");

        switch (smartCardType) {
            case ICC:
                _result.append("00");
                break;
            case SAM:
                _result.append("01");
                break;
            case RF:
                _result.append("02");
                break;
            case MifareRF:
                _result.append("05");
                break;
        }

        _result.append("02");

        if (timeOut > 0) {
            _result.append(String.format("%04X", timeOut));
        } else if (timeOut == 0) {
            _result.append("FFFF");
        }

        _result.append("00");
        return _result.toString();
    }

    /**
     * The length counts the text bytes plus the column and row bytes, and the column is written
     * before the row. Example: 10 hex digits of text at row 1, column 4 give length 07. The result
     * is FF0500, the charset byte, 07, 0401, the text and 00.
     */
    public static String getWriteTextCommand(Integer row, Integer column, DisplayTextCharset charset, String displayData) {
        String _value = getDisplayTextCharsetCommand(charset);
        String l = String.format("%02X", displayData.length() / 2 + 2);
        int r = row;
        int c = column;
        return "FF0500" + _value + l + String.format("%02X%02X", c, r) + displayData + "00";
    }

    /**
     * A fixed 01 follows FF0500, then a length counting the charset byte, column, row and text.
     * Example: 10 hex digits of text give 5 + 3 = 08.
     */
    public static String getWriteTextUsingCodeTableCommand(Integer row, Integer column, DisplayTextCharset charset, String displayData) {
        String _value = String.format("%02X", displayData.length() / 2 + 3);
        String encoding = getDisplayTextCharsetCommand(charset);
        int r = row;
        int c = column;
        return "FF0500" + "01" + _value + encoding + String.format("%02X%02X", c, r) + displayData + "00";
    }

    /**
     * Off and Blinking have fixed four-byte patterns. Every other mode falls through to FFFF0000,
     * and a null mode throws NullPointerException.
     */
    public static String LEDModeToHexString(LEDMode mode) {
        switch (mode) {
            case Off:
                return "00000000";
            case Blinking:
                return "01F401F4";
        }

        // If all else fails, return LED On
        return "FFFF0000";
    }

    /**
     * Sends a single data byte of 00 after FF000B01.
     */
    public static String resetE2EECustomConfigCommand() {
        return "FF000B01" + String.format("%02X", 0) + "00";
    }

    /**
     * The two-byte length counts the one-byte value length plus the value. Example: a 3-character
     * version gives 0004 03 followed by its hex.
     */
    public static String retrieveSetVasApplicationVersionCommand(String applicationVersion) {
        String versionHex = HexUtils.convertASCII2HexaDecimal(applicationVersion);
        int valueLength = versionHex.length() / 2;

        return "FF920C" + "00" + String.format("%04X", 1 + valueLength) + String.format("%02X", valueLength) + versionHex + "00";
    }

    /**
     * Same layout as retrieveSetVasApplicationVersionCommand, with 0B in place of 0C after FF92.
     */
    public static String retrieveSetVasUnpredictableNumberCommand(String unpredictableNumber) {
        String unpredictableNumberHex = HexUtils.convertASCII2HexaDecimal(unpredictableNumber);
        int valueLength = unpredictableNumberHex.length() / 2;


        return "FF920B" + "00" + String.format("%04X", 1 + valueLength) + String.format("%02X", valueLength) + unpredictableNumberHex + "00";
    }

    /**
     * appSelection sets bit 3, selectionSuccess bit 2 and selectionFailure bit 1. Example:
     * appSelection and selectionFailure give 0A. The data length is always 01, and a null flag
     * throws NullPointerException.
     */
    public static String getConfigureBeepCommand(Boolean appSelection, Boolean selectionSuccess, Boolean selectionFailure) {
        String _result = "FF880700";

        String len;
        String data = "00";

        len = "01";

        int base = 0x00;

        if (appSelection) {
            base |= 1 << 3;
        }

        if (selectionSuccess) {
            base |= 1 << 2;
        }

        if (selectionFailure) {
            base |= 1 << 1;
        }

        data = String.format("%02X", base);

        _result += String.format("%s%s00", len, data);
        return _result;
    }

    /**
     * Partial-MAC form of getComputeMacCommand. After the key index and four zero bytes comes a
     * partial flag byte. When the flag is set, one-byte offset and length follow; otherwise 0000
     * does. The payload padding uses the same 16-digit rule. Example: key index 01, partial,
     * offset 2 and length 8 give 01 00000000 01 0208 before the payload.
     */
    public static String getComputeMacCommand(MacAlgorithm macAlgorithm, String macKeyIndex, Boolean partialMac, Integer macOffset, Integer macLength, String payLoad) {
        StringBuilder result = new StringBuilder("FF8706");
        switch (macAlgorithm) {
            case Algorithm1:
                result.append("00");
                break;
            case Algorithm3:
                result.append("01");
                break;
        }
        StringBuilder macTypeBuilder = new StringBuilder();
        macTypeBuilder.append(String.format("%s00000000%02X", macKeyIndex, partialMac ? 1 : 0));
        if (partialMac) {
            macTypeBuilder.append(String.format("%02X%02X", macOffset, macLength));
        } else {
            macTypeBuilder.append("0000");
        }
        int len = payLoad.length();
        if (len % MAXHEXSIZE == 0) {
            macTypeBuilder.append(payLoad);
        } else {
            String fmt = "%";
            if (payLoad.length() > MAXHEXSIZE) {
                len = ((payLoad.length() / MAXHEXSIZE) + 1) * MAXHEXSIZE;
            } else {
                len = MAXHEXSIZE;
            }
            fmt += -len + "s";
            String curHex = String.format(fmt, payLoad);
            curHex = curHex.replace(' ', '0');
            macTypeBuilder.append(curHex);
        }
        result.append(String.format("%04X", macTypeBuilder.length() / 2));
        result.append(macTypeBuilder.toString());
        result.append("00");
        return result.toString();
    }

    /**
     * Most methods from here to the Helpers class return fixed strings built from literals and
     * zero-valued String.format calls.
     */
    public static String getActivateVASExchangedMessageLogCommand() {
        return "FF920D00" + "0000"/*Length*/ + "00"/*Le*/;
    }

    public static String getBatteryLevelWithChargingStatusCommand() {
        return "FF880001" + "00";
    }

    public static String getBatteryStatusCommand() {
        return "FF88000000";
    }

    public static String getBootCommand() {
        // Unlike the others, this string does not start with FF.
        return "F6000A8044DD5AA500FF0000001903";
    }

    public static String getCardPresenceInRFFieldStatusCommand() {
        return "FF010002" + "00";
    }

    public static String getClearAIDsListCommand() {
        return "FF810100" + String.format("%04X", 0) + "00";
    }

    public static String getClearDisplayCommand() {
        return "FF040004" + "00";
    }

    public static String getClearPubliKeysCommand() {
        return "FF810400" + "00" + "0000";
    }

    public static String getClearVASMerchantsCommand() {
        return "FF920500" + "0000" /*Length*/ + "00"/*Le*/;
    }

    public static String getCollectKeyedCardDataCommand() {
        return "FF840100" + "00";
    }

    public static String getDeactivateVASExchangedMessageLogCommand() {
        return "FF920E" + "00" + "0000" /*Length*/ + "00"/*Le*/;
    }

    public static String getDeleteLogCommand() {
        return "FF880803" + String.format("%02X", 0) + "00";
    }

    public static String getDestroyDeviceConfigCommand() {
        return "FF810900" + String.format("%04X", 0) + "00";
    }

    public static String getDeviceStatisticsCommand() {
        return "FF880100" + "00";
    }

    public static String getE2EECustomConfigCommand() {
        return "FF000B0300";
    }

    public static String getEnableBacklightCommand(boolean enabled) {
        return enabled ? "FF04000300" : "FF04000200";
    }

    public static String getEnableFirmwareUpdateCommand() {
        return "FF890200" + "00";
    }

    public static String getEnableRkiModeCommand() {
        return "FF890000" + "00";
    }

    public static String getEnableiAPCommand(boolean enable) {
        return enable ? "FF00000300" : "FF00000200";
    }

    public static String getEncryptedDataStatusCommand() {
        return "FF840000" + "00";
    }

    public static String getGenerateBeepCommand() {
        return "FF0A0000" + "00";
    }

    public static String getGetBatteryInfoCommand() {
        return "FF8800020000";
    }

    public static String getGetRKIErrorCodeCommand() {
        return "FF890001" + "00";
    }

    public static String getGetSystemCounterCommand() {
        return "FF88010000";
    }

    public static String getReadCapabilitiesCommand() {
        return "FF000200" + "00";
    }

    public static String getReadCertificateFilesVersionCommand() {
        return "FF88050000";
    }

    public static String getReadDeviceInfoCommand() {
        return "FF000103" + "00";
    }

    public static String getReadKeyMappingInfoCommand() {
        // A fixed command whose data bytes are part of the literal.
        return "FF870000000330303000";
    }

    public static String getReadMagStripeCommand() {
        return "FF03020003FFFF0000";
    }

    public static String getReadModuleVersionCommand() {
        return "FF000102" + "00";
    }

    public static String getReadVersionCommand() {
        return "FF000100" + "00";
    }

    public static String getReadVersionCommandExt() {
        return "FF000101" + "00";
    }

    public static String getResetLogCommand() {
        return "FF880804" + String.format("%02X", 0) + "00";
    }

    public static String getResetReaderCommand() {
        return "FF00000000";
    }

    public static String getResumeTransactionCommand() {
        return "FF811700" + "0000" + "00";
    }

    public static String getRetrieveLogCommand() {
        return "FF880802" + String.format("%02X", 0) + "00";
    }

    public static String getReturnToHomeScreenCommand() {
        return "FF0400FE" + String.format("%02X", 0) + "00";
    }

    public static String getSetUserInterfaceOptionsCommand() {
        // Its data is fixed and does not depend on any argument, unlike
        // getExtendedSetUserInterfaceOptionsCommand.
        return "FF81060000063A98" + String.format("%06X", 0) + String.format("%02X", 1) + "00";
    }

    public static String getStartLogRecordViaUSBCommand() {
        return "FF880806" + String.format("%02X", 0) + "00";
    }

    public static String getStopLogRecordCommand() {
        return "FF880801" + String.format("%02X", 0) + "00";
    }

    public static String getStopLogRecordViaUSBCommand() {
        return "FF880805" + String.format("%02X", 0) + "00";
    }

    public static String getTurnOffDeviceCommand() {
        return "FF000001" + "00";
    }

    public static String getVASErrorMessageCommand() {
        return "FF920900" + "0000" /*Length*/ + "00"/*Le*/;
    }

    public static String getVASExchangedMessageLogCommand() {
        return "FF920F" + "00" + "0000" /*Length*/ + "00"/*Le*/;
    }

    public static String getVASMerchantsCountCommand() {
        return "FF920200" + "00" + "0000";
    }

    public static String getVASVersionCommand() {
        return "FF920000" + "00" + "0000";
    }

    /**
     * Thin wrappers over StringBuilder, String and HexUtils, used by the background-image and LED
     * builders.
     */
    public static class Helpers {

        public static StringBuilder NewStringBuilder(String value) {
            return new StringBuilder(value);
        }

        public static void AppendString(StringBuilder sb, String value) {
            sb.append(value);
        }

        public static int StringLength(String value) {
            return value.length();
        }

        public static String StringToHexString(String value) {
            return HexUtils.convertASCII2HexaDecimal(value);
        }

        public static String StringBuilderToString(StringBuilder value) {
            return value.toString();
        }

        /**
         * Prints two hex digits, one byte, for 0 to 255 despite the Int16 name; larger values
         * print more digits.
         */
        public static String Int16ToHexString(int value) {
            return String.format("%02X", value);
        }

    }
}
