package com.alnolix.emv.comm.api;

import android.os.ConditionVariable;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.CRC16;
import com.alnolix.util.Util;
import java.util.List;

/**
 * Drives firmware/file download to a terminal over Bluetooth: a handshake, a header with CRC and
 * length, then the file in 4K frames sent as 1K packets, each waiting on mDownLoadCondition for
 * the receive side to set mDownloadState.
 */
public class BluetoothManager extends CommunicationManagerBase {
    private boolean mOpenState = false;
    private int downloadVendor;
    private boolean downloadSendFramFlag, downloadFlag;
    private byte[] downloadRcvData;
    private int downloadRcvLen;
    private List<Byte> dataArray;
    private boolean needWaitDataTimeout = true;
    private ConditionVariable mDownLoadCondition;
    private DownloadCallback dlCallback;
    private DownLoadState mDownloadState;
    private DownloadCallback dlCallback_temp;

    private boolean isUnsFileDownload;
    private int AllFileTotalFrame;
    private int currentDownloadFrame;
    private int tempValue1;
    private int tempValue2;

    private enum DownLoadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }


    /**
     * Errors are reported on a new thread through dlCallback, so the caller returns before
     * onDownloadError runs.
     */
    private void downLoad_cfg(String filePath, DownloadCallback dlCallback_temp, String hardwareConfig) {

        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath + ",hardcfg=" + hardwareConfig);

        downloadVendor = 0;

        // Both fields get the same callback; the error threads read dlCallback, so it must be set
        // before any early return below.
        this.dlCallback_temp = dlCallback_temp;
        dlCallback = dlCallback_temp;
        // Only the extension decides downloadVendor; any other suffix leaves it at 0.
        if (filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
            //newLand
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "newLand download--0");
            downloadVendor = 1;
        }
        int fileLen;
        byte[] fileBytes = file2Bytes(filePath);

        fileLen = fileBytes.length;
        // A one-byte result from file2Bytes is a status, not content: 1 reports -4, 2 reports -5,
        // any other value returns with no callback.
        if (fileLen == 1) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad FileNotFoundException");
            byte tf_byte = fileBytes[0];
            if (tf_byte == 1) {
                //find_file_false
                new Thread() {
                    public void run() {
                        if (dlCallback != null) dlCallback.onDownloadError(-4);
                    }
                }.start();
            } else if (tf_byte == 2) {
                //file not surport
                new Thread() {
                    public void run() {
                        if (dlCallback != null) dlCallback.onDownloadError(-5);
                    }
                }.start();
            }
            return;
        }
        //exception
        if (fileLen < 16) {
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "fileLen<16, no surport this file");
            new Thread() {
                public void run() {
                    if (dlCallback != null) dlCallback.onDownloadError(-1);
                }
            }.start();
            return;
        }

        byte[] UNS_fileBytes = unsFileFilter(fileBytes, hardwareConfig);
        // A single byte 1 from unsFileFilter means no entry matched hardwareConfig; this is
        // checked before the bytes are passed on as file data.
        if (UNS_fileBytes.length == 1 && UNS_fileBytes[0] == 1) {
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "NOT_FIND_MATCH_FILE");
            new Thread() {
                public void run() {
                    if (dlCallback != null)
                        dlCallback.onDownloadError(-18);
                }
            }.start();
            return;
        }

        downLoad_old(UNS_fileBytes, dlCallback_temp);
    }

    /**
     * Returns 0 when every frame was walked, -1 otherwise. Each failure path clears the same flags
     * and sets DOWNLOAD_END so a later download starts clean; most also report an error code, but
     * the per-packet failures after the send below return without one.
     */
    private int downLoadSingleFile(byte[] fileBytes, int filetype, int file_len) {


        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "begin,type=" + filetype);

        mDownloadState = DownLoadState.DOWNLOAD_START;
        // Kept false while the state and buffers are reset, then set true just before the
        // handshake send.
        needWaitDataTimeout = false;
        downloadSendFramFlag = false;
        downloadRcvLen = 0;
        // The receive buffer is zeroed so a stale reply byte cannot pass the 0x50 check after a
        // wait that returns without new data.
        for (int i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        dataArray.clear();
        //send 0x50+type(0X50/0X43)  0x55 0x50 0x44 0x47 0x48 0x4F 0x51 0x49 0x4E
        dataArray.add((byte) 0X50);
        // second byte selects the file type
        if (filetype == 0) {
            dataArray.add((byte) 0X43);
        } else if (filetype == 1) {
            dataArray.add((byte) 0X55);
        } else if (filetype == 2) {
            dataArray.add((byte) 0X50);
        } else if (filetype == 0x04) {
            dataArray.add((byte) 0X44);
        } else if (filetype == 0x05) {
            dataArray.add((byte) 0X47);
        } else if (filetype == 0x06) {
            dataArray.add((byte) 0X48);
        } else if (filetype == 0x07) {
            dataArray.add((byte) 0X4F);
        } else if (filetype == 0x08) {
            dataArray.add((byte) 0X51);
        } else if (filetype == 0x09) {
            dataArray.add((byte) 0X49);
        } else if (filetype == 50){
            dataArray.add((byte) 0X4E);
        } else {
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "no surport type");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) dlCallback.onDownloadError(-1);
                }
            }.start();
            return -1;
        }
        needWaitDataTimeout = true;
        if (downloadSendData(dataArray, 5000) < 0) {
            //connect
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null){
                        // mOpenState false means the link is closed, reported as -11; a send
                        // failure on an open link is -3.
                        if (!mOpenState)
                            dlCallback.onDownloadError(-11);
                        else
                            dlCallback.onDownloadError(-3);
                    }

                }
            }.start();
            return -1;
        }
        //wait
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
        // Waits up to 10 s; close() re-arms the condition so the next block waits for a fresh
        // signal instead of passing at once.
        mDownLoadCondition.block(10000);
        mDownLoadCondition.close();
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
        switch (mDownloadState) {
            case DOWNLOAD_RECEIVE:
                break;
            case DOWNLOAD_TIMEOUT:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) dlCallback.onDownloadError(-3);
                    }
                }.start();
                return -1;
            case DOWNLOAD_ERROR:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) dlCallback.onDownloadError(-3);
                    }
                }.start();
                return -1;
            default:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) dlCallback.onDownloadError(-3);
                    }
                }.start();
                return -1;
        }
        //receive-successful,resolute
        if (downloadRcvData[0] != 0x50) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,tmprcv!=0x50");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) dlCallback.onDownloadError(-3);
                }
            }.start();
            return -1;
        }

        int rcv_CRC16_hi, rcv_CRC16_low, rcv_frameno;
        // The reply is 0x50, CRC high, CRC low, then a big-endian frame number from which the
        // device can resume.
        rcv_CRC16_hi = downloadRcvData[1];
        rcv_CRC16_low = downloadRcvData[2];
        //high
        rcv_frameno = (downloadRcvData[3] * 256) & 0x0000ff00;
        rcv_frameno += downloadRcvData[4] & 0x000000ff;
        if (rcv_frameno == 0x0FFFF) {
            rcv_frameno = 0;
        }


        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno=" + rcv_frameno);

        //frame-head
        dataArray.clear();
        byte[] baoHead0_11 = new byte[20];
        int i = 0;
        boolean compare_CRC = false;
        baoHead0_11[i++] = 0x06;
        //crc16
        short dataCrc = new CRC16().getCrc(fileBytes);
        byte data_CRC16_low = (byte) (dataCrc & 0xff);
        byte data_CRC16_hi = (byte) (((dataCrc) >> 8) & 0xff);
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "data_CRC16 = " + (dataCrc & 0xffff) + ",data_CRC16_hi=" + (data_CRC16_hi & 0xff) + ",data_CRC16_low=" + (data_CRC16_low & 0xff));

        // compare_CRC true means the device holds a different file, so every frame is sent; false
        // means the same file, so frames below rcv_frameno are skipped.
        if (data_CRC16_hi == rcv_CRC16_hi && data_CRC16_low == rcv_CRC16_low)
            compare_CRC = false;
        else
            compare_CRC = true;

        baoHead0_11[i++] = data_CRC16_hi;
        baoHead0_11[i++] = data_CRC16_low;
        // Rounds up to whole 4K frames; a 5000-byte file gives (5000+4095)/4096 = 2 frames.
        int totalFrame = (file_len + 0x1000 - 1) / 0x1000;
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "size = " + file_len + ",totalframe=" + totalFrame + ",rcvFrameno=" + rcv_frameno);

        //split4
        baoHead0_11[3] = (byte) ((file_len >> 24) & 0xff);
        baoHead0_11[4] = (byte) ((file_len >> 16) & 0xff);
        baoHead0_11[5] = (byte) ((file_len >> 8) & 0xff);
        baoHead0_11[6] = (byte) (file_len & 0xff);
        for (int j = 0; j < 7; j++) {
            dataArray.add(baoHead0_11[j]);
        }
        needWaitDataTimeout = true;
        if (downloadSendData(dataArray, 5000) < 0) {
            //connect_failed
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null){
                        if (!mOpenState)
                            dlCallback.onDownloadError(-11);
                        else
                            dlCallback.onDownloadError(-3);
                    }

                }
            }.start();
            return -1;
        }
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
        //wait
        mDownLoadCondition.block(10000);
        mDownLoadCondition.close();
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
        switch (mDownloadState) {
            case DOWNLOAD_RECEIVE:
                break;
            case DOWNLOAD_TIMEOUT:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) dlCallback.onDownloadError(-3);
                    }
                }.start();
                return -1;
            case DOWNLOAD_ERROR:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) dlCallback.onDownloadError(-3);
                    }
                }.start();
                return -1;
            default:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) dlCallback.onDownloadError(-3);
                    }
                }.start();
                return -1;
        }
        // The header must be acknowledged with 0x06; the 0x50 handshake reply is not accepted
        // here.
        if (downloadRcvData[0] != 0x06) {
            //receive failed
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,tmprcv!=0x06");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) dlCallback.onDownloadError(-3);
                }
            }.start();
            return -1;
        }

        try {
            // Short pause before the first data packet; an interrupt aborts with -100.
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) dlCallback.onDownloadError(-100);
                }
            }.start();
            return -1;
        }
        //bao1-bao...
        int leafenLen = 1024;
        byte[] dataSegment = new byte[leafenLen];
        byte[] baoHead12_131 = new byte[leafenLen + 4];
        // sendLen and sendLeft advance for every packet, skipped or sent, so fileBytes offsets
        // stay aligned with frame numbers when resuming.
        int j, h, k, sendLen = 0, sendLeft = file_len;
        for (i = 0; i < totalFrame; ++i) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "totalFrame=" + totalFrame + ",rcvFrameno=" + rcv_frameno + ",i=" + i);
            int dataSegmentLen = 0x1000; //one-fram=4K
            int dataSegmentLen1;
            // Each 4K frame is four 1K packets at h = 0, 1024, 2048, 3072; once the file runs out,
            // later packets copy 0 bytes and are not sent.
            for (h = 0; h < dataSegmentLen; h += leafenLen) {
                downloadSendFramFlag = true;
                dataSegmentLen1 = leafenLen;
                if (sendLeft > dataSegmentLen1)
                    dataSegmentLen1 = leafenLen;
                else
                    dataSegmentLen1 = sendLeft;
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "h=0" + ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);
                for (j = 0; j < dataSegmentLen1; j++) {
                    dataSegment[j] = fileBytes[j + sendLen];
                }
                sendLen += j;
                sendLeft = file_len - sendLen;
                // Data is copied even for skipped frames; only the send is conditional.
                if (compare_CRC || i >= rcv_frameno) {
                    if (j > 0) {
                        // Packet header: frame number high, low, last-packet flag, 0, then up to
                        // 1024 data bytes. The frame number is written as i/256 and i%256 (the
                        // int-to-byte cast keeps the low 8 bits).
                        baoHead12_131[0] = (byte) (i / 256);
                        baoHead12_131[1] = (byte) (i % 256);
                        // Last packet of a frame is the fourth one (h 3072) or a short or final
                        // tail; e.g. a 5000-byte file's second frame has one 904-byte packet
                        // marked 0x01.
                        if (h == 3072 || dataSegmentLen1 < leafenLen || sendLeft < 1)
                            baoHead12_131[2] = 0x01; //final-frame
                        else
                            baoHead12_131[2] = 0x00;
                        baoHead12_131[3] = 0x00;

                        System.arraycopy(dataSegment, 0, baoHead12_131, 4, dataSegmentLen1);
                        dataArray.clear();
                        for (k = 0; k < dataSegmentLen1 + 4; k++) {
                            dataArray.add(baoHead12_131[k]);
                        }
                        // needWaitDataTimeout is false during data packets, unlike the handshake
                        // and header sends.
                        needWaitDataTimeout = false;
                        if (downloadSendData(dataArray, 1000) < 0) {
                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
                            dataArray.clear();
                            downloadFlag = false;
                            downloadSendFramFlag = false;
                            downloadRcvLen = 0;
                            needWaitDataTimeout = true;
                            // If the receive side already set DOWNLOAD_ERROR, returns without a
                            // callback.
                            if (mDownloadState == DownLoadState.DOWNLOAD_ERROR) {
                                mDownloadState = DownLoadState.DOWNLOAD_END;
                                return -1;
                            }
                            mDownloadState = DownLoadState.DOWNLOAD_END;
                            new Thread() {
                                public void run() {
                                    if (dlCallback != null) {
                                        if (!mOpenState)
                                            dlCallback.onDownloadError(-11);
                                        else
                                            dlCallback.onDownloadError(-100);
                                    }

                                }
                            }.start();

                            return -1;
                        }
                        //wait
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
                        mDownLoadCondition.block(10000);
                        mDownLoadCondition.close();
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
                        switch (mDownloadState) {
                            // Data packets expect DOWNLOAD_SEND_OK, not DOWNLOAD_RECEIVE; any
                            // other state returns -1 with no error callback from here.
                            case DOWNLOAD_SEND_OK:
                                break;
                            case DOWNLOAD_TIMEOUT:
                                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                                dataArray.clear();
                                downloadFlag = false;
                                downloadSendFramFlag = false;
                                downloadRcvLen = 0;
                                needWaitDataTimeout = true;
                                mDownloadState = DownLoadState.DOWNLOAD_END;
                                return -1;
                            case DOWNLOAD_ERROR:
                                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                                dataArray.clear();
                                downloadFlag = false;
                                downloadSendFramFlag = false;
                                downloadRcvLen = 0;
                                needWaitDataTimeout = true;
                                mDownloadState = DownLoadState.DOWNLOAD_END;
                                return -1;
                            default:
                                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                                dataArray.clear();
                                downloadFlag = false;
                                downloadSendFramFlag = false;
                                downloadRcvLen = 0;
                                needWaitDataTimeout = true;
                                mDownloadState = DownLoadState.DOWNLOAD_END;
                                return -1;
                        }
                    }
                }
            }

            // Progress is reported once per frame, and only for frames actually sent.
            if (compare_CRC || i >= rcv_frameno) {
                if (isUnsFileDownload) {
                    // Frame values go through fields because the anonymous thread cannot read the
                    // loop variable; a later frame can overwrite them before an earlier thread
                    // runs.
                    tempValue1 = i;
                    tempValue2 = currentDownloadFrame;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null)
                                dlCallback.onDownloadProgress(tempValue1 + 1 + tempValue2, AllFileTotalFrame);
                        }
                    }.start();
                } else {
                    tempValue1 = i;
                    tempValue2 = totalFrame;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null)
                                dlCallback.onDownloadProgress(tempValue1 + 1, tempValue2);
                        }
                    }.start();
                }
            }
        }
        // Every failure inside the loop returns early, so reaching here normally means i ==
        // totalFrame.
        if (i == totalFrame)
            return 0;
        else
            return -1;
    }


}
