/*
 * Runs on the parser thread's looper and turns raw USB reports into callbacks. Each report carries
 * a count byte and up to 63 payload bytes. In TLV mode, payloads feed one CommPackage whose state
 * persists across messages, so frames may span reports. In HID mode, each payload is delivered as
 * is. iPacketLength counts payload bytes since the last complete frame and is used to check the
 * decoded TLV length.
 */
package com.alnolix.usb.parser;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alnolix.usb.driver.ReadThread;
import com.alnolix.usb.manager.UsbCallback;
import com.alnolix.usb.util.BytesUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class ParserHandler extends Handler {

    private static final String TAG = "ParserHandler";

    private final UsbCallback callback;
    private final ReadThread mReadThread;
    private int iPacketLength = 0;
    private ParserThread.UsbMode mUsbMode = ParserThread.UsbMode.MODE_TLV;

    private CommPackage mCommPackage = new CommPackage();

    public ParserHandler(UsbCallback callback, ParserThread.UsbMode usbMode, ReadThread reader) {
        this.callback = callback;
        this.mUsbMode = usbMode;
        this.mReadThread = reader;
    }

    @Override
    public void handleMessage(Message msg) {
        // Message 105 carries a byte[] report in obj; message 106 quits this thread's looper,
        // which lets ParserThread.run return.
        switch (msg.what) {
            case 105:
                Log.d(TAG, "MSG_ID_PARSER");
                byte[] data = (byte[]) msg.obj;
                parseData(data);
                break;

            case 106:
                Log.d(TAG, "MSG_ID_QUIT");
                Looper looper = Looper.myLooper();
                looper.quit();
                break;
        }

    }

    private void parseData(byte[] data) {
        if (data == null || data.length == 0) {
            Log.e(TAG, "parseData data is empty!");
            return;
        }

        Log.d(TAG, "parseData len: " + data.length + ", data: " + BytesUtil.toHexString(data));
        // The first byte of each USB report holds the number of payload bytes that follow
        int frameLength = (int) data[0];
        // data[0] is a signed byte, so counts of 0x80 and above read as negative and are rejected
        // together with 0 and anything above 63.
        if (frameLength <= 0 || frameLength > 63) {
            if (mUsbMode == ParserThread.UsbMode.MODE_HID) {
                Log.e(TAG, "HID parseData length error");
            } else {
                Log.e(TAG, "TLV parseData length error");
                iPacketLength = 0;
            }
            onErrorCallback(-12);
            return;
        }
        // The count must fit in the bytes actually received after the count byte.
        if (frameLength > data.length - 1) {
            Log.e(TAG, "parseData USB frame len error!");
            onErrorCallback(-3);
            return;
        }
        iPacketLength += frameLength;
        Log.d(TAG, "total packetlen = " + iPacketLength);
        if (mUsbMode != ParserThread.UsbMode.MODE_HID) {
            Log.d(TAG, "TLV MODE");

            ArrayList<Byte> dataList = new ArrayList<Byte>();
            for (int i = 1; i <= frameLength; i++) {
                dataList.add(data[i]);
            }

            Log.d(TAG, "parseData frame data: " + BytesUtil.toHexString(Arrays.copyOfRange(data, 1, data.length)));
            // analyseCommData stops after each finished frame, so this loop runs once per frame in
            // the report; a result of 0 with no error means dataList is empty, which ends the
            // loop.
            while (dataList.size() != 0) {
                int iRet = mCommPackage.analyseCommData(dataList);
                if (iRet == 1) {
                    Log.d(TAG, "analyse frame finish");
                    byte type = mCommPackage.getTLV().getType();
                    int dataLength = mCommPackage.getTLV().getLength();
                    byte[] dataByte = mCommPackage.getTLV().getData();
                    // 9 bytes of framing: STX, version, frame length (2), type, data length (2), LRC, ETX
                    if (dataLength != (iPacketLength - dataList.size() - 9)) {
                        onErrorCallback(-6);
                    } else {
                        onReceiveCallback(type, dataLength, dataByte);
                    }
                    // Bytes left in dataList belong to the next frame. Example: a 20-byte report
                    // holding a 13-byte frame with 4 data bytes leaves 7, so the check is 20 - 7 -
                    // 9 = 4 and iPacketLength becomes 7.
                    iPacketLength = dataList.size();
                } else {
                    Log.d(TAG, "analyse frame not finish");
                    if (mCommPackage.GetLastError() != 0) {
                        Log.e(TAG, "analyseCommData error,errno=" + mCommPackage.GetLastError());
                        iPacketLength = 0;
                        // On error, the rest of this report is dropped and the count restarts,
                        // while the decoder has already returned to STATE_STX.
                        dataList.clear();
                        onErrorCallback(mCommPackage.GetLastError());
                        break;
                    }

                }

            }

        } else {
            Log.d(TAG, "HID MODE");
            byte[] dataByte = new byte[frameLength];
            System.arraycopy(data, 1, dataByte, 0, frameLength);
            // HID payloads are reported with type 0 and length 0; the byte count is only in the
            // array length.
            onReceiveCallback((byte) 0, 0, dataByte);
            iPacketLength = 0;
        }

    }

    private void onReceiveCallback(byte type, int length, byte[] data) {
        if (callback != null) {
            callback.onReceive(type, length, data);
        }
    }

    private void onErrorCallback(int errno) {
        if (callback != null) {
            callback.onError(errno);
        }
    }

}
