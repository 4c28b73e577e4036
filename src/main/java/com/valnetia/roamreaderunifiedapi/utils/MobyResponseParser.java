/*
 * Turns the byte (and a few string) responses of a card reader into maps keyed by Parameter,
 * reporting failures as ResponseCode.Error and often an ErrorCode in the map rather than as thrown
 * exceptions. For EMV commands, parseEMVCommandResponse switches on the command and the first
 * response byte, then hands the bytes to buildResponseMap (a list-ordered walk or a
 * tag-length-value walk), to one of two AID-list parsers or to the magnetic-stripe parser. Most
 * card paths end in deriveCardFields, which fills PAN, last four digits, redacted number, holder
 * name and expiry from whatever track data was parsed. buildResponseMap then also rewrites the
 * transaction timing string and lets Track2EquivalentData overwrite the card number fields. Every
 * method is static and builds a new map per call, so calls share no state beyond the log tag.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.constants.CardInsertionStatus;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.RKIErrorCodes;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.constants.TransactionTiming;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;
import com.valnetia.roamreaderunifiedapi.constants.VasResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.BaseTrackData;
import com.valnetia.roamreaderunifiedapi.data.CertificateFilesVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.KeyMappingInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.Track1Data;
import com.valnetia.roamreaderunifiedapi.data.Track2Data;
import com.valnetia.roamreaderunifiedapi.data.Track2EquivalentData;
import com.valnetia.roamreaderunifiedapi.data.VasData;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static parsers plus the CommandResponse and Helpers nested types; nothing is cached
 * between calls, so each parser's result depends only on its arguments.
 */
public class MobyResponseParser {

    /**
     * Used as the log tag by most parsers; the list and TLV walkers log their per-tag trace under
     * a separate literal tag instead.
     */
    private final static String logTag = "MobyResponseParser";

    /**
     * Thin mapping from the numeric code to the enum; parseGetRKIErrorCodeResponse feeds it a
     * 16-bit value built from the first two response bytes.
     */
    public static RKIErrorCodes IntToRKIErrorCodes(int value) {
        return RKIErrorCodes.getEnumValue(value);
    }

    /**
     * The callers set isEmvTlvData when the first response byte is the 0x9x form of its case (for
     * example 0x90 rather than 0x00), so one DOL list can describe either layout. Both
     * post-processing steps run on the result even when the parse itself marked an error, so a
     * truncated response can still yield timings and card numbers from the part that was read.
     */
    private static EnumMap buildResponseMap(List<Parameter> ids, byte[] responseData, boolean isContactless, boolean isEmvTlvData) {
        EnumMap map;
        if (isEmvTlvData) {
            // tag-length-value encoded response
            map = parseEmvTlvResponse(responseData);
        } else {
            // values laid out in the order of the given parameter list
            map = parseTlvTagList(ids, responseData, isContactless);
        }

        // Must follow the parse because it reads the TransactionTimings string the parse just
        // stored and replaces it with an ordered map; with no such string it only logs and leaves
        // the map unchanged.
        parseTransactionTimings(map);
        // Runs after the parse, where deriveCardFields has already filled only missing card
        // fields; this step overwrites PAN, Last4PANDigits and RedactedCardNumber unconditionally,
        // so values derived from Track2EquivalentData win over those taken from other track data.
        populateCardNumberFields(map);
        return map;
    }

    /*****
     * This method is responsible for populating the following fields in the response map:
     * PAN ( Full card number ), Last4PANDigits ( Last 4 digits of PAN ) & RedactedCardNumber ( Obscured PAN )
     * using Track2EquivalentData
     * *****/
    static void populateCardNumberFields(EnumMap map) {
        if (map.containsKey(Parameter.Track2EquivalentData)) {
            // The value is read through toString, so any stored type works; an empty value leaves
            // every card field as the parse left it.
            if (!map.get(Parameter.Track2EquivalentData).toString().isEmpty()) {
                // A null result from the track parser means the data could not be used, and the
                // map is then left untouched.
                BaseTrackData track2EquivalentData = Track2EquivalentData.parse(map.get(Parameter.Track2EquivalentData).toString());
                if (track2EquivalentData != null) {
                    //add PAN
                    String PAN = track2EquivalentData.getCardNumber();
                    // An empty PAN is not stored, and the length checks below also fail for it, so
                    // no derived fields appear either.
                    if (!PAN.isEmpty()) {
                        map.put(Parameter.PAN, PAN);
                    }
                    //add last 4 digits of PAN
                    if (PAN.length() > 4) {
                        String last4Digits = PAN.substring(PAN.length() - 4);
                        map.put(Parameter.Last4PANDigits, last4Digits);
                    }
                    // add RedactedCardNumber
                    if (PAN.length() > 10) {
                        StringBuilder redactedPAN = new StringBuilder();
                        redactedPAN.append(PAN.substring(0, 6));
                        for (int i = 0; i < PAN.length() - 10; i++) {
                            redactedPAN.append("*");
                        }
                        redactedPAN.append(PAN.substring(PAN.length() - 4));
                        map.put(Parameter.RedactedCardNumber, redactedPAN.toString());
                    }
                }
            }
        }
    }

    /**
     * An EnumMap that carries its Command and ResponseCode entries from construction, so callers
     * can treat it like any other parser result while also using the typed getters; those getters
     * cast, so replacing either entry with another type makes them throw ClassCastException.
     */
    public static class CommandResponse extends EnumMap<Parameter, Object> {

        public CommandResponse(Command command, ResponseCode responseCode) {
            super(Parameter.class);
            this.put(Parameter.Command, command);
            this.put(Parameter.ResponseCode, responseCode);
        }

        public Command getCommand() {
            return (Command) this.get(Parameter.Command);
        }

        public ResponseCode getResponseCode() {
            return (ResponseCode) this.get(Parameter.ResponseCode);
        }

    }

    /**
     * The UUID is always stored, while language and text are stored only when non-null, so
     * getLanguageCode and getText return null when the tag held no text record or an empty
     * payload.
     */
    public static class ReadMifareUltralightSuccess extends CommandResponse {

        public ReadMifareUltralightSuccess(String uuid, String language, String text) {
            super(Command.ReadMifareUltralight, ResponseCode.Success);
            this.put(Parameter.MifareUltralightUUID, uuid);

            if (language != null)
                this.put(Parameter.MifareUltralightLanguageCode, language);

            if (text != null)
                this.put(Parameter.MifareUltralightText, text);
        }

        public String getUuid() {
            return (String) this.get(Parameter.MifareUltralightUUID);
        }

        public String getLanguageCode() {
            return (String) this.get(Parameter.MifareUltralightLanguageCode);
        }

        public String getText() {
            return (String) this.get(Parameter.MifareUltralightText);
        }

    }

    /**
     * Carries ResponseCode.Suspended; parseReadMifareUltralightCommandResponse returns it whenever
     * the bytes received so far are too short to finish the record, which signals that more data
     * is needed.
     */
    public static class ReadMifareUltralightContinue extends CommandResponse {
        public ReadMifareUltralightContinue() {
            super(Command.ReadMifareUltralight, ResponseCode.Suspended);
        }
    }

    /**
     * Carries ResponseCode.Error with the read command and no other entries.
     */
    public static class ReadMifareUltralightError extends CommandResponse {
        public ReadMifareUltralightError() {
            super(Command.ReadMifareUltralight, ResponseCode.Error);
        }
    }

    /**
     * Small wrappers used by the ResponseMap-based parsers; apart from JsonGetStringNodeOrDefault
     * they let failures escape, so the caller's single catch block can clear the map and set
     * ResponseCode.Error.
     */
    public static class Helpers {

        /**
         * Wraps the checked encoding exception in a RuntimeException so callers need no throws
         * clause; their generic catch blocks still see it.
         */
        public static String BytesToString(byte[] bytes, int start, int length) {
            try {
                return ByteUtils.byteArray2StringFromIndexWithLength(bytes, start, length);
            } catch (UnsupportedEncodingException exc) {
                throw new RuntimeException(exc);
            }
        }

        /**
         * Masking gives an unsigned value from 0 to 255, so byte 0xFF reads as 255 rather than -1.
         */
        public static int BytesToInt8(byte[] bytes, int start) {
            return bytes[start] & 0xff;
        }

        /**
         * Reads two bytes high byte first; 0x01 0x2C gives 256 + 44 = 300.
         */
        public static int BytesToInt16(byte[] bytes, int start) {
            return ((bytes[start] & 0xff) << 8) | (bytes[start+1] & 0xff);
        }

        /**
         * Reads four bytes high byte first, so 00 00 01 00 gives 256; a first byte of 0x80 or more
         * yields a negative int because the result is a signed Java int.
         */
        public static int BytesToInt32(byte[] bytes, int start) {
            return ((bytes[start] & 0xff) << 24) | ((bytes[start+1] & 0xff) << 16) | ((bytes[start+2] & 0xff) << 8) | (bytes[start+3] & 0xff);
        }

        /**
         * String.trim removes leading and trailing characters up to U+0020, which covers spaces
         * and NUL padding in the fixed-width fields read by parseReadModuleVersionResponse.
         */
        public static String TrimWhiteSpaces(String input) {
            return input.trim();
        }

        /**
         * Throws JSONException on malformed text, which parseGetBatteryInfoResponse turns into an
         * error result.
         */
        public static JSONObject JsonParseString(String s) throws JSONException {
            return new JSONObject(s);
        }

        /**
         * getJSONObject throws when the key is missing or its value is not an object, so a
         * response without the expected sub-node fails as a whole.
         */
        public static JSONObject JsonGetSubNode(JSONObject node, String key) throws JSONException {
            return node.getJSONObject(key);
        }

        /**
         * Uses get and toString, so numbers and booleans come back as their text form; a missing
         * key throws.
         */
        public static String JsonGetStringNode(JSONObject node, String key) throws JSONException {
            return node.get(key).toString();
        }

        /**
         * Catches the JSONException that get throws for a missing key and returns the default, so
         * one absent field does not fail the whole response.
         */
        public static String JsonGetStringNodeOrDefault(JSONObject node, String key, String defaultValue) {
            try {
                return node.get(key).toString();
            } catch (JSONException exc) {
                return defaultValue;
            }
        }

        public static int GetBytesLength(byte[] data) {
            return data.length;
        }

        public static ResponseMap NewResponseMap() {
            return new ResponseMap();
        }

    }

    /**
     * Reuses the JSONObject already stored under the key or starts a new one, adds the tag, and
     * returns it; callers must put the result back because the first call creates an object the
     * map does not yet hold. A repeated tag replaces its earlier value in the object, and a JSON
     * failure is only logged, leaving the object unchanged.
     */
    private static JSONObject appendTagJson(EnumMap map, Parameter key, String tag, String value) {
        JSONObject tags = null;
        if (map.containsKey(key) && map.get(key) instanceof JSONObject) {
            tags = (JSONObject) map.get(key);
        }
        if (tags == null) {
            tags = new JSONObject();
        }
        try {
            tags.put(tag, value);
        } catch (JSONException e) {
            LogUtils.write(logTag, e);
        }
        return tags;
    }

    /**
     * Reads the values listed in ids in that exact order, since this layout carries no tags. Each
     * value is stored decoded under its Parameter, recorded as raw hex in the RawTags JSON, and
     * appended to a rebuilt EMV TLV payload. A read past the end of the array throws, and the
     * catch decides whether that truncation counts as an error.
     */
    private static EnumMap parseTlvTagList(List ids, byte[] data, boolean isContactless) {
        EnumMap map = new EnumMap<Parameter, Object>(Parameter.class);
        StringBuilder emvData = new StringBuilder();
        try {
            // With an empty list the loop below has nothing to read, so the result holds this
            // error code, an empty EMVTLVData and whatever deriveCardFields finds.
            if (ids == null || ids.size() == 0) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
            }

            Iterator iterator = ids.iterator();
            // Values begin at index 1 because the byte at index 0 is the one
            // parseEMVCommandResponse switched on.
            int currIndex = 1;  //response code is always at index 0
            while (iterator.hasNext()) {
                Parameter param = (Parameter) iterator.next();
                LogUtils.write("MobyReader", "parsing param " + param.toString());

                int valueLength;
                // A value has no length prefix only for a contact response, a non-proprietary tag,
                // and a tag that is fixed length or not binary; it is then exactly getMaxLength
                // bytes long. Contactless responses, proprietary tags and variable-length binary
                // tags carry a two-byte length.
                if (!isContactless && !param.isProprietary()
                        && (!param.isVariableLength() || param.getTagValueFormat() != ValueFormat.BINARY)) {
                    valueLength = param.getMaxLength();
                    LogUtils.write("MobyReader", "param isFixedLength:: " + valueLength);
                } else {
                    // two length bytes precede the value
                    valueLength = data[currIndex] << 8 | data[currIndex + 1] & 0xff;
                    // The two length bytes are combined high byte first, so 0x00 0x0A gives 10 and
                    // the value starts two bytes later.
                    currIndex += 2;
                    // A length outside the tag's min to max range is only logged; the value is
                    // still read with the length the reader sent, and zero is always accepted.
                    if (valueLength != 0 && (valueLength < param.getMinLength() || valueLength > param.getMaxLength())) {
                        LogUtils.write("MobyReader", "param length is inconsistent");
                    } else {
                        LogUtils.write("MobyReader", "param variableLength:: " + valueLength);
                    }
                }

                // Zero-length values are not copied, are stored as an empty string and never enter
                // RawTags or the EMV payload.
                if (valueLength > 0) {
                    byte[] valueBytes = new byte[valueLength];
                    // This copy throws when the declared length runs past the end of the array,
                    // which is how a truncated response reaches the catch below.
                    System.arraycopy(data, currIndex, valueBytes, 0, valueLength);
                    String rawHex = ByteUtils.byteArray2HexString(valueBytes);
                    // RawTags keeps the untrimmed bytes of every value keyed by tag string,
                    // including values that isValidTagValue rejects below.
                    map.put(Parameter.RawTags, appendTagJson(map, Parameter.RawTags, param.getTagString(), rawHex));

                    String hexValue;
                    String value;
                    // Text formats are trimmed and decoded as UTF-8 with non-ASCII characters
                    // replaced, and hexValue is rebuilt from the trimmed bytes so the validity
                    // check and the EMV payload see the trimmed form; when trim returns null the
                    // value becomes empty while hexValue keeps the untrimmed bytes.
                    if ((param.getTagValueFormat() == ValueFormat.ALPHABETIC) ||
                            (param.getTagValueFormat() == ValueFormat.ALPHANUMERIC) ||
                            (param.getTagValueFormat() == ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS)) {
                        byte[] trimmedBytes = ByteUtils.trim(valueBytes);
                        if (trimmedBytes != null) {
                            value = StringUtils.replaceNonASCIICharacters(new String(trimmedBytes, "UTF-8"));
                            hexValue = ByteUtils.byteArray2HexString(trimmedBytes);
                        } else {
                            hexValue = ByteUtils.byteArray2HexString(valueBytes);
                            value = "";
                        }
                    } else {
                        // Every other format is stored as its hex string, two characters per byte,
                        // so a 3-byte value becomes six characters.
                        hexValue = ByteUtils.byteArray2HexString(valueBytes);
                        value = hexValue;
                    }
                    LogUtils.write("MobyReader", "tag-" + param.toString() + "::value length-" + value.length());

                    // A rejected value is left out of the map entirely, not stored as empty, while
                    // currIndex still moves past it so the following parameters stay aligned.
                    if (isValidTagValue(param, hexValue)) {
                        // remove padding from PAN
                        if (param == Parameter.PAN) {
                            value = value.replaceAll("", "");
                            LogUtils.write("MobyReader", "tag-" + param.toString() + "::value padding removed");
                        }
                        map.put(param, value);
                    }
                    // Advancing happens whether or not the value was accepted, because the layout
                    // position of the next parameter does not depend on validity.
                    currIndex += valueLength;

                    //create EMV tlv payload as it was in original response
                    if (isValidTagValue(param, hexValue)) {
                        // Only values that passed isValidTagValue are added to the rebuilt
                        // payload, so it can be shorter than the raw response.
                        if (valueLength > 255) {
                            emvData.append(String.format("", param.getTagString(), hexValue.length()/2, hexValue));
                        } else {
                            emvData.append(String.format("", param.getTagString(), hexValue.length()/2, hexValue));
                        }
                    }
                } else {
                    // An empty string, not an absent key, marks a zero-length value, which matters
                    // to addMissingCardFields and isOnlyEncryptedDataMissing because both test key
                    // presence.
                    map.put(param, "");
                }
            }
            // Bytes left after the last listed parameter are ignored; only this log shows the
            // difference between data length and the final index.
            LogUtils.write("MobyReader", "input length" + data.length + " currIndex " + currIndex);
        } catch (Exception e) {
            // A truncation is tolerated when every expected parameter except KSN and
            // EncryptedTrack was already stored; the partial map is then returned with no error
            // keys.
            if (!isOnlyEncryptedDataMissing(ids, map)) {
                LogUtils.write(logTag, e);
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
            }
        }

        // EMVTLVData is always put, even after an error, holding the payload rebuilt up to the
        // failure point.
        map.put(Parameter.EMVTLVData, emvData.toString());
        LogUtils.write("MobyReader", Parameter.EMVTLVData.toString() + "::value length-" + emvData.length());

        // Fills card fields from any track data parsed above; since it only adds missing fields,
        // values parsed directly under PAN or CardExpDate take precedence.
        deriveCardFields(map);

        return map;
    }

    // true when every expected parameter other than KSN and EncryptedTrack was parsed
    private static boolean isOnlyEncryptedDataMissing(List ids, EnumMap map) {
        // For example, with ids [PAN, KSN, EncryptedTrack] and PAN stored before the response
        // ended, the result is true; if KSN or EncryptedTrack is not in ids at all, or PAN was
        // rejected or never reached, the result is false and the caller flags an error. A value
        // stored as an empty string still counts as present.
        if (ids != null && ids.contains(Parameter.KSN) && ids.contains(Parameter.EncryptedTrack)) {
            for (Parameter param : (List<Parameter>) ids) {
                if (Parameter.KSN != param && Parameter.EncryptedTrack != param && !map.containsKey(param)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Walks tag, length and value items from index 1 to the end of the array, storing each value
     * under the Parameter found for its tag, collecting tags with no dedicated Parameter in
     * UnknownTags, and rebuilding the EMV payload as parseTlvTagList does. Any read past the end
     * throws into the catch, which marks the whole map as an error but keeps items already stored.
     */
    private static EnumMap parseEmvTlvResponse(byte[] emvTlvData) {
        EnumMap map = new EnumMap<Parameter, String>(Parameter.class);
        StringBuilder emvData =  new StringBuilder();
        try {

            // Index 0 holds the response byte the caller switched on, so the first tag starts at
            // index 1.
            int currIndex = 1;  //response code is always at index 0
            int tagLength = 0;
            int valueLength = 0;
            String tag;
            while (currIndex<emvTlvData.length) {

                //tag
                int tagStartIndex = currIndex;
                // A first tag byte whose low five bits are all set means more tag bytes follow,
                // and each following byte with its high bit set means yet another follows; 5F 2A
                // gives a two-byte tag, while 82 is a single-byte tag because its low bits are
                // 0x02.
                if ((emvTlvData[currIndex++] & 0x1F) == 0x1F) {
                    while ((emvTlvData[currIndex++] & 0x80) > 0) {
                        //more tag bytes
                    }
                }
                // The tag is kept as the hex of all its bytes, for example 9F02, which is the form
                // Parameter.getEnum looks up and the key used in RawTags.
                tagLength = currIndex - tagStartIndex;
                byte[] tagBytes = new byte[tagLength];
                System.arraycopy(emvTlvData, tagStartIndex, tagBytes, 0, tagLength);
                tag = ByteUtils.byteArray2HexString(tagBytes);
                // Tags with no dedicated Parameter are expected to arrive as Parameter.Unknown,
                // which is handled below.
                Parameter tagParam = Parameter.getEnum(tag);

                //length
                if ((emvTlvData[currIndex] & 0xff) <= 127) {
                    // A first length byte up to 127 is the length itself, so 0x0A means ten value
                    // bytes follow.
                    valueLength = emvTlvData[currIndex++] & 0xff;
                } else {
                    // The marker 0x81 means the next single byte is the length, so 81 C8 gives 200
                    // and the value starts after both bytes.
                    if ((emvTlvData[currIndex] & 0xff) == 129) {
                        byte firstByte = emvTlvData[currIndex + 1];
                        valueLength = firstByte & 0xff;
                        currIndex += 2;
                    } else {
                        // The marker 0x82 means the next two bytes hold the length, converted by
                        // HexUtils.byteArrayToInt, with the value starting three bytes after the
                        // marker.
                        if ((emvTlvData[currIndex]& 0xff) == 130) {
                            // two length bytes follow the 0x82 marker
                            byte[] valueLengthBytes = new byte[2];
                            System.arraycopy(emvTlvData, currIndex + 1, valueLengthBytes, 0, 2);
                            valueLength = HexUtils.byteArrayToInt(valueLengthBytes);
                            currIndex += 3;
                        } else {
                            // Any other length marker is treated as an empty value.
                            valueLength = 0;
                        }
                    }
                }

                ///value
                byte[] tlvData = new byte[valueLength];
                // Throws when the declared length exceeds the bytes left, ending the walk in the
                // catch below.
                System.arraycopy(emvTlvData, currIndex, tlvData, 0, valueLength);
                currIndex += valueLength;

                String hexValue = ByteUtils.byteArray2HexString(tlvData);

                // RawTags is keyed by the raw hex tag, so unknown tags appear there too, with
                // their untrimmed value.
                map.put(Parameter.RawTags, appendTagJson(map, Parameter.RawTags, tag, hexValue));

                String value = "";
                // Text formats get the same trimming and decoding as in parseTlvTagList, except
                // that value stays empty when trim returns null; other formats store the hex
                // string as the value.
                if ((tagParam.getTagValueFormat() == ValueFormat.ALPHABETIC) ||
                        (tagParam.getTagValueFormat() == ValueFormat.ALPHANUMERIC) ||
                        (tagParam.getTagValueFormat() == ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS)) {
                    byte[] trimmedBytes = ByteUtils.trim(tlvData);
                    if (trimmedBytes != null) {
                        value = StringUtils.replaceNonASCIICharacters(new String(trimmedBytes, "UTF-8"));
                        hexValue = ByteUtils.byteArray2HexString(trimmedBytes);
                    } else {
                        hexValue = ByteUtils.byteArray2HexString(tlvData);
                    }
                } else {
                    value =  ByteUtils.byteArray2HexString(tlvData);
                    hexValue = value;
                }
                LogUtils.write("MobyReader", "tag-" + tagParam.toString() + "::value length-" + value.length());

                if (isValidTagValue(tagParam, hexValue)) {

                    // remove padding from PAN
                    if (tagParam == Parameter.PAN) {
                        String tempPAN = value.replaceAll("", "");
                        value = tempPAN;
                        LogUtils.write("MobyReader", "tag-" + tagParam.toString() + "::value padding removed");
                    }

                    // Every unrecognised tag maps to the same Unknown key, which keeps only the
                    // last value, so UnknownTags keeps each one under its own hex tag.
                    if (tagParam == Parameter.Unknown) {
                        JSONObject unknownTags = appendTagJson(map, Parameter.UnknownTags, tag, value);
                        map.put(Parameter.UnknownTags, unknownTags);
                    }
                    // A tag that occurs twice ends with its later value in the map, while RawTags
                    // also holds only the later hex.
                    map.put(tagParam, value);
                }

                //create EMV tlv payload as it was in original response
                if (isValidTagValue(tagParam, hexValue)) {
                    // Only accepted values enter the rebuilt payload, in response order.
                    if (valueLength > 255) {
                        emvData.append(String.format("", tagParam.getTagString(), hexValue.length()/2, hexValue));
                    } else {
                        emvData.append(String.format("", tagParam.getTagString(), hexValue.length()/2, hexValue));
                    }
                }

            }
        } catch (Exception e) {
            // The error keys sit alongside the items parsed before the failure; EMVTLVData and the
            // derived card fields are still added below.
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        }

        map.put(Parameter.EMVTLVData, emvData.toString());

        LogUtils.write("MobyReader", Parameter.EMVTLVData.toString() + "::value length-" + emvData.length());

        // Card fields are derived here from the TLV items, for example Track2EquivalentData,
        // filling only fields not already present.
        deriveCardFields(map);

        return map;
    }

    /**
     * Has two input layouts: with isTlv it reuses the TLV walk, otherwise it reads track records
     * with parseTrackData and then searches the bytes for marker sequences carrying KSN and
     * encrypted track data. Both paths then set CardType, derive card fields, search the whole
     * response for RSA data items, drop EMVTLVData and move RoamEncryptedEMVdata to
     * EncryptedTrack. The RSA searches sit outside the try, so an overrun there propagates to the
     * caller's catch.
     */
    private static EnumMap parseMagneticCardData(byte[] magneticCaptureResponse, boolean isTlv) {
        EnumMap map = new EnumMap<Parameter, String>(Parameter.class);
        if (isTlv) {
            map = parseEmvTlvResponse(magneticCaptureResponse);
            if (map.containsKey(Parameter.SwipedDataTrack1)) {
                // The TLV form has no status bytes, so a present track gets the string
                // parseTrackData would produce for the two zero status bytes of a good track.
                map.put(Parameter.Track1Status, "0000");
            }
            if (map.containsKey(Parameter.SwipedDataTrack2)) {
                map.put(Parameter.Track2Status, "0000");
            }
        } else {
            // Index 0 is the response type byte, so the first track record starts at index 1.
            int index = 1;

            try {
                // Each call returns the start of the next record; the loop ends when
                // parseTrackData returns the array length or more, which it does on an unknown
                // track number or an exception.
                while (index < magneticCaptureResponse.length)
                    index = parseTrackData(magneticCaptureResponse, index, map);


                // KSN as text followed by encrypted track
                index = indexOfSequence(magneticCaptureResponse, new byte[]{});

                // Each marker item has a four-byte prefix whose last byte is the value length, and
                // the KSN value is decoded as UTF-8 text here; the encrypted track item follows
                // straight after it.
                if (-1 != index) {
                    // The prefix size is fixed at four bytes, so the length is read at index + 3
                    // before the index moves to the value.
                    byte tagPrefixSize = 4;
                    byte ksnLength = magneticCaptureResponse[index + 3];
                    index += tagPrefixSize;

                    byte[] ksnBytes = new byte[ksnLength];
                    System.arraycopy(magneticCaptureResponse, index, ksnBytes, 0, ksnLength);

                    String ksn = new String(ksnBytes, "UTF-8").substring(0, ksnLength);
                    map.put(Parameter.KSN, ksn);

                    index += ksnLength;

                    // The next item's prefix starts right after the KSN value, so its fourth byte
                    // holds the track length.
                    int trackLength = magneticCaptureResponse[index + 3];
                    index += tagPrefixSize;

                    // check if length is tlv encoded
                    if ((trackLength & 0x80) > 0) {
                        // A length byte with its high bit set is a long form whose low seven bits
                        // give the count of length bytes that follow; 0x82 means two bytes, and
                        // the value starts after them.
                        int lengthOfLength = trackLength & 0x7f;
                        byte[] tlvBytes = new byte[lengthOfLength];
                        System.arraycopy(magneticCaptureResponse, index, tlvBytes, 0, lengthOfLength);
                        trackLength = HexUtils.byteArrayToInt(tlvBytes);
                        index += tlvBytes.length;
                    }

                    // The copy throws when the declared length exceeds the remaining bytes,
                    // sending control to the catch below.
                    byte[] encryptedTrackBytes = new byte[trackLength];
                    System.arraycopy(magneticCaptureResponse, index, encryptedTrackBytes, 0, trackLength);

                    map.put(Parameter.EncryptedTrack, ByteUtils.byteArray2HexString(encryptedTrackBytes));
                }

                // KSN as hex followed by encrypted track
                index = indexOfSequence(magneticCaptureResponse, new byte[]{});

                // This marker carries the KSN as raw bytes, stored as hex; when both KSN markers
                // are present this second one overwrites KSN and EncryptedTrack from the first.
                if (-1 != index) {
                    int tagPrefixSize = 4;
                    int ksnLength = magneticCaptureResponse[index + 3];
                    index += tagPrefixSize;

                    byte[] ksnBytes = new byte[ksnLength];
                    System.arraycopy(magneticCaptureResponse, index, ksnBytes, 0, ksnLength);

                    map.put(Parameter.KSN, ByteUtils.byteArray2HexString(ksnBytes));

                    index += ksnLength;

                    int trackLength = magneticCaptureResponse[index + 3];
                    index += tagPrefixSize;

                    // check if length is tlv encoded
                    if ((trackLength & 0x80) > 0) {
                        int lengthOfLength = trackLength & 0x7f;
                        byte[] tlvBytes = new byte[lengthOfLength];
                        System.arraycopy(magneticCaptureResponse, index, tlvBytes, 0, lengthOfLength);
                        trackLength = HexUtils.byteArrayToInt(tlvBytes);
                        index += tlvBytes.length;
                    }

                    byte[] encryptedTrackBytes = new byte[trackLength];
                    System.arraycopy(magneticCaptureResponse, index, encryptedTrackBytes, 0, trackLength);

                    map.put(Parameter.EncryptedTrack, ByteUtils.byteArray2HexString(encryptedTrackBytes));
                }
            } catch(Exception exc){
                LogUtils.write(logTag, exc);
                map.put(Parameter.ResponseCode, ResponseCode.Error);
            }
        }

        // Put after either branch, so it overrides any CardType the TLV walk stored.
        map.put(Parameter.CardType, CardType.MagneticStripe);

        // Runs before the RSA items are read, so those items never feed the derived card fields.
        deriveCardFields(map);

        // RSA encrypted data (WM)
        int index = indexOfSequence(magneticCaptureResponse, new byte[]{});

        // Same four-byte prefix and optional long length form as the track items; this search and
        // the three after it scan the whole response in both layouts and have no catch of their
        // own.
        if (-1 != index) {
            byte tagPrefixSize = 4;
            int dataLength = magneticCaptureResponse[index + 3];
            index += tagPrefixSize;

            // check if length is tlv encoded
            if ((dataLength & 0x80) > 0) {
                int lengthOfLength = dataLength & 0x7f;
                byte[] tlvBytes = new byte[lengthOfLength];
                System.arraycopy(magneticCaptureResponse, index, tlvBytes, 0, lengthOfLength);
                dataLength = HexUtils.byteArrayToInt(tlvBytes);
                index += tlvBytes.length;
            }

            byte[] dataBytes = new byte[dataLength];
            System.arraycopy(magneticCaptureResponse, index, dataBytes, 0, dataLength);

            map.put(Parameter.RSAEncryptedDataWM, ByteUtils.byteArray2HexString(dataBytes));
        }

        // RSA encrypted data (OAEP)
        index = indexOfSequence(magneticCaptureResponse, new byte[]{});

        // Read with the same prefix and length rules as the item above, storing the bytes as hex
        // under RSAEncryptedDataOAEP.
        if (-1 != index) {
            byte tagPrefixSize = 4;
            int dataLength = magneticCaptureResponse[index + 3];
            index += tagPrefixSize;

            // check if length is tlv encoded
            if ((dataLength & 0x80) > 0) {
                int lengthOfLength = dataLength & 0x7f;
                byte[] tlvBytes = new byte[lengthOfLength];
                System.arraycopy(magneticCaptureResponse, index, tlvBytes, 0, lengthOfLength);
                dataLength = HexUtils.byteArrayToInt(tlvBytes);
                index += tlvBytes.length;
            }

            byte[] dataBytes = new byte[dataLength];
            System.arraycopy(magneticCaptureResponse, index, dataBytes, 0, dataLength);

            map.put(Parameter.RSAEncryptedDataOAEP, ByteUtils.byteArray2HexString(dataBytes));
        }

        // RSA key id (OAEP)
        index = indexOfSequence(magneticCaptureResponse, new byte[]{});

        // Uses the same prefix and length rules, storing the key identifier bytes as hex.
        if (-1 != index) {
            byte tagPrefixSize = 4;
            int dataLength = magneticCaptureResponse[index + 3];
            index += tagPrefixSize;

            // check if length is tlv encoded
            if ((dataLength & 0x80) > 0) {
                int lengthOfLength = dataLength & 0x7f;
                byte[] tlvBytes = new byte[lengthOfLength];
                System.arraycopy(magneticCaptureResponse, index, tlvBytes, 0, lengthOfLength);
                dataLength = HexUtils.byteArrayToInt(tlvBytes);
                index += tlvBytes.length;
            }

            byte[] dataBytes = new byte[dataLength];
            System.arraycopy(magneticCaptureResponse, index, dataBytes, 0, dataLength);

            map.put(Parameter.RSAKeyIDOAEP, ByteUtils.byteArray2HexString(dataBytes));
        }

        // RSA key id (WM)
        index = indexOfSequence(magneticCaptureResponse, new byte[]{});

        // Uses the same prefix and length rules, storing the key identifier bytes as hex under
        // RSAKeyIDWM.
        if (-1 != index) {
            byte tagPrefixSize = 4;
            int dataLength = magneticCaptureResponse[index + 3];
            index += tagPrefixSize;

            // check if length is tlv encoded
            if ((dataLength & 0x80) > 0) {
                int lengthOfLength = dataLength & 0x7f;
                byte[] tlvBytes = new byte[lengthOfLength];
                System.arraycopy(magneticCaptureResponse, index, tlvBytes, 0, lengthOfLength);
                dataLength = HexUtils.byteArrayToInt(tlvBytes);
                index += tlvBytes.length;
            }

            byte[] dataBytes = new byte[dataLength];
            System.arraycopy(magneticCaptureResponse, index, dataBytes, 0, dataLength);

            map.put(Parameter.RSAKeyIDWM, ByteUtils.byteArray2HexString(dataBytes));
        }

        // remove EMV only EMVTLVData if it happens to be present in the map
        if (map.containsKey(Parameter.EMVTLVData)) {
            // Only the TLV path adds this key, via parseEmvTlvResponse, and it is removed so swipe
            // results carry no EMV payload.
            map.remove(Parameter.EMVTLVData);
        }

        // Moves the encrypted data under EncryptedTrack so callers read swipe encryption from one
        // key whichever layout the reader used.
        if (map.containsKey(Parameter.RoamEncryptedEMVdata)) {
            map.put(Parameter.EncryptedTrack, map.get(Parameter.RoamEncryptedEMVdata));
            map.remove(Parameter.RoamEncryptedEMVdata);
        }

        return map;
    }

    /**
     * A record is one track number byte, two status bytes, two length bytes high byte first, then
     * the data; for example 01 00 00 00 05 followed by five bytes stores Track1Data as ten hex
     * characters and returns the index just past the data. Data is stored only when both status
     * bytes are zero, the length is positive and the data fits in the array.
     */
    public static int parseTrackData(byte[] bytes, int index, EnumMap<Parameter, Object> map) {
        byte[] status = new byte[2];

        try {
            byte trackNumber = bytes[index++];
            System.arraycopy(bytes, index, status, 0, 2);
            index += 2;
            // A track counts as good only when both status bytes are zero.
            boolean good = status[0] == 0x00 && status[1] == 0x00;
            int len = bytes[index++] * 256;
            len += bytes[index++];
            // The status is recorded before the data checks, so tracks 1 and 2 report their status
            // even when their data is skipped.
            setTrackStatus(map, status, trackNumber);
            // Numbers 1 to 6 map to Track1Data through VirtualTrack6Data, all stored as hex; any
            // other number with good data ends the walk by pushing the index to the array length.
            if (good && len > 0 && (len + index) <= bytes.length) {
                byte[] trackDataBytes = new byte[len];
                System.arraycopy(bytes, index, trackDataBytes, 0, len);

                switch (trackNumber) {
                    case 1:
                        map.put(Parameter.Track1Data, ByteUtils.byteArray2HexString(trackDataBytes));
                        break;
                    case 2:
                        map.put(Parameter.Track2Data, ByteUtils.byteArray2HexString(trackDataBytes));
                        break;
                    case 3:
                        map.put(Parameter.Track3Data, ByteUtils.byteArray2HexString(trackDataBytes));
                        break;
                    case 4:
                        map.put(Parameter.VirtualTrackData, ByteUtils.byteArray2HexString(trackDataBytes));
                        break;
                    case 5:
                        map.put(Parameter.VirtualTrack5Data, ByteUtils.byteArray2HexString(trackDataBytes));
                        break;
                    case 6:
                        map.put(Parameter.VirtualTrack6Data, ByteUtils.byteArray2HexString(trackDataBytes));
                        break;
                    default:
                        index = bytes.length;
                        break;
                }
            } else if (trackNumber < 0x01 || trackNumber > 0x04) {
                /* if one of tracks 1 - 4 does not exist, we should not exit parse method, since other tracks may exist */
                return bytes.length;
            }
            // The index moves past the data even when it was not stored, keeping the next record
            // aligned; a skipped record numbered outside 1 to 4 has already returned the array
            // length instead.
            index += len;
        } catch (Exception e) {
            LogUtils.write("Parse track data", e);
            // Returning the array length makes the caller's loop stop on any malformed record.
            index = bytes.length; //stop processing
        }

        return index;
    }

    /**
     * The presence of any of these three markers tells parseKeyedCardDataReturned to treat the
     * response as tagged items rather than the plain keyed layout.
     */
    private static boolean containsMarkerA(byte[] bytes) {
        return indexOfSequence(bytes, new byte[]{}) >= 0;
    }

    private static boolean containsMarkerB(byte[] bytes) {
        return indexOfSequence(bytes, new byte[]{}) >= 0;
    }

    private static boolean containsMarkerC(byte[] bytes) {
        return indexOfSequence(bytes, new byte[]{}) >= 0;
    }

    /**
     * Returns the marker position, or -1 when absent, for the swiped-data path of
     * parseEMVCommandResponse and for parseSwipedDataWkPan.
     */
    private static int indexOfMarkerD(byte[] bytes) {
        return indexOfSequence(bytes, new byte[]{});
    }

    /**
     * Only PANSequenceNumber is checked: its hex form is tested against a regular expression and a
     * matching value is rejected. Every other tag is accepted. Both TLV walkers use the result to
     * keep a value out of the map and out of the rebuilt EMV payload.
     */
    private static boolean isValidTagValue(Parameter tag, String value) {
        switch (tag) {
            case PANSequenceNumber: {
                return !value.matches("");
            }
        }

        return true;
    }

    /**
     * Sets every even-indexed character to '3', so within each hex byte pair the high digit
     * becomes 3; for example 4142 becomes 3132. For low digits 0 to 9 that makes each pair an
     * ASCII digit, which deriveCardFields then converts to text as the PAN.
     */
    public static String onGuardPANtoGenericPAN(String panData) {
        char[] data = panData.toCharArray();

        for (int i=0 ; i<data.length; i++) {
            if ((i%2) == 0) {
                data[i] = '3';
            }
        }
        return String.valueOf(data);
    }

    /**
     * The status is stored as hex of whatever bytes are passed, so two zero bytes give 0000 and
     * the one-byte form used by parseReadMagneticCardDataCommandResponse gives 00; track numbers
     * other than 1 and 2 store nothing.
     */
    private static void setTrackStatus(EnumMap<Parameter, Object> map, byte[] status, int trackNumber) {
        String statusString = ByteUtils.byteArray2HexString(status);
        switch (trackNumber) {
            case 1:
                map.put(Parameter.Track1Status, statusString);
                break;
            case 2:
                map.put(Parameter.Track2Status, statusString);
                break;
        }
    }

    // Parse EMV command response according to the command and the first response byte
    public static EnumMap<Parameter, Object> parseEMVCommandResponse(Command command, List<Parameter> startDOL, List<Parameter> responseDOL, List<Parameter> onlineDOL, List<Parameter> contactlessStartDOL, List<Parameter> contactlessOnlineDOL, byte[] emvResponse) {
        // Each handled command sets ResponseType and CardType after its inner switch, falling back
        // to UNKNOWN and ContactEMV when the first byte matches no case, while a command outside
        // this switch returns an empty map. Low first bytes (0x00 to 0x07) select list-ordered
        // layouts and their 0x9x partners the TLV layout, except that 0x01 and 0x91 during start
        // and final selection mean AID lists in two encodings.
        EnumMap map = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            boolean isContactlessResponse = false;
            ResponseType responseType = ResponseType.UNKNOWN;
            CardType cardType = CardType.ContactEMV;

            // A null or empty response yields only the error code, with no ResponseType or
            // CardType.
            if (emvResponse != null && emvResponse.length > 0) {
                switch (command) {
                    case EMVStartTransaction:
                        switch (emvResponse[0]) {
                            case 0:
                            case (byte) 144:
                                responseType = ResponseType.CONTACT_AMOUNT_DOL;
                                map.put(Parameter.FormatID, "77");
                                // With first byte 0x90 the isEmvTlvData flag is true and the TLV
                                // walk runs; with 0x00 the values are read in startDOL order.
                                map.putAll(buildResponseMap(startDOL, emvResponse, isContactlessResponse, (emvResponse[0] & 0xff) == 0x90));
                                break;
                            case 1:
                                responseType = ResponseType.LIST_OF_AIDS;
                                // Stores the list returned by the parser, which may be partial if
                                // the list was truncated.
                                map.put(Parameter.ListOfApplicationIdentifiers, parseAidListBer(emvResponse));
                                break;
                            case (byte) 145:
                                responseType = ResponseType.LIST_OF_AIDS;
                                // The TLV AID parser returns null on an unexpected tag, and that
                                // null is what gets stored.
                                map.put(Parameter.ListOfApplicationIdentifiers, parseAidListTlv(emvResponse));
                                break;
                            case 2:
                                responseType = ResponseType.MAGNETIC_CARD_DATA;
                                cardType = CardType.MagneticStripe;
                                map.put(Parameter.FormatID, "77");
                                map.putAll(parseMagneticCardData(emvResponse, false));
                                break;
                            case 3:
                            case (byte) 147:
                                responseType = ResponseType.CONTACTLESS_RESPONSE_DOL;
                                cardType = CardType.ContactlessEMV;
                                map.put(Parameter.FormatID, "77");
                                // The contactless flag is true here, so in the list-ordered layout
                                // every value is read with a two-byte length prefix.
                                map.putAll(buildResponseMap(contactlessStartDOL, emvResponse, true, (emvResponse[0] & 0xff) == 0x93));
                                break;
                            case 4:
                            case (byte) 148:
                                responseType = ResponseType.CONTACTLESS_ONLINE_DOL;
                                cardType = CardType.ContactlessEMV;
                                map.put(Parameter.FormatID, "77");
                                map.putAll(buildResponseMap(contactlessOnlineDOL, emvResponse, true, (emvResponse[0] & 0xff) == 0x94));
                                break;
                            case (byte) 149:
                                responseType = ResponseType.MAGNETIC_CARD_DATA;
                                cardType = CardType.MagneticStripe;
                                map.put(Parameter.FormatID, "77");
                                map.putAll(parseMagneticCardData(emvResponse, true));
                                break;
                            case 6:
                            case (byte)150:
                                responseType = ResponseType.CONTACT_QUICK_CHIP_RESPONSE_DOL;
                                map.put(Parameter.FormatID, "77");
                                map.putAll(buildResponseMap(responseDOL, emvResponse, isContactlessResponse, (emvResponse[0] & 0xff) == 0x96));
                                break;
                            case 7:
                            // The masked value casts to the same byte as 151, so this case matches
                            // the 0x97 form; only the VAS result code in the second byte is read,
                            // with no further parsing.
                            case (byte)(151 & 0xff):
                                responseType = ResponseType.APPLE_VAS_RESPONSE;
                                cardType = CardType.ContactlessEMV;
                                map.put(Parameter.FormatID, "77");
                                if (emvResponse.length > 1) {
                                    map.put(Parameter.VasTransactionResult, VasResponseCode.getEnum(emvResponse[1]));
                                }
                                break;
                            default:
                                // An unrecognised first byte is treated as a swipe only when
                                // marker D is present; otherwise the map holds just the UNKNOWN
                                // response type and contact card type set below.
                                if (indexOfMarkerD(emvResponse) != -1) {
                                    // swiped card
                                    cardType = CardType.MagneticStripe;
                                    map.put(Parameter.FormatID, "77");
                                    map.putAll(parseSwipedDataWkPan(emvResponse));
                                }
                                break;
                        }

                        // Set after the inner switch, so these entries override any ResponseType
                        // or CardType the parsers stored.
                        map.put(Parameter.ResponseType, responseType);
                        map.put(Parameter.CardType, cardType);

                        break;
                    case EMVFinalApplicationSelection:
                        // Final application selection mirrors transaction start for contact,
                        // AID-list and magnetic codes.
                        switch (emvResponse[0]) {
                            case 0:
                            case (byte) 144:
                                responseType = ResponseType.CONTACT_AMOUNT_DOL;
                                map.put(Parameter.FormatID, "77");
                                map.putAll(buildResponseMap(startDOL, emvResponse, isContactlessResponse, (emvResponse[0] & 0xff) == 0x90));
                                break;
                            case 1:
                                responseType = ResponseType.LIST_OF_AIDS;
                                map.put(Parameter.ListOfApplicationIdentifiers, parseAidListBer(emvResponse));
                                break;
                            case (byte) 145:
                                responseType = ResponseType.LIST_OF_AIDS;
                                map.put(Parameter.ListOfApplicationIdentifiers, parseAidListTlv(emvResponse));
                                break;
                            case 2:
                                responseType = ResponseType.MAGNETIC_CARD_DATA;
                                cardType = CardType.MagneticStripe;
                                map.put(Parameter.FormatID, "77");
                                map.putAll(parseMagneticCardData(emvResponse, false));
                                break;
                            // Contactless codes produce no data at this step, leaving ResponseType
                            // as UNKNOWN.
                            case 3:
                            case (byte) 147:
                            case 4:
                            case (byte) (148 & 0xff):
                                break;
                            case 6:
                            case (byte)150:
                                responseType = ResponseType.CONTACT_QUICK_CHIP_RESPONSE_DOL;
                                map.put(Parameter.FormatID, "77");
                                map.putAll(buildResponseMap(responseDOL, emvResponse, isContactlessResponse, (emvResponse[0] & 0xff) == 0x96));
                        }
                        map.put(Parameter.ResponseType, responseType);
                        map.put(Parameter.CardType, cardType);

                        break;
                    case EMVResumeTransaction:
                        // fall-thru to EMVTransactionData
                    case EMVTransactionData:
                        // Resume and transaction data share one table: codes 0, 2 and their 0x9x
                        // forms read responseDOL, while 1 and 0x91 read onlineDOL.
                        switch (emvResponse[0]) {
                            case 0:
                            case (byte) 144:
                                responseType = ResponseType.CONTACT_RESPONSE_DOL;
                                map.put(Parameter.FormatID, "77");
                                map.putAll(buildResponseMap(responseDOL, emvResponse, false, (emvResponse[0] & 0xff) == 0x90));
                                break;
                            case 1:
                            case (byte) 145:
                                responseType = ResponseType.CONTACT_ONLINE_DOL;
                                map.put(Parameter.FormatID, "77");
                                map.putAll(buildResponseMap(onlineDOL, emvResponse, false, (emvResponse[0] & 0xff) == 0x91));
                                break;
                            case 2:
                            case (byte) 146:
                                responseType = ResponseType.CONTACT_RESPONSE_DOL;
                                map.put(Parameter.FormatID, "77");
                                map.putAll(buildResponseMap(responseDOL, emvResponse, false, (emvResponse[0] & 0xff) == 0x92));
                                break;
                        }
                        map.put(Parameter.ResponseType, responseType);
                        map.put(Parameter.CardType, cardType);
                        break;
                    case EMVCompleteTransaction:
                        // Completion reads responseDOL for contact results and contactlessStartDOL
                        // for 0x01 or 0x91, which also switches CardType to contactless.
                        switch (emvResponse[0]) {
                            case 0:
                            case (byte) 144:
                                responseType = ResponseType.CONTACT_RESPONSE_DOL;
                                map.put(Parameter.FormatID, "77");
                                map.putAll(buildResponseMap(responseDOL, emvResponse, isContactlessResponse, (emvResponse[0] & 0xff) == 0x90));
                                break;
                            case 1:
                            case (byte) 145:
                                cardType = CardType.ContactlessEMV;
                                responseType = ResponseType.CONTACTLESS_RESPONSE_DOL;
                                map.put(Parameter.FormatID, "77");
                                map.putAll(buildResponseMap(contactlessStartDOL, emvResponse, true, (emvResponse[0] & 0xff) == 0x91));
                        }
                        map.put(Parameter.ResponseType, responseType);
                        map.put(Parameter.CardType, cardType);
                        break;
                }
            } else {
                // This branch covers both null and zero-length responses.
                LogUtils.write(logTag, "empty response");
                map.put(Parameter.ResponseCode, ResponseCode.Error);
            }

        } catch (Exception ex) {
            // Catches overruns the sub-parsers let escape, such as the RSA item and swiped-data
            // reads, keeping entries already merged into the map.
            LogUtils.write(logTag, ex);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return map;
    }

    // Parse TLV encoded AIDs from list
    private static List<ApplicationIdentifier> parseAidListTlv(byte[] aids) {
        // Each list item is a 0x61 template with a one-byte length holding an AID item, a label
        // item and a priority item, in that order. An unexpected tag returns null for the whole
        // list, while an overrun is logged and the items parsed so far are returned.
        List<ApplicationIdentifier> applicationIdentifierList = new ArrayList<ApplicationIdentifier>();

        try {
            int currIndex = 1;

            while (currIndex < aids.length) {
                int itemStart = currIndex;

                // Parse AID
                if ((aids[currIndex++] & 0xff) != 0x61) {
                    // The template tag must come first in every item; anything else abandons the
                    // list.
                    return null;
                }

                // app data len
                int itemLen = aids[currIndex++] & 0xff;

                // AID tag
                if ((aids[currIndex] & 0xff) != 0x9F && (aids[currIndex + 1] & 0xff) != 0x06) {
                    return null;
                }
                // The AID item's two tag bytes are skipped after the check.
                currIndex += 2;

                // aid len
                int aidLen = aids[currIndex++] & 0xff;

                // aid
                byte[] aid = new byte[aidLen];
                // The AID is kept as hex and the label later as ASCII text.
                System.arraycopy(aids, currIndex, aid, 0, aidLen);
                currIndex += aidLen;
                String aidStr = ByteUtils.byteArray2HexString(aid);

                // parse label
                if ((aids[currIndex++] & 0xff) != 0x50) {
                    // Labels are required; an item without the label tag in this position ends the
                    // parse with null.
                    return null;
                }

                // label len
                int labelLen = aids[currIndex++] & 0xff;

                // label
                byte[] label = new byte[labelLen];
                System.arraycopy(aids, currIndex, label, 0, labelLen);
                currIndex += labelLen;
                String labelStr = ByteUtils.byteArray2ASCIIString(label);

                // parse priority
                if ((aids[currIndex++] & 0xff) != 0x87) {
                    return null;
                }

                // priority len
                int priorityLen = aids[currIndex++] & 0xff;

                // priority
                byte[] priority = new byte[priorityLen];
                System.arraycopy(aids, currIndex, priority, 0, priorityLen);
                String priorityStr = ByteUtils.byteArray2HexString(priority);

                // The next item is located from the template length, not from the sub-items read,
                // so extra sub-items are skipped; an item starting at index 1 with length 20 puts
                // the next at 1 + 2 + 20 = 23.
                applicationIdentifierList.add(new ApplicationIdentifier(aidStr, priorityStr, labelStr));

                // next item starts after the declared app data length
                currIndex = itemStart + 2 + itemLen;
            }
        } catch (Exception ex) {
            // A truncated list keeps the AIDs completed before the failure.
            LogUtils.write(logTag, ex);
        }

        return applicationIdentifierList;
    }

    /**
     * The layout starts at offset 0: a PAN length byte, the PAN as ASCII, four ASCII expiry
     * characters, a CVV length byte and the CVV. A zero CVV length stores no CardSecurityCode, and
     * an overrun adds the error code to the entries read so far.
     */
    private static EnumMap<Parameter, Object> parseManualKeyedCardData(byte[] response) {
        EnumMap<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            int offset = 0;

            // parse panLen, pan, expDate, cvv
            byte panLen = response[offset++];

            byte[] pan = new byte[panLen];
            System.arraycopy(response, offset, pan, 0, panLen);
            offset += panLen;
            map.put(Parameter.ManuallyEnteredPAN, ByteUtils.byteArray2ASCIIString(pan));

            byte[] expDate = new byte[4];
            System.arraycopy(response, offset, expDate, 0, 4);
            offset += 4;
            map.put(Parameter.ManuallyEnteredExpiryDate, ByteUtils.byteArray2ASCIIString(expDate));

            // parse CVV if present
            byte cvvLen = response[offset++];

            if (cvvLen > 0) {
                byte[] cvv = new byte[cvvLen];
                System.arraycopy(response, offset, cvv, 0, cvvLen);
                map.put(Parameter.CardSecurityCode, ByteUtils.byteArray2ASCIIString(cvv));
            }

        } catch (Exception ex) {
            LogUtils.write(logTag, ex);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return map;
    }

    /**
     * The whole response is handed to KeyMappingInfo, and no error handling happens here.
     */
    public static EnumMap<Parameter, Object> parseKeyMappingInfo(byte[] response) {
        EnumMap map = new EnumMap<Parameter, Object>(Parameter.class);
        map.put(Parameter.KeyMappingInfo, new KeyMappingInfo(response));
        return map;
    }

    /**
     * Reads fixed-width text fields in order. The basic layout uses 48-byte file fields and ends
     * after 16 + 3 × 48 + 3 × 10 = 190 bytes, so any longer response is read as the extended
     * layout, whose 64-byte fields and extra entries extend it to 609 bytes. A failure is logged
     * and the map keeps only entries put before it, such as ReaderVersion.
     */
    public static EnumMap<Parameter, Object> parseReaderVersion(byte[] response, DeviceType deviceType) {
        EnumMap map = new EnumMap<Parameter, Object>(Parameter.class);
        List<String> userFileVersions = new ArrayList<>();
        List<String> parameterFileVersions = new ArrayList<>();
        try {
            int index = 0;
            boolean isExtendedFormat = false;
            if(response.length > 190) { /** Longer responses carry the extended version info structure */
                isExtendedFormat = true;
            }

            // The whole response decoded as UTF-8 is kept next to the structured info.
            map.put(Parameter.ReaderVersion, new String(response, "UTF-8"));

            // The first 16 bytes, trimmed, seed the builder before the boot file field.
            ReaderVersionInfo.Builder builder = new ReaderVersionInfo.Builder(ByteUtils.byteArray2StringFromIndexWithLength(response, index, 16).trim());
            index += 16;
            // Field width follows the layout: 64 bytes in the extended format, 48 otherwise, and
            // the index advances by the same width.
            builder = builder.bootFileVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, index, isExtendedFormat ? 64 : 48));
            index += isExtendedFormat ? 64 : 48;
            /** Get Control File version */
            builder = builder.controlFileVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, index, isExtendedFormat ? 64 : 48));
            index += isExtendedFormat ? 64 : 48;

            // The file field read after the control file always goes into the user file list.
            userFileVersions.add(ByteUtils.byteArray2StringFromIndexWithLength(response, index, isExtendedFormat ? 64 : 48));
            index += isExtendedFormat ? 64 : 48;

            // Kernel, key and PED versions are 10 bytes each in both layouts; only the kernel
            // version is trimmed.
            builder = builder.emvKernelVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, index, 10).trim());
            index += 10;
            builder = builder.keyVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, index, 10));
            index += 10;
            builder = builder.pedVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, index, 10));
            index += 10;
            // Only the extended layout carries the font file version, four more file versions, a
            // 32-byte serial number and a 19-byte Bluetooth address.
            if(isExtendedFormat) {
                builder = builder.fontFileVersion(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(response, index, 64)));
                index += 64;
                for (int j = 0; j < 4; j++) {
                    /** Flagged entries are parameter files, the others user files */
                    String fileVersion = ByteUtils.byteArray2StringFromIndexWithLength(response, index, 64);
                    // Each of the four extra entries is sorted by hasPinFlag into the parameter
                    // file list or the user file list.
                    if (hasPinFlag(fileVersion)) {
                        parameterFileVersions.add(fileVersion);
                    } else {
                        userFileVersions.add(fileVersion);
                    }
                    index += 64;
                }
                builder = builder.productSerialNumber(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(response, index, 32)));
                index += 32;
                builder = builder.bluetoothMacAddress(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(response, index, 19)));
            }
            // Both lists are passed even when empty, which is always the case for
            // parameterFileVersions in the basic layout.
            builder = builder.userFileVersions(userFileVersions).parameterFileVersions(parameterFileVersions);
            map.put(Parameter.ReaderVersionInfo, builder.build());

        } catch (Exception e){
            LogUtils.write(logTag, e);
        }

        return map;
    }

    public static EnumMap<Parameter, Object> parseCertificateFilesVersion(byte[] response) {
        EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
        CertificateFilesVersionInfo.Builder builder = new CertificateFilesVersionInfo.Builder();
        try {
            // Anything of 448 bytes or fewer is reported as unavailable, with no partial info.
            final boolean isExtendedFormat = response.length > 448;
            if (!isExtendedFormat) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.CertificateFilesVersionInfoNotAvailable);
            } else {
                // Seven 64-byte fields sit back to back at offsets 0 through 384.
                builder = builder.flrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, 0, 64))
                                 .fsrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, 64, 64))
                                 .alrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, 128, 64))
                                 .asrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, 192, 64))
                                 .brcVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, 256, 64))
                                 .ercVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, 320, 64))
                                 .tarcVersion(ByteUtils.byteArray2StringFromIndexWithLength(response, 384, 64));
                if (isExtendedFormat) {
                    // Four more 64-byte fields follow at 448 to 640, ending at byte 704, each with
                    // non-ASCII characters replaced.
                    builder = builder.imsRootCa(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(response, 448, 64)))
                                     .rkmsSigningCertificate(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(response, 512, 64)))
                                     .rkmsEncryptionCertificate(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(response, 576, 64)))
                                     .customerCertificate(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(response, 640, 64)));
                }
                map.put(Parameter.CertificateFilesVersionInfo, builder.build());
            }
        } catch (Exception ex) {
            // A failure is only logged, with no error code, and the result then lacks
            // CertificateFilesVersionInfo.
            LogUtils.write(logTag, ex);
        }

        return map;
    }

    /**
     * Byte 0 is a flag, where any non-zero value means more device info remains, and the remaining
     * bytes are decoded with the platform default charset; an empty array throws, since nothing
     * here catches it.
     */
    public static Map<String, Object> parseReadDeviceInfoResponse(byte[] response) {
        Map<String, Object> map = new HashMap<>();
        map.put("deviceInfoRemainingIndicatorKey", response[0] == 0 ? false : true);
        map.put("deviceInfoKey", new String(Arrays.copyOfRange(response, 1, response.length)));
        return map;
    }


    /**
     * Uses the same layout as parseReadDeviceInfoResponse: a non-zero first byte means more log
     * data remains and the rest is the log text.
     */
    public static Map<String, Object> parseDeviceLogsResponse(byte[] response) {
        Map<String, Object> map = new HashMap<>();
        map.put("logRemainingIndicatorKey", response[0] == 0 ? false : true);
        map.put("logKey", new String(Arrays.copyOfRange(response, 1, response.length)));
        return map;
    }

    /**
     * Eighteen 4-byte counters sit at offsets 0 to 68, so a full response needs 72 bytes; a
     * shorter one keeps the counters read before the failure and adds the error codes.
     */
    public static EnumMap<Parameter, Object> parseDeviceStatistics(byte[] response) {
        EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
        byte[] counterBytes = new byte[4];
        try {
            // One 4-byte buffer is refilled for each counter before conversion.
            System.arraycopy(response, 0, counterBytes, 0, 4);
            map.put(Parameter.SystemCountPowerON, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 4, counterBytes, 0, 4);
            map.put(Parameter.SystemCountKeyHit, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 8, counterBytes, 0, 4);
            map.put(Parameter.SystemCountTotalSwipes, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 12, counterBytes, 0, 4);
            map.put(Parameter.SystemCountAudioJackInsertions, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 16, counterBytes, 0, 4);
            map.put(Parameter.SystemCountUSBEvent, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 20, counterBytes, 0, 4);
            map.put(Parameter.SystemCountBadSwipes, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 24, counterBytes, 0, 4);
            map.put(Parameter.SystemCountFallbackSwipes, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 28, counterBytes, 0, 4);
            map.put(Parameter.SystemCountChipInsertions, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 32, counterBytes, 0, 4);
            map.put(Parameter.SystemCountPowerOnFailForChipCards, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 36, counterBytes, 0, 4);
            map.put(Parameter.SystemCountAPDUFailForChipCards, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 40, counterBytes, 0, 4);
            map.put(Parameter.SystemCountRFWupa, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 44, counterBytes, 0, 4);
            map.put(Parameter.SystemCountClessActivateFail, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 48, counterBytes, 0, 4);
            map.put(Parameter.SystemCountClessAPDUFail, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 52, counterBytes, 0, 4);
            map.put(Parameter.SystemCountCharges, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 56, counterBytes, 0, 4);
            map.put(Parameter.SystemCountBluetoothConnectionsLost, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 60, counterBytes, 0, 4);
            map.put(Parameter.SystemCountOutOfBattery, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 64, counterBytes, 0, 4);
            map.put(Parameter.SystemCountCompleteCharge, HexUtils.byteArrayToInt(counterBytes));
            System.arraycopy(response, 68, counterBytes, 0, 4);
            map.put(Parameter.SystemCountCommands, HexUtils.byteArrayToInt(counterBytes));
        } catch (Exception e) {
            LogUtils.write("parseDeviceStatistics", e);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        }
        return map;
    }

    /**
     * Only the first byte is read; null, empty or unlisted values give Unknown.
     */
    public static CardInsertionStatus parseCardInsertionStatusResponse(byte[] response) {
        CardInsertionStatus status = CardInsertionStatus.Unknown;
        if (response != null && response.length > 0) {
            switch (response[0]) {
                case (byte) 0xFF:
                    status = CardInsertionStatus.FullyInserted;
                    break;
                case 0x00:
                    status = CardInsertionStatus.FullyRemoved;
                    break;
                case 0x10:
                    status = CardInsertionStatus.ICCFullyRemoved;
                    break;
                case 0x11:
                    status = CardInsertionStatus.ICCFullyInserted;
                    break;
                case 0x12:
                    status = CardInsertionStatus.RFFullyRemoved;
                    break;
                case 0x13:
                    status = CardInsertionStatus.RFFullyInserted;
                    break;
                default:
                    break;
            }
        }
        return status;
    }

    /**
     * Any first byte other than 0xFF, and any null or empty response, means no card in the field.
     */
    public static boolean parseCardPresenceInRFFieldStatusResponse(byte[] response) {
        boolean isPresent = false;
        if (response != null && response.length > 0) {
            if (response[0] == (byte) 0xFF) {
                isPresent = true;
            }
        }
        return isPresent;
    }

    /**
     * An empty response returns -1; otherwise the whole array is converted by
     * HexUtils.byteArrayToInt.
     */
    public static int parseCustomMenuSelectionResponse(byte[] response) {
        if (response.length == 0) {
            return -1;
        }
        return HexUtils.byteArrayToInt(response);
    }

    /**
     * Byte 7 carries the date and time lock and exclusive-use bits, and the trailing bytes from a
     * device-dependent offset hold the serial number. An array shorter than 8 bytes throws before
     * anything is stored, and the exception is only logged.
     */
    public static EnumMap<Parameter, Object> parseReaderCapabilities(DeviceType deviceType, byte[] response) {
        EnumMap map = new EnumMap<Parameter, Object>(Parameter.class);
        try {

            byte capabilitiesByte = response[7];
            // Bit 4 gives the lock state and bit 3 the exclusive-use state; 0x18 gives 1 for both,
            // and 0x08 gives lock 0 and exclusive use 1.
            int lock = (((int) capabilitiesByte) >> 4) & 0x01;
            int exclusiveState = (((int) capabilitiesByte) >> 3) & 0x01;

            map.put(Parameter.DateTimeCapabilitiesLockState, lock);
            map.put(Parameter.DateTimeCapabilitiesExclusiveUseState, exclusiveState);

            // The serial number starts at offset 15 for DeviceType.RP750x and at 13 for other
            // types, and runs to the end of the response.
            final int finalOffset = deviceType == DeviceType.RP750x ? 15 : 13;
            final int readerSerialNumberlength = response.length - finalOffset;

            // The whole response is stored as hex whether or not a serial number follows.
            map.put(Parameter.TerminalCapabilities, ByteUtils.byteArray2HexString(response));

            if (readerSerialNumberlength > 0) {
                byte[] serialNumber = new byte[readerSerialNumberlength];
                System.arraycopy(response, finalOffset, serialNumber, 0, serialNumber.length);
                byte[] trimmedSerialNumber = ByteUtils.trim(serialNumber);
                // Command and serial number are only added when bytes exist past the offset;
                // otherwise only the log marks the data as corrupt.
                map.put(Parameter.Command, Command.ReadCapabilities);
                map.put(Parameter.InterfaceDeviceSerialNumber, StringUtils.replaceNonASCIICharacters(new String(trimmedSerialNumber, "UTF-8")));
            } else {
                LogUtils.writeError("parseReaderCapabilities", "corrupt data");
            }
        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }

        return map;
    }

    /**
     * Success means a non-empty response whose first byte is zero.
     */
    public static boolean parseVerifyMacResponse(byte[] response){

        return (response != null && response.length > 0 && response[0] == 0);
    }

    public static EnumMap<Parameter, Object> parseComputeMacResponse(String response) {

        EnumMap map = new EnumMap<Parameter, Object>(Parameter.class);


        // A MAC string of at least eight characters is accepted as is; null or shorter input
        // becomes an invalid-response error.
        if (response != null && response.length() >= 8) {
            map.put(Parameter.ComputedMac, response);
        } else {
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        }

        return map;

    }

    /**
     * The response is ASCII JSON whose first key holds an object with a hex-encoded "name"; that
     * value is converted to text and trailing spaces are removed. On malformed JSON the error code
     * is set but FirmwareVersion is still stored as an empty string, along with the command.
     */
    public static EnumMap<Parameter, Object> parseFirmwareVersion(byte[] response) {

        EnumMap map = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            String firmwareVersion = "";
            /** Response is JSON, parse it and return back the result **/
            try {
                JSONObject jObj = new JSONObject(ByteUtils.byteArray2ASCIIString(response));
                Iterator<String> keys = jObj.keys();

                // Only the first key is read; an empty object leaves the version empty with no
                // error.
                if (keys.hasNext()) {
                    JSONObject jsonObject = jObj.getJSONObject(keys.next());
                    firmwareVersion = jsonObject.optString("name", "");
                    if (!firmwareVersion.isEmpty()) {
                        // Conversion only runs on a non-empty hex string, and the regular
                        // expression strips trailing spaces only.
                        firmwareVersion = HexUtils.convertHexToString(firmwareVersion);
                        firmwareVersion = firmwareVersion.replaceAll(" +$", "");
                    }
                }

            } catch (JSONException e) {
                LogUtils.write(logTag, e);
                map.put(Parameter.ResponseCode, ResponseCode.Error);
            }

            map.put(Parameter.FirmwareVersion, StringUtils.replaceNonASCIICharacters(firmwareVersion));
            map.put(Parameter.Command, Command.GetFirmwareVersion);
        } catch (Exception e) {
            LogUtils.write(logTag, e);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return map;
    }

    public static EnumMap<Parameter, Object> parseKeyedCardDataReturned(byte[] response) {

        // A response containing none of markers A, B or C is parsed as the plain keyed layout;
        // with any of them present it is read as a list of items, each a 3-byte tag, a 1-byte
        // length and the value.
        if (response != null && !containsMarkerA(response) && !containsMarkerB(response) && !containsMarkerC(response)) {
			/* Keyed card data */
            return parseManualKeyedCardData(response);
        }

        EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
        try {
            map.put(Parameter.FormatID, "77");
            // At least four bytes are needed for one item header; a shorter response is reported
            // as empty.
            int lastItemIndex = response.length - 4;
            if (lastItemIndex >= 0) {
                // each item: 3 tag bytes, 1 length byte, value
                byte[] tagBytes = new byte[4];
                // Both four-byte buffers keep a leading zero byte, so BigInteger reads the tag and
                // length as positive numbers: tag bytes 01 02 03 give 0x010203, and a length byte
                // 0xC8 gives 200 rather than -56.
                byte[] lengthBytes = new byte[4];
                int index = 0;
                // Headers are read while four bytes remain; a value that runs past the end throws
                // and the catch adds the error code.
                while (index <= lastItemIndex) {
                    System.arraycopy(response, index, tagBytes, 1, 3);
                    int tag = new BigInteger(tagBytes).intValue();
                    System.arraycopy(response, index + 3, lengthBytes, 3, 1);
                    index += 4;
                    int valueLength = new BigInteger(lengthBytes).intValue();
                    byte[] value = new byte[valueLength];
                    System.arraycopy(response, index, value, 0, valueLength);
                    index += valueLength;

                    // Only four tags are kept; items with any other tag are skipped after their
                    // length.
                    if (Parameter.RoamEncryptedEMVdata.getTag() == tag) {
                        map.put(Parameter.RoamEncryptedEMVdata, ByteUtils.byteArray2HexString(value));
                    } else if (Parameter.KSN.getTag() == tag) {
                        map.put(Parameter.KSN, new String(value, "UTF-8"));
                    } else if (Parameter.ManuallyEnteredPAN.getTag() == tag) {
                        map.put(Parameter.ManuallyEnteredPAN, new String(value, "UTF-8").replaceAll("", ""));
                        map.put(Parameter.RedactedCardNumber, new String(value, "UTF-8").replaceAll("", "*"));
                    } else if (Parameter.ManuallyEnteredExpiryDate.getTag() == tag) {
                        map.put(Parameter.ManuallyEnteredExpiryDate, new String(value, "UTF-8"));
                    }
                }
                // The encrypted track data is processed by BaseTrackData only when an encrypted
                // EMV data item was present.
                if (map.containsKey(Parameter.RoamEncryptedEMVdata)) {
                    BaseTrackData.addPackEncryptedTrackData(map);
                }
            } else {
                LogUtils.write(logTag, "empty response");
                map.put(Parameter.ResponseCode, ResponseCode.Error);
            }
        } catch (Exception ex) {
            LogUtils.write(logTag, ex);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return map;
    }

    public static EnumMap<Parameter, Object> parseKeyPressedCaptured(byte[] response)
    {
        EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
        String key;
        // An empty response throws here, since the method has no catch; unlisted first bytes give
        // the unknown key text.
        switch (response[0])
        {
            // The three codes are the ASCII carriage return, escape and delete characters.
            case 0x0D:
                key = "Enter Key";
                break;
            case 0x1B:
                key = "Cancel Key";
                break;
            case 0x7F:
                key = "Clear Key";
                break;
            default:
                key = "Unknown Key";
                break;
        }

      map.put(Parameter.CaptureKeyPress,key);
      return map;
    }

    /**
     * Reads the item that starts at marker D: four prefix bytes whose last gives the length, in
     * short or long form, followed by the encrypted data stored as hex. There is no catch here, so
     * an overrun propagates to parseEMVCommandResponse.
     */
    private static EnumMap<Parameter, Object> parseSwipedDataWkPan(byte[] response) {
        EnumMap<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        int markerDPosition = indexOfMarkerD(response);

        if (-1 != markerDPosition) {
            int tagPrefixSize = 4;

            // The length byte is read as signed, and the high-bit test below selects the long
            // form.
            int trackLength = response[markerDPosition + 3];
            int index = markerDPosition + tagPrefixSize;

            // check if length is tlv encoded
            if ((trackLength & 0x80) > 0) {
                // As in the other marker items, the low seven bits give the count of length bytes
                // that follow.
                int lengthOfLength = trackLength & 0x7f;
                byte[] tlvBytes = new byte[lengthOfLength];
                System.arraycopy(response, index, tlvBytes, 0, lengthOfLength);
                trackLength = HexUtils.byteArrayToInt(tlvBytes);
                index += tlvBytes.length;
            }

            byte[] encryptedTrackBytes = new byte[trackLength];
            System.arraycopy(response, index, encryptedTrackBytes, 0, trackLength);

            String encryptedData = ByteUtils.byteArray2HexString(encryptedTrackBytes);
            map.put(Parameter.SwipedDataWKPAN, encryptedData);
        }

        return map;
    }

    /**
     * A zero first byte means the APDU answer follows: byte 6 holds its length, so 0x04 stores
     * bytes 7 to 10 as hex. Any other first byte means a KSN is present, and a first byte of 2
     * also carries encrypted track data. Overruns are only logged, leaving a partial or empty map.
     */
    public static EnumMap<Parameter, Object> parseAPDUExchangeCommandResponse(byte[] response) {
        EnumMap<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            if (response[0] == 0) {
                byte[] answer = new byte [response[6] & 0xFF];
                System.arraycopy(response,7,answer,0,answer.length);
                map.put(Parameter.APDUAnswer, ByteUtils.byteArray2HexString(answer));
            } else {
                // Exactly 41 bytes from index 2 are copied, and only the first 20 characters of
                // their text are kept as the KSN.
                byte[] responseKSN = new byte[41];
                System.arraycopy(response, 2, responseKSN, 0, 41);
                String ksn = new String(responseKSN, "UTF-8").substring(0, 20);
                map.put(Parameter.KSN, ksn);

                if (response[0] == 2) {
                    // The encrypted track length is at byte 46 and the data starts at 47, or after
                    // the extra length bytes in the long form.
                    int index = 47;

                    // Get length of encrypted track
                    int trackLength = response[index-1];

                    // check if length is tlv encoded
                    if ((trackLength & 0x80) > 0) {
                        int lengthOfLength = trackLength & 0x7f;
                        byte[] tlvBytes = new byte[lengthOfLength];
                        System.arraycopy(response, index, tlvBytes, 0, lengthOfLength);
                        trackLength = HexUtils.byteArrayToInt(tlvBytes);
                        index += tlvBytes.length;
                    }

                    // Get encrypted track data
                    byte[] encryptedTrackBytes = new byte[trackLength];
                    System.arraycopy(response, index, encryptedTrackBytes, 0, trackLength);

                    map.put(Parameter.EncryptedTrack, ByteUtils.byteArray2HexString(encryptedTrackBytes));
                }
            }
        } catch (Exception ex) {
            LogUtils.write(logTag, ex);
        }

        return map;
    }


    /**
     * The 41-byte KSN area at index 2 is copied before the status is checked, so a response
     * shorter than 43 bytes fails and leaves an empty map. Status 2 keeps the first 20 KSN
     * characters plus the encrypted track, status 1 keeps the whole KSN area with non-ASCII
     * characters replaced, and other values store nothing.
     */
    public static EnumMap<Parameter, Object> parseEncryptedDataStatusCommandResponse(byte[] response) {
        EnumMap<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            byte[] responseKSN = new byte[41];
            System.arraycopy(response, 2, responseKSN, 0, 41);

            if (response[0] == 2) {

                String ksn = new String(responseKSN, "UTF-8").substring(0, 20);
                map.put(Parameter.KSN, ksn);

                // Status 2 uses the same offsets as parseAPDUExchangeCommandResponse: the length
                // at byte 46 and the data from 47.
                int index = 47;

                //Get length of encrypted track
                int trackLength = response[index-1];

                //check if length is tlv encoded
                if ((trackLength & 0x80) > 0) {
                    int lengthOfLength = trackLength & 0x7f;
                    byte[] tlvBytes = new byte[lengthOfLength];
                    System.arraycopy(response, index, tlvBytes, 0, lengthOfLength);
                    trackLength = HexUtils.byteArrayToInt(tlvBytes);
                    index += tlvBytes.length;
                }

                //Get encrypted track data
                byte[] encryptedTrackBytes = new byte[trackLength];
                System.arraycopy(response, index, encryptedTrackBytes, 0, trackLength);

                map.put(Parameter.EncryptedTrack, ByteUtils.byteArray2HexString(encryptedTrackBytes));
            } else if ( response[0] == 1) {
                String ksn = StringUtils.replaceNonASCIICharacters(new String(responseKSN, "UTF-8"));
                map.put(Parameter.KSN, ksn);
            }
        } catch (Exception ex) {
            LogUtils.write(logTag, ex);
        }

        return map;
    }

    public static EnumMap<Parameter, Object> parseReadMifareUltralightCommandResponse(byte[] response) {

        // Fewer than 24 bytes cannot hold the fixed header, so the caller is told to wait for more
        // data.
        if (response.length < 24) {
            return new ReadMifareUltralightContinue();
        }

        // The UUID is built from bytes 0 to 2 and 4 to 7, skipping byte 3, as hex.
        String uuid = ByteUtils.byteArray2HexString(new byte[] {response[0], response[1], response[2],response[4], response[5], response[6], response[7]});
        // Byte 20 holds the payload length; zero means the tag has no payload, which still counts
        // as success.
        int payloadLength = response[20];

        if (payloadLength == 0) {
            return new ReadMifareUltralightSuccess(uuid, null, null);
        }

        // Without this record type byte the read succeeds with the UUID alone.
        if (response[21] != 0x54) {
            return new ReadMifareUltralightSuccess(uuid, null, null);
        }

        // language code needs bytes 23 and 24
        if (response.length < 25) {
            return new ReadMifareUltralightContinue();
        }

        // The two language code bytes are taken as single characters after masking to 0 to 255.
        char[] languageCode = {(char)( response[23] & 0xFF), (char)(response[24] & 0xFF)};
        String language = new String(languageCode);

        // The text runs from byte 25 up to 22 + payloadLength; a payload length of 10 gives a
        // limit of 32, so text bytes 25 to 31 and seven characters.
        int requiredLength = 22 + payloadLength;

        StringBuilder text = new StringBuilder();

        for (int i = 25; i < Math.min(requiredLength, response.length); ++i) {

            int value = response[i] & 0xFF;

            // Byte 0xFE ends the text early and returns success even if the declared length was
            // not reached.
            if (value == 0xFE) {
                return new ReadMifareUltralightSuccess(uuid, language, text.toString());
            }

            text.append((char)value);
        }

        // If the buffer ends before the declared payload with no terminator found, the partial
        // text is discarded and the caller waits for more data.
        if (response.length < requiredLength) {
            return new ReadMifareUltralightContinue();
        }

        return new ReadMifareUltralightSuccess(uuid, language, text.toString());

    }

    public static EnumMap<Parameter, Object> parseVASDataForParameter(byte[] vasResponse, Parameter responseType)
    {
        EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
        // Byte 0 is the value length and the value follows from byte 1, decoded as UTF-8 under the
        // Parameter the caller passes; an overrun throws to the caller.
        int tlvLength = vasResponse[0];

        map.put(responseType, bytesToUtf8String(vasResponse, 1, tlvLength));
        return map;
    }


    /**
     * The file version string is flagged when character 21 is P in either case; a string shorter
     * than 22 characters throws, which parseReaderVersion's catch handles.
     */
    private static boolean hasPinFlag(String temp) {
        char pinFlag = temp.charAt(21);
        return (pinFlag == 'P' || pinFlag == 'p') ;
    }

    /**
     * parse Apple VAS Response & return the required information such as VAS Data, VAS Response code
     *
     * @param response - Apple VAS data byte[]
     * @return VAS data with below keys
     * Parameter.VasResponseCodeInfo, Parameter.VasData
     */
    public static EnumMap<Parameter, Object> parseVasData(byte[] response) {

        // Byte 1 is the status and byte 0 the VAS result code; status 0 parses the pass data, 2
        // and 20 map to specific errors, and any other status or a response shorter than two bytes
        // returns an empty map.
        EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);

        if (response.length >= 2) {
            if (response[1] == 0) {  //success
                try {
                    map.put(Parameter.VasResponseCodeInfo, VasResponseCode.getEnum(response[0]));

                    // From index 2 come three items, each one length byte and its value: the pass
                    // type identifier as text, then the serial number and the authentication token
                    // as hex.
                    int index = 2;
                    int tlvLength;
                    byte[] tlvData;

                    //parse passTypeIdentifier
                    tlvLength = response[index];
                    // The pre-increment copies from the byte after the length; with a length of 5
                    // at index 2, bytes 3 to 7 are copied and the next length sits at index 8.
                    tlvData = new byte[tlvLength];
                    System.arraycopy(response, ++index, tlvData, 0, tlvLength);
                    index += tlvLength;
                    String passTypeIdentifier = StringUtils.replaceNonASCIICharacters(new String(tlvData, "UTF-8"));

                    //parse serialNumber
                    tlvLength = response[index];
                    // The serial number item starts right after the identifier and is stored as
                    // hex.
                    tlvData = new byte[tlvLength];
                    System.arraycopy(response, ++index, tlvData, 0, tlvLength);
                    String serialNumber = ByteUtils.byteArray2HexString(tlvData);
                    index += tlvLength;

                    //parse authenticationToken
                    tlvLength = response[index];
                    // The token is the last item, so the index is not advanced after it.
                    tlvData = new byte[tlvLength];
                    System.arraycopy(response, ++index, tlvData, 0, tlvLength);
                    String authenticationToken = ByteUtils.byteArray2HexString(tlvData);

                    map.put(Parameter.VasData, new VasData(passTypeIdentifier, serialNumber, authenticationToken));
                } catch (Exception exc) {
                    LogUtils.write(logTag, exc);
                    map.put(Parameter.ResponseCode, ResponseCode.Error);
                }
            } else if (response[1] == 2) {
                // Status 2 maps to a bad value error and status 20 to a parameter that was not
                // set.
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.VasBadValue);
            } else if (response[1] == 20) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.VasParameterNotSet);
            }
        }


        return map;
    }

    /**
     * The response bytes are ignored; the result is always a bare success.
     */
    public static ResponseMap parseLedControlResponse(byte[] response) {

        ResponseMap map = Helpers.NewResponseMap();

        map.SetResponseCode(ResponseCode.Success);

        return map;
    }

    public static EnumMap<Parameter, Object> parseMasterSessionPINKeypadControlResponse(String response) {

        EnumMap map = new EnumMap<Parameter, Object>(Parameter.class);

        int responseLen = response.length();
        // A string of 16 characters or more is kept whole as the PIN block; a shorter one becomes
        // an invalid-response error.
        if (responseLen < 16) {
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            map.put(Parameter.EncryptedIsoPinBlock, response);
        }

        return map;
    }

    public static EnumMap<Parameter, Object> parseTDESBlockPINKeypadControlResponse(String response) {

        EnumMap map = new EnumMap<Parameter, Object>(Parameter.class);

        int responseLen = response.length();
        // At least 36 characters are needed: 16 for the PIN block and 20 for the KSN, with
        // anything beyond stored as MAC data, so a 44-character response leaves an 8-character
        // MAC.
        if (responseLen < 36) {
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            map.put(Parameter.EncryptedIsoPinBlock, response.substring(0, 16));
            map.put(Parameter.KSN, response.substring(16, 36));
            if (responseLen > 36) {
                map.put(Parameter.MACData, response.substring(36));
            }
        }

        return map;
    }

    /**
     * Like the LED control parser, this ignores the bytes and always reports success.
     */
    public static ResponseMap parseEnableiAPResponse(byte[] response) {

        ResponseMap map = Helpers.NewResponseMap();
        map.SetResponseCode(ResponseCode.Success);

        return map;
    }

    /**
     * Turns a string of id:milliseconds pairs separated by semicolons into a LinkedHashMap of
     * stage name to elapsed time since the previous stage, sorted by time, plus
     * OVER_TRANSACTION_TIME. For 2:1500;1:1000;3:1800 the result lists stage 1 with 0, stage 2
     * with 500, stage 3 with 300, and a total of 800. Bad pairs are logged and skipped, and if
     * none is usable the string is left in place.
     */
    public static void parseTransactionTimings(EnumMap<Parameter, Object> map) {
        if (map == null) {
            LogUtils.write(logTag, "Response map is null");
            return;
        }

        Object rawValue = map.get(Parameter.TransactionTimings);
        // A value that is not a String, such as the map an earlier call put here, is left alone,
        // so running the method twice on one map changes nothing.
        if (!(rawValue instanceof String)) {
            LogUtils.writeError(logTag, "TransactionTimings missing or invalid");
            return;
        }

        String rawTimings = (String) rawValue;
        if (rawTimings.isEmpty()) {
            LogUtils.writeError(logTag, "TransactionTimings is empty");
            return;
        }

        // An input of only separators, such as ";;", splits into no pairs and the string is left
        // unchanged.
        String[] splitPairs = rawTimings.split(";");
        if (splitPairs.length == 0) {
            LogUtils.writeError(logTag, "TransactionTimings is empty after split");
            return;
        }

        List<Integer> ids = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        for (String pair : splitPairs) {
            if (pair == null || pair.trim().isEmpty()) {
                LogUtils.writeError(logTag, "Empty TransactionTimings pair");
                continue;
            }

            // A pair must split into exactly two parts on the colon; 1:2:3 and a bare 1 are both
            // skipped.
            String[] idTime = pair.split(":");
            if (idTime.length != 2) {
                LogUtils.writeError(logTag, "Invalid TransactionTimings pair: " + pair);
                continue;
            }

            try {
                int id = Integer.parseInt(idTime[0].trim());
                long timeMs = Long.parseLong(idTime[1].trim());
                // Ids that TransactionTiming does not know are skipped even when both numbers
                // parse.
                if (TransactionTiming.fromId(id) == null) {
                    LogUtils.writeError(logTag, "Unknown TransactionTiming id: " + id + " in pair: " + pair);
                    continue;
                }

                ids.add(id);
                times.add(timeMs);
            } catch (NumberFormatException ex) {
                LogUtils.writeError(logTag, "Invalid number in TransactionTimings pair: " + pair);
            }
        }

        // Returning here keeps the original string when every pair was rejected.
        if (ids.isEmpty()) {
            LogUtils.writeError(logTag, "No valid TransactionTimings entries parsed");
            return;
        }

        int count = ids.size();
        List<Integer> indices = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            indices.add(i);
        }

        // Sorting indices instead of the lists keeps each id paired with its time;
        // Collections.sort is stable, so equal times keep input order.
        Collections.sort(indices, new Comparator<Integer>() {
            @Override
            public int compare(Integer first, Integer second) {
                return Long.compare(times.get(first), times.get(second));
            }
        });

        Map<String, Object> ordered = new LinkedHashMap<>();
        // The earliest time is the baseline for the total and for the first delta.
        long previousMs = times.get(indices.get(0));
        long startMs = previousMs;
        long totalTimeMs = 0L;

        for (int i = 0; i < count; i++) {
            int index = indices.get(i);
            int id = ids.get(index);
            long currentMs = times.get(index);
            // The first stage always gets 0; each later stage gets its time minus the previous
            // stage's, and a repeated id keeps its first position in the map but takes the later
            // delta.
            long deltaMs = i == 0 ? 0L : currentMs - previousMs;
            totalTimeMs = currentMs - startMs;
            TransactionTiming stage = TransactionTiming.fromId(id);
            ordered.put(stage.name(), deltaMs);
            previousMs = currentMs;
        }

        // The total is last minus first time, so a single pair gives 0.
        ordered.put("OVER_TRANSACTION_TIME", totalTimeMs);

        // The parsed map replaces the string under the same key, which is why a second call leaves
        // it alone.
        map.put(Parameter.TransactionTimings, ordered);
    }


    /**
     * Reads six 10-byte version fields, six 41-byte hash fields and a 10-byte build id, 316 bytes
     * in all, each trimmed; any failure clears everything read so far and leaves only the error
     * code.
     */
    public static ResponseMap parseReadModuleVersionResponse(byte[] response) {

        ResponseMap map = Helpers.NewResponseMap();

        try {

            int index = 0;

            // Every field is read at an index that grows by the width of the field before it.
            map.SetResponseString(Parameter.CustomerScriptsVersion, Helpers.TrimWhiteSpaces(Helpers.BytesToString(response, index, 10)));
            index += 10;

            map.SetResponseString(Parameter.Level1ModuleVersion, Helpers.TrimWhiteSpaces(Helpers.BytesToString(response, index, 10)));
            index += 10;

            map.SetResponseString(Parameter.Level2ModuleVersion, Helpers.TrimWhiteSpaces(Helpers.BytesToString(response, index, 10)));
            index += 10;

            map.SetResponseString(Parameter.KernelModuleVersion, Helpers.TrimWhiteSpaces(Helpers.BytesToString(response, index, 10)));
            index += 10;

            map.SetResponseString(Parameter.E2EEModuleVersion, Helpers.TrimWhiteSpaces(Helpers.BytesToString(response, index, 10)));
            index += 10;

            map.SetResponseString(Parameter.AppleVASModuleVersion, Helpers.TrimWhiteSpaces(Helpers.BytesToString(response, index, 10)));
            index += 10;

            // Hash fields are 41 bytes wide, starting at byte 60 after the six version fields.
            map.SetResponseString(Parameter.CustomerScriptsHash, Helpers.TrimWhiteSpaces(Helpers.BytesToString(response, index, 41)));
            index += 41;

            map.SetResponseString(Parameter.Level1ModuleHash, Helpers.TrimWhiteSpaces(Helpers.BytesToString(response, index, 41)));
            index += 41;

            map.SetResponseString(Parameter.Level2ModuleHash, Helpers.TrimWhiteSpaces(Helpers.BytesToString(response, index, 41)));
            index += 41;

            map.SetResponseString(Parameter.KernelModuleHash, Helpers.TrimWhiteSpaces(Helpers.BytesToString(response, index, 41)));
            index += 41;

            map.SetResponseString(Parameter.E2EEModuleHash, Helpers.TrimWhiteSpaces(Helpers.BytesToString(response, index, 41)));
            index += 41;

            map.SetResponseString(Parameter.AppleVASModuleHash, Helpers.TrimWhiteSpaces(Helpers.BytesToString(response, index, 41)));
            index += 41;

            // The build id starts at byte 306, after the six hashes.
            map.SetResponseString(Parameter.USRBuildId, Helpers.TrimWhiteSpaces(Helpers.BytesToString(response, index, 10)));

            map.SetResponseCode(ResponseCode.Success);
        } catch (Exception exc) {
            map.Clear();
            map.SetResponseCode(ResponseCode.Error);
        }

        return map;
    }

    private static String bytesToUtf8String(byte[]response, int start, int len)
    {
        byte[] tagValue = new byte[len];
        // Copies len bytes from start and throws on overrun, which callers must handle.
        System.arraycopy(response, start, tagValue, 0, len);
        String utf8ToAscii = "";
        try {
            // UTF-8 is a charset every Java platform supports, so the empty-string fallback is not
            // expected to be used.
            utf8ToAscii = new String(tagValue,"UTF-8");
        } catch (UnsupportedEncodingException e){
            //no action
        }

        return utf8ToAscii;
    }


    /**
     * Needs at least 8 bytes; byte 5 holds the result code, codes 1 to 5 become specific errors,
     * and any other code adds no ResponseCode. The raw hex is always attached when the length
     * check passes, and shorter or null input gives an empty map.
     */
    public static EnumMap<Parameter, Object> parseLoadRsaOaepCertificateResponse(byte[] responseBytes) {

        final int ERROR_CODE_INDEX = 5;

        EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);

        if ((responseBytes != null) && (responseBytes.length >= 8)) {
            int code = responseBytes[ERROR_CODE_INDEX];
            if (code == 1) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
            } else if (code == 2) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.RsaOaepParentCertificateNotFound);
            } else if (code == 3) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.RsaOaepValidationFailed);
            } else if (code == 4) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.RsaOaepPrimaryKeyNotFound);
            } else if (code == 5) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.RsaOaepEncyryptionKeyIdNotFound);
            }

            map.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(responseBytes));
        }

        return map;
    }


    public static EnumMap<Parameter, Object> parseUpdateRsaOaepPublicKeyResponse(byte[] responseBytes) {

        final int ERROR_CODE_INDEX = 5;

        EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);

        if ((responseBytes != null) && (responseBytes.length >= 8)) {
            // Same layout as the certificate load response, with codes 1 to 4 mapped to this
            // command's errors.
            int code = responseBytes[ERROR_CODE_INDEX];
            if (code == 1) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
            } else if (code == 2) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.RsaOaepKeyWithSameNameExists);
            } else if (code == 3) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.RsaOaepSignatureCheckFailed);
            } else if (code == 4) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.RsaOaepFileSystemFailure);
            }


            map.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(responseBytes));
        }

        return map;
    }

    /**
     * Same layout again; codes 1 to 4 map to invalid request, key not found, key in use and file
     * system failure.
     */
    public static EnumMap<Parameter, Object> parseSelectAndDeletePublicKeyResponse(byte[] responseBytes) {

        final int ERROR_CODE_INDEX = 5;

        EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);

        if ((responseBytes != null) && (responseBytes.length >= 8)) {
            int code = responseBytes[ERROR_CODE_INDEX];
            if (code == 1) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
            } else if (code == 2) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.RsaOaepKeyNotFound);
            } else if (code == 3) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.RsaOaepKeyCurrentlyInUse);
            } else if (code == 4) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.RsaOaepFileSystemFailure);
            }


            map.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(responseBytes));
        }

        return map;
    }

    private static List<ApplicationIdentifier> parseAidListBer(byte[] aids) {

        List<ApplicationIdentifier> applicationIdentifierList = new ArrayList<>();

        try {
            //number of AIDs
            int count = aids[1];
            // Byte 1 holds the AID count and the entries start at index 2.
            int currIndex = 2;

            for (int n = 0; n < count; n++) {
                //parse aid
                int aidLen = aids[currIndex++];
                // Each entry is an AID length byte and the AID as hex, a label length byte and the
                // label as UTF-8, then one priority byte.
                byte[] aid = new byte[aidLen];
                System.arraycopy(aids, currIndex, aid, 0, aidLen);
                currIndex += aidLen;
                String aidStr = ByteUtils.byteArray2HexString(aid);

                //parse label
                int labelLen = aids[currIndex++];
                byte[] label = new byte[labelLen];
                System.arraycopy(aids, currIndex, label, 0, labelLen);
                currIndex += labelLen;
                String labelStr = new String(label, "UTF-8");

                //parse priority
                int priority = aids[currIndex++] & 0xff;
                String priorityStr = String.format("", priority);

                // On overrun the catch logs and returns the entries completed before it.
                applicationIdentifierList.add(new ApplicationIdentifier(aidStr, priorityStr, labelStr));
            }

        } catch (Exception ex) {
            LogUtils.write(logTag, ex);
        }

        return applicationIdentifierList;
    }

    /**
     * Reads eighteen 4-byte counters, high byte first, in a fixed order, 72 bytes in all; a
     * shorter response clears the map and leaves only the error code.
     */
    public static ResponseMap parseGetSystemCounterResponse(byte[] response) {

        ResponseMap map = Helpers.NewResponseMap();

        try {

            int index = 0;

            map.SetResponseInt32(Parameter.PowerCycles, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.KeyHit, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.MAGStripeSwypes, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.AudioConnectorIn, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.USBConnections, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.MAGSwypeFailures, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.FallbackToDip, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.TotalDipTimes, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.ICPowerOnFailures, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.ICAPDUFailures, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.RFWUPACalls, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.RFActivationFailures, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.RFAPDUFailures, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.TimesCharge, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.BTDisconnections, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.BatteryOut, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.CompleteCharge, Helpers.BytesToInt32(response, index));
            index += 4;

            map.SetResponseInt32(Parameter.CommandsProcessed, Helpers.BytesToInt32(response, index));

            map.SetResponseCode(ResponseCode.Success);

        } catch (Exception exc) {
            map.Clear();
            map.SetResponseCode(ResponseCode.Error);
        }

        return map;
    }

    /**
     * Only parses TLV formatted track data
     *
     * @param bytes
     * @return
     */
    public static EnumMap<Parameter, Object> parseReadMagneticCardDataCommandResponse(byte[] bytes) {

        // Starts with track 1's status byte, then a two-byte length and the data; tracks 2, 3 and
        // the virtual track follow, each read only while bytes remain and its status byte is zero.
        // Track 1 bytes are raised by 0x20 and tracks 2 and 3 by 0x30 before hex encoding, while
        // virtual track bytes are copied as they are.
        EnumMap<Parameter, Object> info = new EnumMap<>(Parameter.class);
        byte[] status = new byte[1];
        try {
            int length = bytes.length;

            System.arraycopy(bytes, 0, status, 0, 1);
            // The status here is one byte, so setTrackStatus stores the two-character string 00
            // for a good track.
            setTrackStatus(info, status, 1);
            // A non-zero track 1 status reports a track read error, and nothing else is parsed.
            if (status[0] == 0) {
                //Get track 1 length
                int index = 1;
                int tagLength = bytes[index++] * 256;
                tagLength += bytes[index++];

                byte[] trackData = new byte[tagLength];

                // Each track 1 byte is raised by 0x20, so 0x21 is stored as 0x41.
                for (int i = 0; i < tagLength; i++)
                    trackData[i] = (byte)(bytes[index++] + 0x20);
                info.put(Parameter.Track1Data, ByteUtils.byteArray2HexString(trackData));

                System.arraycopy(bytes, index, status, 0, 1);
                // Track 2's status is recorded as soon as its byte is read, before the data is
                // checked.
                setTrackStatus(info, status, 2);

                if (index < length ) {
                    if (status[0] == 0) {
                        //skip status byte, get track 2 length
                        index++;
                        tagLength = bytes[index++] * 256;
                        tagLength += bytes[index++];

                        trackData = new byte[tagLength];

                        // Track 2 and track 3 bytes are raised by 0x30, so 0x05 is stored as 0x35.
                        for (int i = 0; i < tagLength; i++)
                            trackData[i] = (byte)(bytes[index++] + 0x30);
                        info.put(Parameter.Track2Data, ByteUtils.byteArray2HexString(trackData));

                        // Track 3's status byte is read but never stored as a status entry.
                        System.arraycopy(bytes, index, status, 0, 1);

                        if (index < length ) {
                            if (status[0] == 0) {
                                //skip status byte, get track 3 length
                                index++;
                                tagLength = bytes[index++] * 256;
                                tagLength += bytes[index++];

                                trackData = new byte[tagLength];

                                for (int i = 0; i < tagLength; i++)
                                    trackData[i] = (byte)(bytes[index++] + 0x30);
                                info.put(Parameter.Track3Data, ByteUtils.byteArray2HexString(trackData));

                                System.arraycopy(bytes, index, status, 0, 1);

                                if (index < length ) {
                                    if (status[0] == 0) {
                                        //skip status byte, get virtual track length
                                        index++;
                                        tagLength = bytes[index++] * 256;
                                        tagLength += bytes[index++];

                                        trackData = new byte[tagLength];

                                        // The virtual track bytes are copied without any offset.
                                        System.arraycopy(bytes, index, trackData, 0, tagLength);

                                        info.put(Parameter.VirtualTrackData, ByteUtils.byteArray2HexString(trackData));
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                info.put(Parameter.ResponseCode, ResponseCode.Error);
                info.put(Parameter.ErrorCode, ErrorCode.TRACK_READ_ERROR);
            }

            // FormatID and CardType are set on success and on track errors alike, before card
            // fields are derived.
            info.put(Parameter.FormatID, "97");
            info.put(Parameter.CardType, CardType.MagneticStripe);
            deriveCardFields(info);
        } catch (Exception e) {
            LogUtils.write(logTag, e);
            info.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return info;
    }

    /**
     * Fills card fields in priority order: Track2, Track1 and Track2Equivalent only add fields
     * still missing, the virtual track adds a PAN only when none is set, and virtual tracks 5 and
     * 6 overwrite fixed slices. Because earlier sources fill fields first, a PAN found in Track2
     * data blocks one from Track1.
     */
    private static void deriveCardFields(EnumMap map) {
        //Add required card fields
        BaseTrackData track1Data, track2Data, track2EquivalentData;
        String track1 = null;
        String track2 = null;
        String virtualTrack = null;
        String track5 = null;
        String track6 = null;

        // Swiped track values are the fallback when the plain track keys are absent, as with TLV
        // swipes.
        if (map.get(Parameter.Track1Data) != null)
            track1 = map.get(Parameter.Track1Data).toString();
        else if (map.get(Parameter.SwipedDataTrack1) != null)
            track1 = map.get(Parameter.SwipedDataTrack1).toString();
        track1Data = Track1Data.parse(track1);

        if (map.get(Parameter.Track2Data) != null)
            track2 = map.get(Parameter.Track2Data).toString();
        else if (map.get(Parameter.SwipedDataTrack2) != null)
            track2 = map.get(Parameter.SwipedDataTrack2).toString();
        track2Data = Track2Data.parse(track2);

        track2EquivalentData = Track2EquivalentData.parse(map.get(Parameter.Track2EquivalentData) != null ?
                map.get(Parameter.Track2EquivalentData).toString() : null);

        if (map.containsKey(Parameter.VirtualTrackData)) {
            virtualTrack = map.get(Parameter.VirtualTrackData).toString();
        }

        if (map.containsKey(Parameter.VirtualTrack5Data)) {
            track5 = map.get(Parameter.VirtualTrack5Data).toString();
        }

        if (map.containsKey(Parameter.VirtualTrack6Data)) {
            track6 = map.get(Parameter.VirtualTrack6Data).toString();
        }

        // PRIORITIES
        //1. Track 2 Data
        if (track2Data != null) {
            addMissingCardFields(track2Data, map);
        }

        //2. Track 1 Data
        if (track1Data != null) {
            addMissingCardFields(track1Data, map);
        }

        //3. Track 2 Equivalent Data
        if (track2EquivalentData != null) {
            addMissingCardFields(track2EquivalentData, map);
        }

        //4. Virtual Track Data
        if (virtualTrack != null &&
                (!map.containsKey(Parameter.PAN) ||
                        TextUtils.isEmpty((String) map.get(Parameter.PAN)))) {
            // The virtual track PAN is used only when no PAN exists or it is empty, after the
            // even-position rewrite and conversion from hex.
            map.put(Parameter.PAN, HexUtils.convertHexToString(onGuardPANtoGenericPAN(virtualTrack)));
        }

        //5. Virtual Track 5
        if (track5 != null) {
            // Virtual track 5 hex holds a service code in characters 12 to 17, three bytes, and
            // from character 18 on the cardholder name; both overwrite earlier values.
            if (track5.length()>=18)
                map.put(Parameter.ServiceCode, HexUtils.convertHexToString(track5.substring(12, 18)));
            if (track5.length()>18)
                map.put(Parameter.CardHolderName, HexUtils.convertHexToString(track5.substring(18)));
        }

        //6. Virtual Track 6
        if (track6 != null) {
            // Virtual track 6 hex splits at 12, 20, 28 and 34 characters into first six digits,
            // last four digits, expiry and service code, with the remainder as the cardholder
            // name; each slice needs its full length, and all overwrite earlier values.
            if (track6.length()>=12)
                map.put(Parameter.First6PANDigits, HexUtils.convertHexToString(track6.substring(0, 12)));
            if (track6.length()>=20)
                map.put(Parameter.Last4PANDigits, HexUtils.convertHexToString(track6.substring(12, 20)));
            if (track6.length()>=28)
                map.put(Parameter.CardExpDate, HexUtils.convertHexToString(track6.substring(20, 28)));
            if (track6.length()>=34)
                map.put(Parameter.ServiceCode, HexUtils.convertHexToString(track6.substring(28, 34)));
            if (track6.length()>34)
                map.put(Parameter.CardHolderName, HexUtils.convertHexToString(track6.substring(34)));
        }
    }

    /**
     * Adds each field only when its key is absent and the track's value is non-empty; a key
     * holding an empty string counts as present, so an empty PAN stored by a parser blocks the
     * track PAN here, unlike the virtual track step.
     */
    private static void addMissingCardFields(BaseTrackData trackData, EnumMap map) {
        if (!map.containsKey(Parameter.Last4PANDigits)
                && !TextUtils.isEmpty(trackData.getCardLast4Digits())) {
            map.put(Parameter.Last4PANDigits, trackData.getCardLast4Digits());
        }
        if (!map.containsKey(Parameter.PAN)
                && !TextUtils.isEmpty(trackData.getCardNumber())) {
            map.put(Parameter.PAN, trackData.getCardNumber());
        }
        if (!map.containsKey(Parameter.RedactedCardNumber)
                && !TextUtils.isEmpty(trackData.getRedactedCardNumber())) {
            map.put(Parameter.RedactedCardNumber, trackData.getRedactedCardNumber());
        }
        if (!map.containsKey(Parameter.CardHolderName)
                && !TextUtils.isEmpty(trackData.getCardHolderName())) {
            map.put(Parameter.CardHolderName, trackData.getCardHolderName());
        }
        if (!map.containsKey(Parameter.CardExpDate)
                && !TextUtils.isEmpty(trackData.getExpirationDate())) {
            map.put(Parameter.CardExpDate, trackData.getExpirationDate());
        }
    }

    public static ResponseMap parseGetRKIErrorCodeResponse(byte[] response) {

        ResponseMap map = Helpers.NewResponseMap();

        try {
            // Combines two unsigned bytes high byte first, so 0x01 0x02 gives 258; a shorter
            // response clears the map and reports the error.
            int code = Helpers.BytesToInt8(response, 0) * 256 + Helpers.BytesToInt8(response, 1);
            map.SetValue(Parameter.ErrorCode, IntToRKIErrorCodes(code));
            map.SetResponseCode(ResponseCode.Success);
        } catch (Exception exc) {
            map.Clear();
            map.SetResponseCode(ResponseCode.Error);
        }

        return map;
    }

    public static ResponseMap parseGetBatteryInfoResponse(byte[] response) {

        ResponseMap map = Helpers.NewResponseMap();

        try {
            // The whole response is decoded as one JSON text.
            JSONObject jObj = Helpers.JsonParseString(Helpers.BytesToString(response, 0, Helpers.GetBytesLength(response)));
            // The battery_info object is required; without it the map is cleared and the error
            // code set.
            JSONObject batteryInfo = Helpers.JsonGetSubNode(jObj, "battery_info");
            // Each missing battery field becomes not available instead of failing the response.
            map.SetResponseString(Parameter.BatteryInfoStatus, Helpers.JsonGetStringNodeOrDefault(batteryInfo, "status", "not available"));
            map.SetResponseString(Parameter.BatteryInfoPowerType, Helpers.JsonGetStringNodeOrDefault(batteryInfo, "power_type", "not available"));
            map.SetResponseString(Parameter.BatteryInfoCapacity, Helpers.JsonGetStringNodeOrDefault(batteryInfo, "capacity", "not available"));
            map.SetResponseString(Parameter.BatteryInfoCapacityLevel, Helpers.JsonGetStringNodeOrDefault(batteryInfo, "capacity_level", "not available"));
            map.SetResponseString(Parameter.BatteryInfoCycles, Helpers.JsonGetStringNodeOrDefault(batteryInfo, "cycles", "not available"));
            map.SetResponseString(Parameter.BatteryInfoTemperature, Helpers.JsonGetStringNodeOrDefault(batteryInfo, "temperature", "not available"));

            map.SetResponseCode(ResponseCode.Success);
        } catch (Exception exc) {
            map.Clear();
            map.SetResponseCode(ResponseCode.Error);
        }

        return map;
    }

    /**
     * Scans every start position that leaves room for the whole pattern and returns the first full
     * match; a pattern longer than the bytes leaves no start position.
     */
    private static int indexOfSequence(byte[] bytes, byte[] pattern) {
        for (int i = 0, n = bytes.length - pattern.length + 1; i < n; i++) {
            boolean found = true;
            for (int j = 0, m = pattern.length; j < m; j++) {
                if (bytes[i + j] != pattern[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }

        // -1 is the not-found value every marker caller tests against.
        return -1;
    }

}
