package com.alnolix.emv.comm.api;

import android.os.ConditionVariable;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.CRC16;
import com.alnolix.util.Util;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Bluetooth link manager that also drives file downloads. A download is a stop-and-wait exchange
 * in three steps: a start frame with the CRC, the file frames, then a finish frame. After each
 * step the method waits on mDownLoadCondition until the receiving side sets mDownloadState.
 */
public class BluetoothManager extends CommunicationManagerBase {

	private boolean mOpenState = false;

	private DownloadCallback dlCallback_temp;

	/**
	 * Cleared while a download frame is in flight and set again on every exit.
	 */
	private boolean needWaitDataTimeout = true;

	/**
	 * Download progress as seen by the receive side. After each wait, only DOWNLOAD_SEND_OK lets
	 * the download continue.
	 */
	private enum DownLoadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	};

	private ConditionVariable mDownLoadCondition;
	private DownLoadState mDownloadState;
	private boolean downloadFlag;
	private boolean downloadSendFramFlag;
	private byte[] downloadRcvData;
	private int downloadRcvLen;
	private byte[] downloadFinishData;
	private List<Byte> dataArray;
	private DownloadCallback dlCallback;
	private int currentDownloadFrame;
	private int AllFileTotalFrame;
	private boolean isUnsFileDownload;

	/**
	 * 0 means images carry a 16-byte type header, and 1 means they carry none.
	 */
	private int downloadVendor;

    /**
     * Resets every download flag, marks the download ended and reports errorCode on a new thread,
     * so the callback never runs on the thread that is downloading. dlCallback may be null, and
     * then no report is made.
     */
    private void abortDownload(final int errorCode) {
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
                    dlCallback.onDownloadError(errorCode);
                }
            }
        }.start();
    }


    /**
     * Sends one download image to the device. Vendor 0 images start with a 16-byte type header,
     * and a "-UNS" image is a bundle of several files described by a file table. Every exit resets
     * downloadFlag, downloadSendFramFlag, downloadRcvLen and needWaitDataTimeout and ends in
     * DOWNLOAD_END. Results reach the caller only through the callback, on a separate thread.
     */
    private void downLoad_old(byte[] dataBytes, DownloadCallback callback) {

        // dlCallback is not assigned until the device is known to be open, so the not-open error
        // has to use this copy of the callback.
        dlCallback_temp = callback;
        if(!mOpenState){
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + " Device is not open");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    if (dlCallback_temp != null) {
                        dlCallback_temp.onDownloadError(-6);
                    }
                }
            }.start();
            return;
        }

        dlCallback = callback;
        downloadFlag = true;
        mDownloadState = DownLoadState.DOWNLOAD_START;
        needWaitDataTimeout = false;
        downloadSendFramFlag = false;
        downloadRcvLen = 0;
        // Zeroing the receive buffer keeps bytes from an earlier download from being read as a
        // reply to this one.
        for(int i=0;i<downloadRcvData.length;i++)
        {
            downloadRcvData[i] = 0x00;
        }

        String str = null;
        int fileType = -1, fileType1 = -1;
        int uns_CRC16_hi = 0;
        int uns_CRC16_low = 0;
        int uns_CRC16 = 0;
        int cac_uns_CRC16_hi = 0;
        int cac_uns_CRC16_low = 0;
        int fileNum = 0;
        int successNum = 0;

        int file_offset = 0;
        int file_size = 0;

        int fileDataSize = dataBytes.length;
        byte[] fileInfo = new byte[16];

        if (downloadVendor == 0) {
            if (fileDataSize < 16) {
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "file too short, size=" + fileDataSize);
                abortDownload(-1);
                return;
            }
            for (int i = 0; i < 16; i++) {
                fileInfo[i] = dataBytes[i];
            }

            try {
                // If decoding fails, fileType stays -1 and the image still goes down the non-UNS
                // path.
                str = new String(fileInfo, new String("UTF-8"));
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileTypeString=" + str);

                // Test order matters because matching is by substring: "PAR" is tested before the
                // others, and the short "GM" last. "-UNS" includes the dash, so a plain "UNS"
                // elsewhere in the header does not select the bundle path.
                if (str.contains("CTRL")) {
                    fileType = 0;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is CTRL file");
                } else if (str.contains("USER")) {
                    fileType = 1;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is USER file");
                } else if (str.contains("PAR")) {
                    fileType = 2;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is PARA file");
                } else if (str.contains("-UNS")) {
                    fileType = 3;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is UNS file");
                } else if (str.contains("FONT")) {
                    fileType = 4;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is FONT file");
                } else if (str.contains("USCFG")) {
                    fileType = 5;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is USCFG file");

                } else if (str.contains("DBCFG")) {
                    fileType = 6;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is DBCFG file");

                } else if (str.contains("PMPT")) {
                    fileType = 7;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is PROMPT file");

                } else if (str.contains("BTFW")) {
                    fileType = 8;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is BTFW file");
                } else if (str.contains("GM")) {
                    fileType = 9;
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is GM file");
                } else {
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
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "download:UnsupportedEncodingException");
            }
        } else if (downloadVendor == 1) {
            // Vendor 1 images have no type header and are always sent as one file with type 50.
            // Any other vendor value sends the image with type -1.
            fileType = 50;
        } else {
            fileType = -1;
        }

        if (fileType == 3) {

            isUnsFileDownload = true;

            if (fileDataSize < 20) {
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "uns header too short, size=" + fileDataSize);
                abortDownload(-2);
                return;
            }

            // Stored CRC is low byte at 16 and high byte at 17. The values are kept sign-extended,
            // so the comparison below casts the computed values back to byte.
            uns_CRC16_hi = dataBytes[17];
            uns_CRC16_low = dataBytes[16];
            // File count is a 16-bit little-endian value in bytes 18 and 19. Masking removes the
            // sign extension of the byte values. For example, byte 18 = 0x03 and byte 19 = 0x01
            // give 0x0103 = 259.
            fileNum = (0x0000ff00 & (int) ((int) dataBytes[19] * 256)) + (0x000000ff & ((int) dataBytes[18]));
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rawFileData[16]=" + dataBytes[16] + ",rawFileData[17]="
                    + dataBytes[17] + ",rawFileData[18]=" + dataBytes[18] + ",rawFileData[19]=" + dataBytes[19]);
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "((int)rawFileData[18])&0xff=" + (((int) dataBytes[18]) & 0xff));
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileNum=" + fileNum);
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "uns_CRC16_hi=" + uns_CRC16_hi + ",uns_CRC16_low="
                    + uns_CRC16_low);

            // Table entries are 32 bytes each and start at offset 128, so fileNum entries need
            // fileNum*32+128 bytes. For example, 2 files need 192. The long arithmetic keeps a
            // large fileNum from overflowing int.
            if ((long) fileNum * 32 + 128 > fileDataSize) {
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "uns file table exceeds data, fileNum=" + fileNum);
                abortDownload(-2);
                return;
            }

            // construct uns raw data
            byte[] tmp_uns_Data = new byte[fileDataSize - 18];
            for (int i = 18; i < fileDataSize; i++) {
                tmp_uns_Data[i - 18] = dataBytes[i];
            }

            CRC16 crc16 = new CRC16();

            // calculate crc for uns data
            uns_CRC16 = crc16.getCrc(tmp_uns_Data);
            // transform the crc value
            cac_uns_CRC16_low = (int) (0x000000ff & uns_CRC16);
            cac_uns_CRC16_hi = (int) (0x000000ff & (uns_CRC16 >> 8));
            BluetoothLog.w("BluetoothCommManager",
                    Util.getMethodLine() + "cac_uns_CRC16_hi=" + cac_uns_CRC16_hi + ",cac_uns_CRC16_low=" + cac_uns_CRC16_low + ",cac_uns_CRC16="
                            + (uns_CRC16 & 0xffff));

            // compare the calculated crc and received crc
            if ((byte) cac_uns_CRC16_low == uns_CRC16_low && (byte) cac_uns_CRC16_hi == uns_CRC16_hi) {
                // do nothing
            } else {
                // crc check wrong
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "uns CRC wrong");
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
                            dlCallback.onDownloadError(-13);
                        }
                    }
                }.start();
                return;
            }

            AllFileTotalFrame = 0;
            currentDownloadFrame = 0;
            // file table: 32-byte entries from offset 128, little-endian offset and length
            for (int k = 0; k < fileNum; k++) {
                // Offset and length are 32-bit little-endian. Each masked byte has its sign
                // extension removed. For example, bytes 00 10 00 00 give an offset of 0x1000 =
                // 4096. When the top byte has its high bit set, the result is negative, and the
                // range check below rejects it.
                file_offset = (dataBytes[k * 32 + 128 + 3] * 0x01000000 & 0xff000000)
                        + (dataBytes[k * 32 + 128 + 2] * 0x010000 & 0x00ff0000)
                        + (dataBytes[k * 32 + 128 + 1] * 256 & 0x0000ff00) + (dataBytes[k * 32 + 128 + 0] & 0x000000ff);
                file_size = (dataBytes[k * 32 + 128 + 7] * 0x01000000 & 0xff000000)
                        + (dataBytes[k * 32 + 128 + 6] * 0x010000 & 0x00ff0000)
                        + (dataBytes[k * 32 + 128 + 5] * 256 & 0x0000ff00) + (dataBytes[k * 32 + 128 + 4] & 0x000000ff);
                int singleFileTotalFrame = 0;
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",fileOffSet=" + file_offset + ",fileLen="
                        + file_size);

                // A size of at least 16 is needed because the 16-byte type header is copied from
                // each file. Adding in long keeps offset+size from wrapping past the data length.
                // Both passes read this table, so this check also guards the copy in the second
                // pass.
                if (file_offset < 0 || file_size < 16 || (long) file_offset + file_size > fileDataSize) {
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file entry out of range");
                    abortDownload(-2);
                    return;
                }

                for (int j = 0; j < 16; j++) {
                    fileInfo[j] = dataBytes[j + file_offset];
                }

                try {
                    str = new String(fileInfo, new String("UTF-8"));
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",fileTypeString=" + str);

                    // The order of these contains() tests matters, because the first substring
                    // found wins. For example, a header holding both "PAR" and "GM" is treated as
                    // PARA.
                    if (str.contains("CTRL")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is CTRL file");
                    } else if (str.contains("USER")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is USER file");
                    } else if (str.contains("PAR")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is PARA file");
                        if (file_size > 8192) {

                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",PARA file--fileLen=" + file_size
                                    + ",set it to 8192");

                            // PARA entries count at most 8192 bytes. The second pass caps them the
                            // same way, so AllFileTotalFrame matches the frames actually sent.
                            file_size = 8192;
                        } else {
                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",PARA file--fileLen="
                                    + file_size);
                        }
                    } else if (str.contains("FONT")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is FONT file");
                    } else if (str.contains("USCFG")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is USCFG file");

                    } else if (str.contains("DBCFG")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is DBCFG file");
                    } else if (str.contains("PMPT")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is PROMPT file");
                    } else if (str.contains("BTFW")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is BTFW file");
                    } else if (str.contains("GM")) {
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is GM file");
                    } else {
                        BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",no surport type--0");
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
                                    dlCallback.onDownloadError(-2);
                                }
                            }
                        }.start();
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i=" + 0 + ",UnsupportedEncodingException--11");
                }

                // Frames are 4096 bytes, rounded up. For example, 5000 bytes need (5000+4095)/4096
                // = 2 frames, and 8192 bytes need exactly 2.
                singleFileTotalFrame = (file_size + 4096 - 1) / 4096;
                AllFileTotalFrame += singleFileTotalFrame;

                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",fileLen=" + file_size + ",singleFileTotalFrame=" + singleFileTotalFrame);

            }

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "AllFileTotalFrame=" + AllFileTotalFrame);

            dataArray.clear();
            // Start frame is 0x70 followed by the CRC high byte and then the low byte. For a UNS
            // image these are the bytes stored in the image, and they have already been checked
            // against the computed CRC.
            dataArray.add((byte) 0x70);
            dataArray.add((byte) uns_CRC16_hi);
            dataArray.add((byte) uns_CRC16_low);
            downloadSendFramFlag = true;
            needWaitDataTimeout = false;
            int transResult = downloadSendData(dataArray, 1000);
            if (transResult < 0) {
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
                            // Error code -11 is reported when the device was closed during the
                            // send, and -3 for any other send failure.
                            if(!mOpenState) {
                                dlCallback.onDownloadError(-11);
                            }
                            else {
                                dlCallback.onDownloadError(-3);
                            }

                        }
                    }
                }.start();
                return;
            }

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");

            // Waits up to 10 s for another thread to open the condition and set mDownloadState.
            // close() re-arms it for the next wait. If the wait runs out with the state unchanged
            // (still DOWNLOAD_START), the default branch ends the download. None of these branches
            // reports to the callback.
            mDownLoadCondition.block(10000);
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
                    return;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return;
                default:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return;
            }

            // Second pass re-reads the table, which the first pass has already range-checked, and
            // sends each file in table order.
            for (int i = 0; i < fileNum; i++) {
                file_offset = (dataBytes[i * 32 + 128 + 3] * 0x01000000 & 0xff000000)
                        + (dataBytes[i * 32 + 128 + 2] * 0x010000 & 0x00ff0000)
                        + (dataBytes[i * 32 + 128 + 1] * 256 & 0x0000ff00) + (dataBytes[i * 32 + 128 + 0] & 0x000000ff);
                file_size = (dataBytes[i * 32 + 128 + 7] * 0x01000000 & 0xff000000)
                        + (dataBytes[i * 32 + 128 + 6] * 0x010000 & 0x00ff0000)
                        + (dataBytes[i * 32 + 128 + 5] * 256 & 0x0000ff00) + (dataBytes[i * 32 + 128 + 4] & 0x000000ff);

                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",fileOffSet=" + file_offset + ",fileLen="
                        + file_size);

                byte[] fileData = new byte[file_size];

                for (int j = file_offset; j < (file_offset + file_size); j++) {
                    fileData[j - file_offset] = dataBytes[j];
                }

                for (int j = 0; j < 16; j++) {
                    fileInfo[j] = fileData[j];
                }

                // Reset for every entry so a decoding failure cannot carry over the previous
                // entry's type.
                fileType1 = -1;
                try {
                    str = new String(fileInfo, new String("UTF-8"));
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",fileTypeString=" + str);

                    if (str.contains("CTRL")) {
                        fileType1 = 0;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is CTRL file");
                    } else if (str.contains("USER")) {
                        fileType1 = 1;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is USER file");
                    } else if (str.contains("PAR")) {
                        fileType1 = 2;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is PARA file");
                        if (file_size > 8192) {
                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",PARA file--fileLen=" + file_size
                                    + ",set it to 8192");
                            file_size = 8192;
                        } else {
                            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",PARA file--fileLen="
                                    + file_size);
                        }
                    } else if (str.contains("FONT")) {
                        fileType1 = 4;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is FONT file");
                    } else if (str.contains("USCFG")) {
                        fileType1 = 5;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is USCFG file");

                    } else if (str.contains("DBCFG")) {
                        fileType1 = 6;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is DBCFG file");
                    } else if (str.contains("PMPT")) {
                        fileType1 = 7;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is PROMPT file");
                    } else if (str.contains("BTFW")) {
                        fileType1 = 8;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is BTFW file");
                    } else if (str.contains("GM")) {
                        fileType1 = 9;
                        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is GM file");

                    } else {
                        BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",no surport type--0");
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
                                    dlCallback.onDownloadError(-2);
                                }
                            }
                        }.start();
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",UnsupportedEncodingException--11");
                }

                // PARA files are sent truncated to the capped size. Other types are sent whole.
                if (fileType1 == 2) {
                    byte[] fileData1 = new byte[file_size];

                    for (int j = 0; j < file_size; j++) {
                        fileData1[j] = fileData[j];
                    }

                    int ret = downLoadSingleFile(fileData1, fileType1, file_size);

                    if (ret != 0) {
                        // Stopping here leaves successNum below fileNum, so the failure branch at
                        // the end runs and no finish frame is sent.
                        break;
                    }
                } else {
                    int ret = downLoadSingleFile(fileData, fileType1, file_size);

                    if (ret != 0) {
                        break;
                    }
                }

                // Advances by the frames of this file so that progress counts against
                // AllFileTotalFrame across all files in the bundle.
                currentDownloadFrame += (file_size + 4096 - 1) / 4096;
                successNum++;

            }

        } else {

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + " not uns file");

            CRC16 crc16 = new CRC16();
            int data_CRC16, data_CRC16_low = 0, data_CRC16_hi = 0;
            // For a single file, the CRC covers the whole image, including its 16-byte header.
            data_CRC16 = crc16.getCrc(dataBytes);
            data_CRC16_low = (int) (0x000000ff & data_CRC16);
            data_CRC16_hi = (int) (0x000000ff & (data_CRC16 >> 8));

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "0x70+crc-- data_CRC16 = " + (data_CRC16 & 0xffff) + ",data_CRC16_hi=" + data_CRC16_hi + ",data_CRC16_low="
                    + data_CRC16_low);
            dataArray.clear();
            dataArray.add((byte) 0x70);
            dataArray.add((byte) data_CRC16_hi);
            dataArray.add((byte) data_CRC16_low);

            downloadSendFramFlag = true;

            needWaitDataTimeout = false;

            int transResult = downloadSendData(dataArray, 1000);
            if (transResult < 0) {
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed-");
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
                            if(!mOpenState) {
                                dlCallback.onDownloadError(-11);
                            }
                            else {
                                dlCallback.onDownloadError(-3);
                            }
                        }
                    }
                }.start();
                return;
            }

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");

            mDownLoadCondition.block(10000);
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
                    return;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return;
                default:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return;
            }

            currentDownloadFrame = 0;

            isUnsFileDownload = false;
            // A single PARA file is cut to its first 8192 bytes, header included. The frame count
            // is based on that cut size.
            if (fileType == 2) {
                int temp_file_size = 0;
                // PARA files are sent with at most 8192 bytes
                if (fileDataSize > 8192) {
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "PARA file--size=" + fileDataSize + ",set it to 8192");
                    temp_file_size = 8192;
                } else {
                    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "PARA file--fileLen=" + fileDataSize);
                    temp_file_size = fileDataSize;
                }
                AllFileTotalFrame = (temp_file_size + 4096 - 1) / 4096;
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "AllFileTotalFrame=" + AllFileTotalFrame);

                byte[] fileData = new byte[temp_file_size];

                for (int i = 0; i < temp_file_size; i++) {
                    fileData[i] = dataBytes[i];
                }
                int ret = downLoadSingleFile(fileData, fileType, temp_file_size);
                if (ret != 0) {
                    // Zeroing successNum makes it differ from fileNum (1), so the finish frame is
                    // skipped.
                    successNum = 0;
                } else {
                    successNum++;
                }
                fileNum = 1;

            } else {
                AllFileTotalFrame = (fileDataSize + 4096 - 1) / 4096;
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "AllFileTotalFrame=" + AllFileTotalFrame);

                int ret = downLoadSingleFile(dataBytes, fileType, fileDataSize);

                if (ret != 0) {
                    successNum = 0;
                } else {
                    successNum++;
                }
                fileNum = 1;
            }
        }

        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileNum=" + fileNum + ",i=" + successNum);

        // Finish frame is sent only when every file succeeded. In the UNS path with fileNum 0,
        // this holds immediately and only the start and finish frames are sent.
        if (successNum == fileNum) {
            dataArray.clear();
            for (int temp = 0; temp < downloadFinishData.length; temp++) {
                dataArray.add(downloadFinishData[temp]);
            }

            downloadSendFramFlag = true;

            needWaitDataTimeout = false;

            int transResult = downloadSendData(dataArray, 1000);
            if (transResult < 0) {
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                // If the receive side has already set DOWNLOAD_ERROR, no callback is raised here.
                // Only a send failure in any other state reports -11 or -100.
                if (mDownloadState == DownLoadState.DOWNLOAD_ERROR) {
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                } else {
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    new Thread() {
                        @Override
                        public void run() {
                            if (dlCallback != null) {
                                if(!mOpenState) {
                                    dlCallback.onDownloadError(-11);
                                }
                                else {
                                    dlCallback.onDownloadError(-100);
                                }
                            }
                        }
                    }.start();
                }
                return;
            }

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");

            mDownLoadCondition.block(10000);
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
                    return;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return;
                default:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return;
            }

            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "Download successful");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            // Completion is reported on a new thread, so closeResource() below may run before or
            // after the callback.
            new Thread() {
                @Override
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadComplete();
                    }
                }
            }.start();
            // Resources are released only on full success. Failure exits leave them as they are.
            closeResource();
        } else {
            // Failure is reported only through the log. No callback is raised on this path.
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "Download failed--" + successNum + " files downloaded");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            return;
        }
    }

}
