package com.alnolix.emv.comm.api;

import android.os.ConditionVariable;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.CRC16;
import com.alnolix.util.Util;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class BluetoothManager extends CommunicationManagerBase {
    private boolean mOpenState = false; // 是否打开连接
    private byte[] downloadFinishData;

    private byte downloadRcvData[];
    private int downloadRcvLen, tempValue1, tempValue2, downloadVendor;// downloadVendor 0:no new land 1:new land
    private DownloadCallback dlCallback, dlCallback_temp;
    private ConditionVariable mDownLoadCondition;
    private boolean downloadFlag, downloadSendFramFlag, needWaitDataTimeout = true, bDownloadSuspend, bDownloadClear;//当为true时，在当前帧超时后无需再等1S的数据块超时
    private List<Byte> dataArray;
    private DownLoadState mDownloadState;

    /**
     * Sends a UNS file over the open link. The steps are an optional buffer clear, a header
     * handshake carrying the CRC and size, an ACK, then 4 KB frames and a finish command. Every
     * failure resets the shared download state, posts an error code on a new thread and returns.
     */
    private void downLoad_Abroad(String filePath, DownloadCallback dlCallback_temp){
        this.dlCallback_temp = dlCallback_temp;
        // When the link is closed, the caller's callback is invoked with -6. The dlCallback field
        // is not updated on this path.
        if(!mOpenState){
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "Device is not open");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    // The callback is read from the field when the thread runs, so a later
                    // download can replace it before this thread fires.
                    if (BluetoothManager.this.dlCallback_temp != null) {
                        BluetoothManager.this.dlCallback_temp.onDownloadError(-6);
                    }
                }
            }.start();
            return;
        }

        dlCallback = dlCallback_temp;
        downloadFlag = true;
        mDownloadState = DownLoadState.DOWNLOAD_START;
        needWaitDataTimeout = false;
        downloadSendFramFlag = false;
        downloadRcvLen = 0;
        // The receive buffer is zeroed before each exchange so that bytes from an earlier reply
        // cannot pass the checks that follow.
        for (int i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath);

        FileInputStream is = null;
        try {
            is = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad FileNotFoundException--1");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-4);
                    }
                }
            }.start();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad NullPointerException--1");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-4);
                    }
                }
            }.start();
            return;
        }

        int size = 0, readLen = 0;
        try {
            // The whole file is loaded in one read sized by available(). A short read is treated
            // as an I/O error (-5) and no second read is tried.
            size = is.available();
        } catch (IOException e) {
            e.printStackTrace();
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException--1");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-5);
                    }
                }
            }.start();
            return;
        }

        byte data[] = new byte[size];

        try {
            readLen = is.read(data);
        } catch (IOException e) {
            e.printStackTrace();

            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "is.read failed--IOException--");

            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-5);
                    }
                }
            }.start();
            return;
        }

        if (readLen != size) {
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "file size!=readLen,size=" + size + ",readLen=" + readLen);
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-5);
                    }
                }
            }.start();
            return;
        }



        // A file must hold at least the 16-byte type header checked below. Shorter files are
        // rejected with -1.
        if (size < 16) {
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "fileLen<16, no surport this file");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-1);
                    }
                }
            }.start();
            return;
        }

        try {
            is.close();
        } catch (IOException e1) {
            e1.printStackTrace();

            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "is.close() failed--IOException--11--");

            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-5);
                    }
                }
            }.start();
            return;
        }

        /**
         * The first 16 bytes store the file type
         */
        byte[] fileType = new byte[16];
        int icount = 0;
        for (int i = 0; i < 16; i++) {
            fileType[icount++] = data[i];
        }

        try {
            String fileTypeString = new String(fileType, new String("UTF-8"));
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileTypeString=" + fileTypeString);
            // Only files whose 16-byte header contains "-UNS" are accepted. If UTF-8 decoding
            // throws, the check is skipped and the download goes on.
            if (!fileTypeString.contains("-UNS")) {
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "no surport type");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    @Override
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-1);
                        }
                    }
                }.start();

                return;
            }
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is UNS file");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "UnsupportedEncodingException");
        }

        // The buffer-clear step runs only when bDownloadClear is set. It expects the reply 0x30
        // 0x05 within 10 s.
        if (bDownloadClear) {
            BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "clear device buffer");
            dataArray.clear();
            dataArray.add((byte) 0x30);
            dataArray.add((byte) 0x43);
            downloadRcvLen = 0;
            for (int i = 0; i < downloadRcvData.length; i++) {
                downloadRcvData[i] = 0;
            }
            downloadSendFramFlag = false;
            needWaitDataTimeout = true;
            if (downloadSendData(dataArray, 10 * 1000) < 0) {
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                // bDownloadClear is reset on every failure of the clear step. It stays set after a
                // successful clear.
                bDownloadClear = false;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    @Override
                    public void run() {
                        // mOpenState is read when the thread runs. A link that closed meanwhile is
                        // reported as -11, a send failure on an open link as -16.
                        if (dlCallback != null) {
                            if(mOpenState == false){
                                dlCallback.onDownloadError(-11);
                            }else{
                                dlCallback.onDownloadError(-16);
                            }
                        }
                    }

                }.start();
                return;
            }

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
            // This blocks until the receive side opens the condition or 10 s pass. close() re-arms
            // it so the next wait blocks again. The reply is then judged from mDownloadState.
            mDownLoadCondition.block(10 * 1000);
            mDownLoadCondition.close();
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");

            // 接收响应
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
            switch (mDownloadState) {
                case DOWNLOAD_RECEIVE:
                    if ((downloadRcvData[0] != 0x30)
                            || downloadRcvData[1] != 0x05) {
                        BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "clear device buf failed");
                        dataArray.clear();
                        downloadFlag = false;
                        downloadSendFramFlag = false;
                        downloadRcvLen = 0;
                        needWaitDataTimeout = true;
                        mDownloadState = DownLoadState.DOWNLOAD_END;
                        bDownloadClear = false;
                        new Thread() {
                            @Override
                            public void run() {
                                if (dlCallback != null) {
                                    dlCallback.onDownloadError(-16);
                                }
                            }
                        }.start();
                        return;
                    } else {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "clear device buf successful");
                    }
                    break;
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    bDownloadClear = false;
                    new Thread() {
                        @Override
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-16);
                            }
                        }
                    }.start();
                    return;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    bDownloadClear = false;
                    new Thread() {
                        @Override
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-16);
                            }
                        }
                    }.start();
                    return;
                default:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    bDownloadClear = false;
                    new Thread() {
                        @Override
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-16);
                            }
                        }
                    }.start();
                    return;
            }
        }


        CRC16 crc16 = new CRC16();
        short cac_uns_CRC16 = crc16.getCrc(data);

        // The CRC is split into high and low bytes because the handshake carries them separately,
        // and the device's reply is compared byte by byte.
        byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0x00ff);
        byte cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0x00ff);

        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi & 0XFF)
                + ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low & 0XFF)
                + ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0XFFFF));

        int frame = 1024 * 4;
        // Frames are rounded up. For example, a 10000-byte file gives (10000 + 4095) / 4096 = 3
        // frames, the last holding 1808 bytes.
        int totalFrame = (size + frame - 1) / frame;
        byte[] dataSend = new byte[20];
        dataSend[0] = 0x70;
        dataSend[1] = cac_uns_CRC16_hi;
        dataSend[2] = cac_uns_CRC16_low;

        // The file size is sent as four big-endian bytes after the command byte and the two CRC
        // bytes. Only these first seven bytes of the 20-byte buffer are queued.
        dataSend[3] = (byte) ((size >> 24) & 0xFF);
        dataSend[4] = (byte) ((size >> 16) & 0xFF);
        dataSend[5] = (byte) ((size >> 8) & 0xFF);
        dataSend[6] = (byte) (size  & 0xFF);

        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "size=" + size
                + ",data[3]=" + (dataSend[3] & 0XFF)
                + ",data[4]=" + (dataSend[4] & 0XFF)
                + ",data[5]=" + (dataSend[5] & 0XFF)
                + ",data[6]=" + (dataSend[6] & 0XFF));


        dataArray.clear();
        for (int i = 0; i < 0 + 7; i++) {
            dataArray.add(dataSend[i]);
        }

        downloadRcvLen = 0;
        for (int i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        downloadSendFramFlag = false;
        needWaitDataTimeout = true;
        if (downloadSendData(dataArray, 10 * 1000) < 0) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        if(mOpenState == false){
                            dlCallback.onDownloadError(-11);
                        }else{
                            dlCallback.onDownloadError(-3);
                        }
                    }
                }
            }.start();
            return;
        }

        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
        mDownLoadCondition.block(10 * 1000);
        mDownLoadCondition.close();
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");

        // 接收响应数据
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
        switch (mDownloadState) {
            case DOWNLOAD_RECEIVE:
                // The device echoes 0x70, then its stored CRC in two bytes, then the frame number
                // to resume from.
                if (downloadRcvData[0] != 0x70) {
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,tmprcv!=0x70");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    new Thread() {
                        @Override
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-3);
                            }
                        }
                    }.start();
                    return;
                } else {
                    // for UNS header
                    int rcvd_frame_no;
                    byte rcv_CRC16_hi = downloadRcvData[1];
                    byte rcv_CRC16_low = downloadRcvData[2];
                    // Bytes 3 and 4 of the reply form a big-endian frame number; masking each byte
                    // undoes Java's sign extension. For example, 0x01 and 0x80 give 256 + 128 =
                    // 384.
                    rcvd_frame_no = ((downloadRcvData[3] * 256) & 0XFF00) + (downloadRcvData[4] & 0XFF);

                    // 0xFFFF from the device means start from frame 0
                    if (rcvd_frame_no == 65535) {
                        rcvd_frame_no = 0;
                    }

                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rcv_CRC16_hi = " + rcv_CRC16_hi
                            + ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno=" + rcvd_frame_no);
                    // With rcvCRCFlag set to 1 the device holds a different file, so every frame
                    // is resent from 0.
                    int rcvCRCFlag;
                    /*
                     * A matching CRC resumes from the frame reported by the device;
                     * otherwise every frame is sent.
                     */
                    if ((cac_uns_CRC16_hi == rcv_CRC16_hi)
                            && (cac_uns_CRC16_low == rcv_CRC16_low)) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "receive crc==send crc");
                        rcvCRCFlag = 0;
                    } else {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "receive crc!=send crc");
                        rcvCRCFlag = 1;
                    }

                    // Send ACK
                    dataArray.clear();
                    dataArray.add((byte) 0x06);
                    dataArray.add((byte) 0x42);
                    downloadRcvLen = 0;
                    for (int i = 0; i < downloadRcvData.length; i++) {
                        downloadRcvData[i] = 0;
                    }
                    downloadSendFramFlag = false;
                    needWaitDataTimeout = true;
                    if (downloadSendData(dataArray, 10 * 1000) < 0) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
                        dataArray.clear();
                        downloadFlag = false;
                        downloadSendFramFlag = false;
                        downloadRcvLen = 0;
                        needWaitDataTimeout = true;
                        mDownloadState = DownLoadState.DOWNLOAD_END;
                        new Thread() {
                            @Override
                            public void run() {
                                if (dlCallback != null) {
                                    if(mOpenState == false){
                                        dlCallback.onDownloadError(-11);
                                    }else{
                                        dlCallback.onDownloadError(-3);
                                    }
                                }
                            }

                        }.start();
                        return;
                    }

                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
                    mDownLoadCondition.block(10 * 1000);
                    mDownLoadCondition.close();
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");

                    // 接收响应
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
                    switch (mDownloadState) {
                        case DOWNLOAD_RECEIVE:
                            if (downloadRcvData[0] != 0x06
                                    || downloadRcvData[1] != 0x42) {
                                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
                                dataArray.clear();
                                downloadFlag = false;
                                downloadSendFramFlag = false;
                                downloadRcvLen = 0;
                                needWaitDataTimeout = true;
                                mDownloadState = DownLoadState.DOWNLOAD_END;
                                new Thread() {
                                    @Override
                                    public void run() {
                                        if (dlCallback != null) {
                                            dlCallback.onDownloadError(-3);
                                        }
                                    }
                                }.start();
                                return;
                            } else {
                                try {
                                    // There is a 100 ms pause after the ACK reply and before the
                                    // first frame. An interrupt aborts with -100.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException");
                                    dataArray.clear();
                                    downloadFlag = false;
                                    downloadSendFramFlag = false;
                                    downloadRcvLen = 0;
                                    needWaitDataTimeout = true;
                                    mDownloadState = DownLoadState.DOWNLOAD_END;
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            if (dlCallback != null) {
                                                dlCallback.onDownloadError(-100);
                                            }
                                        }
                                    }.start();
                                    return;
                                }

                                boolean sectionSendFlag = false;
                                byte[] data1024 = new byte[1024];
                                byte[] dataSendTemp = new byte[1028];
                                int sendLen = 0, sendLeft = size, realSize = 0;

                                int i;
                                for (i = 0; i < totalFrame; i++) {
                                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "totalFrame=" + totalFrame + ",rcvFrameno="
                                            + rcvd_frame_no + ",i=" + i);
                                    // Each 4 KB frame goes out as up to four 1 KB packets. The
                                    // outer loop counts frames and this loop counts packets, so
                                    // the resume point is checked per frame, not per packet.
                                    for (int h = 0; h < 4; h++) {
                                        // A suspend request is checked before every 1 KB packet.
                                        // Both the -14 (suspend done) and -15 (suspend failed)
                                        // outcomes end the download and clear the request.
                                        if (bDownloadSuspend) {

                                            int rtn = downloadSuspend_internal();
                                            if (rtn == 0) {
                                                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoadSuspend ok");
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (dlCallback != null) {
                                                            dlCallback.onDownloadError(-14);
                                                        }
                                                    }
                                                }.start();
                                            } else {
                                                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downLoadSuspend failed");
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (dlCallback != null) {
                                                            dlCallback.onDownloadError(-15);
                                                        }
                                                    }
                                                }.start();
                                            }
                                            dataArray.clear();
                                            downloadFlag = false;
                                            downloadSendFramFlag = false;
                                            downloadRcvLen = 0;
                                            needWaitDataTimeout = true;
                                            mDownloadState = DownLoadState.DOWNLOAD_END;
                                            bDownloadSuspend = false;
                                            return;
                                        }

                                        // Each packet carries at most 1024 bytes. sendLeft reaches
                                        // 0 on the last packet of the file.
                                        if (sendLeft > 1024) {
                                            realSize = 1024;
                                        } else {
                                            realSize = sendLeft;
                                        }
                                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "h=0,sendLen=" + sendLen + ",sendLeft=" + sendLeft);

                                        int m;
                                        for (m = 0; m < realSize; m++) {
                                            data1024[m] = data[m + sendLen];
                                        }
                                        sendLen += m;
                                        sendLeft = size - sendLen;

                                        // A 4 KB frame goes out when the CRCs differ or its index
                                        // has reached the resume point. Earlier frames are still
                                        // copied so that sendLen and sendLeft stay in step, but
                                        // nothing is sent for them.
                                        if (rcvCRCFlag == 1 || i >= rcvd_frame_no) {
                                            sectionSendFlag = true;
                                            // Packet header: frame index in two big-endian bytes,
                                            // a last-packet flag, then a zero byte, followed by up
                                            // to 1024 data bytes. dataSendTemp is 1028 bytes for
                                            // that reason.
                                            dataSendTemp[0] = (byte) (i / 256);
                                            dataSendTemp[1] = (byte) (i % 256);

                                            // Flag 0x80 marks the last packet of a frame: the
                                            // fourth packet, or a short packet at the end of the
                                            // file. A file whose length is an exact multiple of
                                            // 1024 but not of 4096 ends on a full 1024-byte packet
                                            // with h below 3, so the 0x80 flag is never set for
                                            // its final frame.
                                            if (h == 3
                                                    || realSize < 1024) {// last packet
                                                dataSendTemp[2] = (byte) (0x80);
                                            } else {
                                                dataSendTemp[2] = (byte) (0x00);
                                            }

                                            dataSendTemp[3] = 0;
                                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "sendData[2]=" + dataSendTemp[2]
                                                    + ",sendData[3]=" + dataSendTemp[3] + ",realsize=" + realSize);
                                            for (int j = 0; j < realSize; j++) {
                                                dataSendTemp[j + 4] = data1024[j];
                                            }
                                        } else {
                                            sectionSendFlag = false;
                                        }

                                        if (sectionSendFlag) {
                                            dataArray.clear();
                                            for (int n = 0; n < realSize + 4; n++) {
                                                dataArray.add(dataSendTemp[n]);
                                            }

                                            // Frame sends expect DOWNLOAD_SEND_OK instead of a
                                            // reply, and they skip the extra 1 s data-block wait
                                            // that needWaitDataTimeout otherwise adds. The two
                                            // flags are changed together for that reason.
                                            downloadSendFramFlag = true;
                                            needWaitDataTimeout = false;
                                            // Data packets use a 1 s send timeout, against 10 s
                                            // for handshake commands. If the send fails after the
                                            // state was already set to DOWNLOAD_ERROR, no second
                                            // callback is posted.
                                            if (downloadSendData(dataArray, 1000) < 0) {
                                                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
                                                dataArray.clear();
                                                downloadFlag = false;
                                                downloadSendFramFlag = false;
                                                downloadRcvLen = 0;
                                                needWaitDataTimeout = true;
                                                if (mDownloadState == DownLoadState.DOWNLOAD_ERROR) {
                                                    mDownloadState = DownLoadState.DOWNLOAD_END;
                                                } else {
                                                    mDownloadState = DownLoadState.DOWNLOAD_END;
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            if (dlCallback != null) {
                                                                if(mOpenState == false){
                                                                    dlCallback.onDownloadError(-11);
                                                                }else{
                                                                    dlCallback.onDownloadError(-100);
                                                                }
                                                            }
                                                        }

                                                    }.start();
                                                }
                                                return;
                                            }

                                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
                                            mDownLoadCondition.block(10 * 1000);
                                            mDownLoadCondition.close();
                                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");

                                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
                                            switch (mDownloadState) {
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
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            if (dlCallback != null) {
                                                                dlCallback.onDownloadError(-12);
                                                            }
                                                        }
                                                    }.start();
                                                    return;
                                                case DOWNLOAD_ERROR:
                                                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                                                    dataArray.clear();
                                                    downloadFlag = false;
                                                    downloadSendFramFlag = false;
                                                    downloadRcvLen = 0;
                                                    needWaitDataTimeout = true;
                                                    mDownloadState = DownLoadState.DOWNLOAD_END;
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            if (dlCallback != null) {
                                                                dlCallback.onDownloadError(-100);
                                                            }
                                                        }
                                                    }.start();
                                                    return;
                                                default:
                                                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                                                    dataArray.clear();
                                                    downloadFlag = false;
                                                    downloadSendFramFlag = false;
                                                    downloadRcvLen = 0;
                                                    needWaitDataTimeout = true;
                                                    mDownloadState = DownLoadState.DOWNLOAD_END;
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            if (dlCallback != null) {
                                                                dlCallback.onDownloadError(-100);
                                                            }
                                                        }
                                                    }.start();
                                                    return;
                                            }

                                            try {
                                                // A 30 ms gap follows each acknowledged packet. An
                                                // interrupt aborts with -100.
                                                Thread.sleep(30);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException");
                                                dataArray.clear();
                                                downloadFlag = false;
                                                downloadSendFramFlag = false;
                                                downloadRcvLen = 0;
                                                needWaitDataTimeout = true;
                                                mDownloadState = DownLoadState.DOWNLOAD_END;
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (dlCallback != null) {
                                                            dlCallback.onDownloadError(-100);
                                                        }
                                                    }
                                                }.start();
                                                return;
                                            }
                                        }

                                    }

                                    // Progress is reported only for frames that were actually
                                    // sent. tempValue1 and tempValue2 are fields, so the callback
                                    // thread reads whatever values they hold when it runs.
                                    if (i >= rcvd_frame_no || rcvCRCFlag == 1) {
                                        tempValue1 = i;
                                        tempValue2 = totalFrame;
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (dlCallback != null) {
                                                    dlCallback.onDownloadProgress(tempValue1 + 1, tempValue2);
                                                }
                                            }
                                        }.start();
                                    }
                                }

                                // If the loop ran to the end, i equals totalFrame and the finish
                                // command is sent. The else branch returns early and reports how
                                // many frames went out.
                                if (i == totalFrame) {
                                    dataArray.clear();
                                    for (int q = 0; q < downloadFinishData.length; q++) {
                                        dataArray.add(downloadFinishData[q]);
                                    }
                                    downloadRcvLen = 0;
                                    for (int q = 0; q < downloadRcvData.length; q++) {
                                        downloadRcvData[q] = 0;
                                    }
                                    downloadSendFramFlag = false;
                                    needWaitDataTimeout = true;
                                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "size=" + size + ",timeout=60000");

                                    // The device needs longer to confirm the whole file, so this
                                    // send waits 60 s and the block below waits 60005 ms.
                                    if (downloadSendData(dataArray, 60 * 1000) < 0) {
                                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
                                        dataArray.clear();
                                        downloadFlag = false;
                                        downloadSendFramFlag = false;
                                        downloadRcvLen = 0;
                                        needWaitDataTimeout = true;
                                        if (mDownloadState == DownLoadState.DOWNLOAD_ERROR) {
                                            mDownloadState = DownLoadState.DOWNLOAD_END;
                                        } else {
                                            mDownloadState = DownLoadState.DOWNLOAD_END;
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        if(mOpenState == false){
                                                            dlCallback.onDownloadError(-11);
                                                        }else{
                                                            dlCallback.onDownloadError(-100);
                                                        }
                                                    }
                                                }
                                            }.start();
                                        }
                                        return;
                                    }

                                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
                                    mDownLoadCondition.block(60005);
                                    mDownLoadCondition.close();
                                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");

                                    // 接收响应
                                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
                                    switch (mDownloadState) {
                                        case DOWNLOAD_RECEIVE:
                                            // Only 0x60 followed by 0x05 counts as a completed
                                            // download. Any other reply is reported as -100.
                                            if (downloadRcvData[0] != 0x60
                                                    || downloadRcvData[1] != 0x05) {
                                                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downloadRcvData[0]=0x" + Integer.toHexString(downloadRcvData[0]) + ",downloadRcvData[1]=0x" + Integer.toHexString(downloadRcvData[1]));
                                                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");
                                                dataArray.clear();
                                                downloadFlag = false;
                                                downloadSendFramFlag = false;
                                                downloadRcvLen = 0;
                                                needWaitDataTimeout = true;
                                                mDownloadState = DownLoadState.DOWNLOAD_END;
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (dlCallback != null) {
                                                            dlCallback.onDownloadError(-100);
                                                        }
                                                    }
                                                }.start();
                                                return;
                                            } else {
                                                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "Download successful");
                                                dataArray.clear();
                                                downloadFlag = false;
                                                downloadSendFramFlag = false;
                                                downloadRcvLen = 0;
                                                needWaitDataTimeout = true;
                                                mDownloadState = DownLoadState.DOWNLOAD_END;
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (dlCallback != null) {
                                                            dlCallback.onDownloadComplete();
                                                        }
                                                    }
                                                }.start();

                                                // Resources are closed only on success. Error paths
                                                // leave that to the caller.
                                                closeResource();
                                                return;
                                            }
                                        // There is no break after the inner switch, so an
                                        // unmatched path would fall through to the outer timeout
                                        // handling. Every inner branch returns first.
                                        case DOWNLOAD_TIMEOUT:
                                            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                                            dataArray.clear();
                                            downloadFlag = false;
                                            downloadSendFramFlag = false;
                                            downloadRcvLen = 0;
                                            needWaitDataTimeout = true;
                                            mDownloadState = DownLoadState.DOWNLOAD_END;
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-100);
                                                    }
                                                }
                                            }.start();
                                            return;
                                        case DOWNLOAD_ERROR:
                                            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                                            dataArray.clear();
                                            downloadFlag = false;
                                            downloadSendFramFlag = false;
                                            downloadRcvLen = 0;
                                            needWaitDataTimeout = true;
                                            mDownloadState = DownLoadState.DOWNLOAD_END;
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-100);
                                                    }
                                                }
                                            }.start();
                                            return;
                                        default:
                                            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                                            dataArray.clear();
                                            downloadFlag = false;
                                            downloadSendFramFlag = false;
                                            downloadRcvLen = 0;
                                            needWaitDataTimeout = true;
                                            mDownloadState = DownLoadState.DOWNLOAD_END;
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-100);
                                                    }
                                                }
                                            }.start();
                                            return;
                                    }
                                } else {
                                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "Download failed--" + (i) + " files downloaded");
                                    dataArray.clear();
                                    downloadFlag = false;
                                    downloadSendFramFlag = false;
                                    downloadRcvLen = 0;
                                    needWaitDataTimeout = true;
                                    mDownloadState = DownLoadState.DOWNLOAD_END;
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            if (dlCallback != null) {
                                                dlCallback.onDownloadError(-100);
                                            }
                                        }
                                    }.start();
                                    return;
                                }
                            }
                        // Timeouts and errors while waiting for the ACK reply are reported as -3,
                        // the same code as a failed handshake.
                        case DOWNLOAD_TIMEOUT:
                            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                            dataArray.clear();
                            downloadFlag = false;
                            downloadSendFramFlag = false;
                            downloadRcvLen = 0;
                            needWaitDataTimeout = true;
                            mDownloadState = DownLoadState.DOWNLOAD_END;
                            new Thread() {
                                @Override
                                public void run() {
                                    if (dlCallback != null) {
                                        dlCallback.onDownloadError(-3);
                                    }
                                }
                            }.start();
                            return;
                        case DOWNLOAD_ERROR:
                            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                            dataArray.clear();
                            downloadFlag = false;
                            downloadSendFramFlag = false;
                            downloadRcvLen = 0;
                            needWaitDataTimeout = true;
                            mDownloadState = DownLoadState.DOWNLOAD_END;
                            new Thread() {
                                @Override
                                public void run() {
                                    if (dlCallback != null) {
                                        dlCallback.onDownloadError(-3);
                                    }
                                }
                            }.start();
                            return;
                        default:
                            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                            dataArray.clear();
                            downloadFlag = false;
                            downloadSendFramFlag = false;
                            downloadRcvLen = 0;
                            needWaitDataTimeout = true;
                            mDownloadState = DownLoadState.DOWNLOAD_END;
                            new Thread() {
                                @Override
                                public void run() {
                                    if (dlCallback != null) {
                                        dlCallback.onDownloadError(-3);
                                    }
                                }
                            }.start();
                            return;
                    }
                }

            // Control falls into this case only through the DOWNLOAD_TIMEOUT label itself, because
            // every path inside DOWNLOAD_RECEIVE returns.
            case DOWNLOAD_TIMEOUT:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    @Override
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-3);
                        }
                    }
                }.start();

                return;

            case DOWNLOAD_ERROR:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    @Override
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-3);
                        }
                    }
                }.start();
                return;
            default:
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    @Override
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-3);
                        }
                    }
                }.start();
                return;
        }
    }

    /**
     * Loads the whole file and passes the bytes to the byte-array overload. A path ending in NLP
     * or nlp sets downloadVendor to 1, and any other path sets it to 0.
     */
    private void downLoad_old(String filePath, DownloadCallback dlCallback_temp) {
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath);
        downloadVendor = 0;
        this.dlCallback_temp = dlCallback_temp;
        dlCallback = dlCallback_temp;
        if (filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "newLand download--0");
            downloadVendor = 1;
        }

        // file2Bytes returns a single error-code byte when the file cannot be read
        byte[] data = file2Bytes(filePath);
        int length = data.length;
        // A one-byte result is an error code: 1 gives -4 and 2 gives -5. Any other code returns
        // without a callback.
        if (length == 1) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad FileNotFoundException");
            byte errCode = data[0];
            if (errCode == 1) {
                new Thread() {
                    @Override
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-4);
                        }
                    }
                }.start();
            } else if (errCode == 2) {
                new Thread() {
                    @Override
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-5);
                        }
                    }
                }.start();
            }
            return;
        }

        // The 16-byte minimum matches the header length required by downLoad_Abroad. Shorter files
        // are rejected with -1.
        if (length < 16) {
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "fileLen<16, no surport this file");
            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-1);
                    }
                }
            }.start();
            return;
        }

        downLoad_old(data, dlCallback_temp);
    }

    /**
     * The type of message during the download process
     */
    private enum DownLoadState {
        DOWNLOAD_START,// downlaod start
        DOWNLOAD_END,// downlaod end:(download suc,or download error,or download break off)
        DOWNLOAD_SEND_OK,// download send data suc
        DOWNLOAD_RECEIVE,// download rcv data
        DOWNLOAD_TIMEOUT,// download rcv data timtout
        DOWNLOAD_ERROR,// download send data error
    }
}
