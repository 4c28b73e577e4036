/*
 * Splits a raw reader reply into payload bytes and a trailing two-byte status. The payload is kept
 * both as bytes and as a hex string. The status is kept as a hex string and can be read either as
 * an ErrorCode lookup or as a three-way ResponseCode.
 */
package com.valnetia.roamreaderunifiedapi.moby.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

public final class MobyResponse {

    private static final String LOG_TAG = MobyResponse.class.getSimpleName();

    private String data;
    private byte[] dataBytes;
    private String responseCode;

    /**
     * Splits a raw reader response into its data and the trailing two-byte response code.
     *
     * @param bytes The byte array
     */
    public MobyResponse(byte[] bytes) throws InvalidResponseException {
        // Fewer than two bytes cannot hold the status word, so null, empty and one-byte input all
        // throw.
        if (bytes == null || bytes.length < 2) {
            LogUtils.write(LOG_TAG, "");
            throw new InvalidResponseException("Invalid data");
        }

        // Example: bytes 01 02 90 00 give dataBytes 01 02, data "0102" and responseCode "9000";
        // exactly two bytes give an empty dataBytes array.
        dataBytes = new byte[bytes.length - 2];
        System.arraycopy(bytes, 0, dataBytes, 0, bytes.length - 2);
        data = ByteUtils.byteArray2HexString(dataBytes);

        responseCode = ByteUtils.byteArray2HexString(new byte[]{bytes[bytes.length - 2], bytes[bytes.length - 1]});
    }

    public String getData() {
        return this.data;
    }

    public byte[] getDataBytes() {
        return this.dataBytes;
    }

    public ErrorCode getErrorCode() {
        return ErrorCode.getEnum(getResponseCode());
    }

    public String getResponseCode() {
        return this.responseCode;
    }

    public ResponseCode responseCode() {
        // "9000" maps to Success and "63F2" to Suspended; any other code, including one that
        // differs only in letter case, maps to Error.
        if ("9000".equals(getResponseCode())) {
            return ResponseCode.Success;
        } else if ("63F2".equals(getResponseCode())) {
            return ResponseCode.Suspended;
        } else {
            return ResponseCode.Error;
        }
    }
}
