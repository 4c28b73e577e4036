/*
 * Sends a file to a connected device over a duplex link as a series of request/reply steps, and
 * reports the result only through DownloadCallback, each event fired on a new thread. downLoad
 * probes with the new-protocol handshake and then runs either downLoad_Abroad, which streams the
 * whole file in 4096-byte sectors, or downLoad_old, which checks the file type, splits UNS
 * containers into sub-files and sends each one through downLoadSingleFile. downLoad_cfg first
 * trims a container with unsFileFilter to the sub-files that match a hardware config string. Each
 * step fills the shared dataArray, calls exchangeData with this object as the callback, then
 * blocks on mSendOkCondition and mDataReadCondition. The callbacks post messages to a Looper
 * thread that fills downloadRcvData, records error and opens the conditions, so that thread must
 * run before the first exchange and be quit on every exit.
 */
package com.alnolix.download;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.CRC16;
import com.alnolix.emv.comm.api.CommunicationCallBack;
import com.alnolix.emv.comm.api.CommunicationManagerBase;
import com.alnolix.emv.comm.api.DownloadCallback;
import com.alnolix.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance runs one download at a time. dataArray, downloadRcvData, downloadRcvLen, error and
 * both condition variables are shared by every step and reset before each exchange, so two
 * overlapping calls on the same instance would read each other's replies.
 */
public class download implements CommunicationCallBack {

	private static final String DEBUG_TAG = "download";
	private static final String libVersion = "V1.0.3.0725";

	/**
	 * Read only at the start of each downLoad overload. When true, the first overload probes with
	 * the new handshake, and the hardcfg overload declines to run.
	 */
	private boolean bAbroadVersion = true;// true: try the handshake of the new protocol first, false: old protocol only
	
	/**
	 * Both protocols count progress and resume points in units of this size. A 5000-byte file is
	 * ceil(5000/4096) = 2 frames, and the frame index goes into the first two bytes of every chunk
	 * header.
	 */
	private final int SECTOR_SIZE = 4096; //sector size of one frame
	private final int BULK_SIZE = 1024;	//bulk size for each transaction

	/**
	 * file type
	 */
	public final static int CTRL = 0x00;
	/**
	 * These codes only select a branch. downLoadSingleFile maps each one to a different second
	 * byte of its 0x50 request, so the numbers here are never sent as they are.
	 */
	public final static int USER = 0x01;
	public final static int PARA = 0x02;
	public final static int UNS = 0x03;
	public final static int FONT = 0x04;
	public final static int USCFG = 0x05;
	public final static int DBCFG = 0x06;
	public final static int PROMPT = 0x07;
	public final static int BTFW = 0x08;
	public final static int GM = 0x09;
	/**
	 * Chosen only when the path ends in NLP or nlp; the file header is not examined in that case.
	 */
	public final static int NEWLAND = 0x32;
	
	/** download to newland device or not */
	private final int DOWNLOAD_VENDOR_INGENICO = 0;// Ingenico vendor = 0
	private final int DOWNLOAD_VENDOR_NEWLAND = 1;// NewLand vendor = 1
	/**
	 * Set again at the start of downLoad_old(String) and downLoad_cfg from the path suffix, then
	 * read by downLoad_old(byte[]) to decide whether the 16-byte header is parsed.
	 */
	private int downloadVendor = DOWNLOAD_VENDOR_INGENICO;

	/**
	 * callback for Download Event/Error
	 */
	private DownloadCallback dlCallback_temp=null;
	

	/**
	 * Communication Callback
	 */
	private CommunicationCallBack  cmCallback_temp=null;

	/**
	 * byte arrays for download data
	 */
	private List<Byte> dataArray = new ArrayList<Byte>();

	/**
	 * Receive data buffer
	 */
	private byte[] downloadRcvData = new byte[512];

	/**
	 * wait events
	 */
	private ConditionVariable mDataReadCondition = null;
	/**
	 * Both conditions are created fresh for each download and opened only on the handler thread.
	 * Every wait is followed by close(), so an open left by one step cannot satisfy the next
	 * step's wait. A signal that arrives before block() still counts, because the open state
	 * persists until closed.
	 */
	private ConditionVariable mSendOkCondition = null;

	private notifyEventThread mNotifyEventThread = null;
	/**
	 * Null whenever no download is running; onSendOK, onReceive and onError drop their event in
	 * that case.
	 */
	private Handler mNotifyEventHandler = null;
	/**
	 * message type of event notify
	 */
	private static final int SEND_OK = 1;
	private static final int DATA_READ = 2;
	private static final int ERROR_HAPPEN = 3;
	/**
	 * Nonzero after onError until a download entry or the old-protocol fallback sets it back to 0.
	 * Every wait treats a nonzero value as failure even when the condition did open.
	 */
	private int error = 0;
	
	/**
	 * Negative codes passed to onDownloadError. DOWNLOAD_ERROR_SUSPEND_OK also arrives through
	 * onDownloadError, although it marks a pause that worked.
	 */
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE = -1;
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS = -2;
	public static final int DOWNLOAD_ERROR_HANDSHARK_FAILED = -3;
	public static final int DOWNLOAD_ERROR_FILEPATH_WRONG = -4;
	public static final int DOWNLOAD_ERROR_FILE_OPERATE_FAILED = -5;
	public static final int DOWNLOAD_ERROR_DEVICE_NOT_OPEN = -6;
	public static final int DOWNLOAD_ERROR_IS_DOWNLOADING_STATE = -7;
	public static final int DOWNLOAD_ERROR_NO_RESPOND_ACK = -8;
	public static final int DOWNLOAD_ERROR_WRONG_FRAM = -9;
	public static final int DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE = -10;
	public static final int DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED = -11;
	public static final int DOWNLOAD_ERROR_HANDSHARK_TIMEOUT = -12;
	public static final int DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR = -13;
	public static final int DOWNLOAD_ERROR_SUSPEND_OK = -14;
	public static final int DOWNLOAD_ERROR_SUSPEND_FAILED = -15;
	public static final int DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED = -16;
	public static final int DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX = -17;
	public static final int DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE = -18;
	public static final int DOWNLOAD_ERROR_UNKNOWN_ERROR = -100;
	
	/**
	 * Set by the handler to the reply length, capped at 512. Only the new-protocol handshake in
	 * downLoad reads it.
	 */
	private int downloadRcvLen = 0;
	private boolean bDownloadClear = false;//false: continue download, default; true: clear before download
	/**
	 * Set from cancelDownload and read before each chunk, but only by downLoad_Abroad. It is reset
	 * to false after the pause request has been answered or has failed.
	 */
	private boolean bDownloadSuspend = false;
	
	/**
	 * Final command of both protocols. downLoad_Abroad expects 0x60 0x05 back, while downLoad_old
	 * only waits for the send to complete.
	 */
	private byte[] downloadFinishData = { 0x60, 0x55, 0x55, 0x55, 0x55 };

	/** for uns file download, flag */
	private boolean isUnsFileDownload = false;
	/**
	 * Denominator for old-protocol progress. It is the sum of ceil(len/4096) over every sub-file
	 * (PARA lengths capped at 8192), or the frame count of a single file.
	 */
	private int AllFileTotalFrame = 0;
	/**
	 * Frames of sub-files already finished in the current container. It is added to the local
	 * frame index so that progress runs across sub-files.
	 */
	private int currentDownloadFrame = 0;

	/**
	 * These fields pass the frame index and total to the progress threads, because an anonymous
	 * Thread can only capture effectively final locals and the loop index keeps changing. Each
	 * thread reads the fields when it runs.
	 */
	private int tempValue1 = 0;
	private int tempValue2 = 0;

	/**
	 * Per-chunk wait during data transfer, chosen on each call to downLoad. Handshake steps use
	 * fixed waits of 3000 or 10000 ms instead.
	 */
	private int sendTimeout = 3000;


	
	public download(){
	}
	
	/**
	 * calculate RC
	 * 
	 * @param rawData
	 *            raw data for calculating RC
	 * @param offset
	 *            start offset
	 * @param send_len
	 *            data length
	 * @return RC byte value
	 */

	private static byte CalRC(byte[] rawData, int offset, int send_len) {
		// XOR of the bytes in [offset, offset + send_len), stopping at the end of the array if the
		// length runs past it. Example: 0x01 ^ 0x02 ^ 0x04 = 0x07; a range with no bytes gives 0.
		// It is used only to append the checksum byte to USB chunks in downLoad_Abroad.
		int RC = 0;
		for (int i = offset; (i < rawData.length) && (i < (offset + send_len)); i++) {
			RC = RC ^ rawData[i];
		}
		return (byte) RC;
	}

	/**
	 * request to suspend the running download
	 */
	public void cancelDownload() {
		// Only sets a flag. The pause itself happens on the download thread at its next chunk
		// boundary, only in the new-protocol path. The result arrives as DOWNLOAD_ERROR_SUSPEND_OK
		// or DOWNLOAD_ERROR_SUSPEND_FAILED.
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "set bDownloadSuspend = true");
		bDownloadSuspend = true;
	}

	/**
	 * Same as downLoad, except that downLoad_Abroad first asks the device to clear its buffer
	 * instead of resuming. The flag is set only for the length of this blocking call and is
	 * cleared afterwards whatever the outcome.
	 */
	public void newDownload(CommunicationManagerBase mManager, String pathName,
			DownloadCallback dlCB,boolean isUsb) {
	    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "set bDownloadClear = true");
		bDownloadClear = true;
		downLoad(mManager, pathName,dlCB,isUsb);
	    bDownloadClear = false;
	}

	/**
	 * Blocks the calling thread until the download ends or fails; every outcome goes to dlCB on a
	 * new thread. It checks the connection and duplex mode, starts the notify thread, sends the
	 * single byte 0x80 and picks the protocol from the answer. A reply of at least 2 bytes that
	 * passes the check goes to downLoad_Abroad. An onError during the wait, or no reply within
	 * 3000 ms, goes to downLoad_old. A shorter reply fails the handshake.
	 */
	public void downLoad(CommunicationManagerBase mManager, String pathName,DownloadCallback dlCB,boolean isUsb)
	{
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "downLoad(mManager, path, dlCB) begin");
		dlCallback_temp=dlCB;
		// Saved so that every return path below can hand it back to the manager with setCallBack.
		cmCallback_temp=mManager.getCallBack();
		if (!mManager.isConnected()) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "device is not open");
			// The error is posted from a new thread, so the callback runs after or alongside this
			// return rather than inside the caller's stack.
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
					}
				}
			}.start();
			mManager.setCallBack(cmCallback_temp);
			return;
		}
		
		// communication mode 1 is the duplex mode
		if (mManager.getCommunicationMode() != 1) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "Communication Mode is not MODE_DUPLEX");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX);
					}
				}
			}.start();
			mManager.setCallBack(cmCallback_temp);
			return;
		}
		
		// The audio jack link gets 25000 ms per data chunk and every other channel 3000 ms. The
		// value is kept in a field so that downLoad_Abroad and downLoadSingleFile pick it up.
		if (mManager.getDeviceCommunicationChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
			sendTimeout = 25000;
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "sendTimeout="+sendTimeout);
		}else{
			sendTimeout = 3000;
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "sendTimeout="+sendTimeout);
		}
		
		int sendRet;
		// Cleared here so that an error left over from an earlier download does not fail the first
		// wait.
		error = 0;
		// Fresh conditions start closed, so an open left by a previous run cannot release the
		// first wait of this one.
		mDataReadCondition = new ConditionVariable();
		mSendOkCondition = new ConditionVariable ();
		//create receiveDataThread
		BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "creat receiveDataThread");
		mNotifyEventThread = new notifyEventThread();
		mNotifyEventThread.start();
		// an answer that arrives before the handler exists would be dropped
		mNotifyEventThread.handlerReady.block();
				
		if(!bAbroadVersion){
		 BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "bAbroadVersion=false,old protocal");
		 downLoad_old(mManager, pathName,dlCB);
		 exitNotifyEventThread();
		 mManager.setCallBack(cmCallback_temp);
		 return;
		}
		
		// handshake of the new protocol, falls back to the old protocol
		dataArray.clear();
		dataArray.add((byte) 0x80);

		// downloadRcvData is zeroed before every request, so bytes from an earlier, longer reply
		// cannot satisfy the checks made on this request's answer.
		for (int i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}
		downloadRcvLen = 0;
		// On USB the return value of exchangeData decides success. Other channels wait up to 3000
		// ms for onSendOK, which onError also releases with error set.
		sendRet = mManager.exchangeData(dataArray, 3000,this);
		if(!isUsb)
		{
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition block");
			boolean bOK = mSendOkCondition.block(3000);
			mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition close");

			// The posted thread maps error code 20 to DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED. Any
			// other failure, including a plain timeout with error still 0, becomes
			// DOWNLOAD_ERROR_HANDSHARK_FAILED.
			if((!bOK)||(error != 0))
			{
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "onSendOk not called,failed...");
				exitNotifyEventThread();
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							// error code 20 is reported when the link is lost
							if(error == 20)
							{
								dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
							}else{
								dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
							}
						}
					}
				}.start();
				mManager.setCallBack(cmCallback_temp);
				return;
			}
		}else{
			if(sendRet != 0)
			{
			    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+"onSendOk failed...");
				exitNotifyEventThread();
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							if(error == 20)
							{
								dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
							}else{
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
							}
						}
					}
				}.start();
				mManager.setCallBack(cmCallback_temp);
				return ;
			}
		}
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDataReadCondition block");
		// This wait decides the protocol. True with error 0 means a reply arrived, true with error
		// set means onError woke it, and false means nothing arrived within 3000 ms.
		boolean bRet = mDataReadCondition.block(3000);
		mDataReadCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDataReadCondition close");

		byte tmprcv1 ;
		byte tmprcv2 ;

			if (bRet) { //receive ACK
				if (error == 0) {

					// Fewer than 2 bytes cannot hold the two-byte answer checked below.
					if (downloadRcvLen >= 2) {
					} else {
						BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+ "downloadRcvLen<2");
						exitNotifyEventThread();
						new Thread() {
							public void run() {
								if (dlCallback_temp != null) {
									dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
								}
							}
						}.start();
						mManager.setCallBack(cmCallback_temp);
						return;
					}

					tmprcv1 = downloadRcvData[0];
					tmprcv2 = downloadRcvData[1];
					if ((tmprcv1 != 0x80) && (tmprcv2 != 0x01)) {
						BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+ "(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
						exitNotifyEventThread();
						new Thread() {
							public void run() {
								if (dlCallback_temp != null) {
									dlCallback_temp
											.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
								}
							}
						}.start();
						mManager.setCallBack(cmCallback_temp);
						return;
					}

					// downLoad_Abroad reports its own outcome through dlCB. This method only quits
					// the notify thread and restores the manager's callback afterwards.
					downLoad_Abroad(mManager, pathName,dlCB,isUsb);
					exitNotifyEventThread();
					mManager.setCallBack(cmCallback_temp);
					return;

				} else {
					BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+ "old protocal");
					// Reset so that the error which ended the handshake wait does not fail the
					// first wait of the old protocol.
					error = 0;
					downLoad_old(mManager, pathName,dlCB);
					exitNotifyEventThread();
					mManager.setCallBack(cmCallback_temp);
					return;
				}
		   }else{
			   BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+ "old protocal");
			   // No answer within 3000 ms is taken as a device that only speaks the old protocol.
			   downLoad_old(mManager, pathName,dlCB);
			   exitNotifyEventThread(); 
			   mManager.setCallBack(cmCallback_temp);   
		   }
	}
	
	
	/**
	 * Entry for the hardware-configuration variant. It runs downLoad_cfg only when bAbroadVersion
	 * is false; otherwise it logs and returns without any callback. It does not read or restore
	 * the manager's callback.
	 */
	public void downLoad(CommunicationManagerBase mManager, String pathName,DownloadCallback dlCB, String hardcfg) 
	{
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "downLoad(mManager, path, dlCB, hardcfg) begin");
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "filePath="+pathName+",hardcfg="+hardcfg);
		dlCallback_temp=dlCB;
		
		if (!mManager.isConnected()) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "device is not open");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
					}
				}
			}.start();
			return;
		}
		
		// communication mode 1 is the duplex mode
		if (mManager.getCommunicationMode() != 1) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "Communication Mode is not MODE_DUPLEX");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX);
					}
				}
			}.start();
			return ;
		}
		
		if (mManager.getDeviceCommunicationChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
			sendTimeout = 25000;
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "sendTimeout="+sendTimeout);
		}else{
			sendTimeout = 3000;
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "sendTimeout="+sendTimeout);
		}
		
		error = 0;
		mDataReadCondition = new ConditionVariable();
		mSendOkCondition = new ConditionVariable ();
		//create receiveDataThread
		BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "creat receiveDataThread");
		mNotifyEventThread = new notifyEventThread();
		mNotifyEventThread.start();
				
		if(!bAbroadVersion){
	         BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "bAbroadVersion=false,old protocal");
	         downLoad_cfg(mManager, pathName,dlCB,hardcfg);
			exitNotifyEventThread();
			return ;
		}
		
		// With the new protocol enabled this overload stops here, but the notify thread is still
		// quit so that it does not outlive the call.
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "no support");
		exitNotifyEventThread();

	}
	
	/**
	 * download an UNS file with the new protocol
	 * 
	 * @param mManager
	 *            handler for remote device communication and
	 *            asynchronous Event handle
	 * @param pathName
	 *            download file path name
	 * @param dlCB
	 *            callback for download events
	 * @param isUsb
	 *            if Communication Channel is usb , true, otherwise false
	 */		
	private void downLoad_Abroad(CommunicationManagerBase mManager, String pathName,DownloadCallback dlCB,boolean isUsb) {
		// Sequence: read the whole file and require "-UNS" in its first 16 bytes, then optionally
		// clear the device (0x30 0x43, expect 0x30 0x05). Next it sends 0x70 with the CRC and
		// 4-byte size and reads back the device's stored CRC and frame number. On USB it queries
		// 0x06 0x46 0x10 0x04. It then sends 0x06 0x42, expects that echoed, streams the sectors
		// and finishes with downloadFinishData. Every failure posts one onDownloadError and
		// returns.
		dlCallback_temp=dlCB;
		int sendleft;
		int sendlen;
		int sendRet;
		boolean bOK;

		int i = 0;
		downloadRcvLen = 0;
		for (int j = 0; j < downloadRcvData.length; j++) {
			downloadRcvData[j] = 0;
		}

		byte[] rawFileData = null;
		int fileLen;


		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "filePath="+pathName);
		FileInputStream is = null;
		long size;

		/** open file */
		try {
			is = new FileInputStream(pathName);
		} catch (FileNotFoundException e11) {
			e11.printStackTrace();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "downLoad FileNotFoundException--1");

			dataArray.clear();
			downloadRcvLen = 0;

			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
					}
				}
			}.start();
			return;
		}

		/** get file size */
		try {
			// available() is taken as the full file length. The read below must return exactly
			// that many bytes, or the download fails with DOWNLOAD_ERROR_FILE_OPERATE_FAILED.
			size = is.available();
		} catch (IOException e11) {
			e11.printStackTrace();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "downLoad IOException--1");

			dataArray.clear();
			downloadRcvLen = 0;

			try {//close file
				is.close();
			} catch (IOException e12) {
				e12.printStackTrace();
			}

			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
					}
				}
			}.start();
			return;
		}
		
		fileLen = (int) size;

		/** transfer file to byte arrays */
		rawFileData = new byte[fileLen];

		int readLen = 0;
		/** read file */
		try {
			readLen = is.read(rawFileData);
		} catch (IOException e9) {
			e9.printStackTrace();
			BluetoothLog.e(
					DEBUG_TAG,
					Util.getMethodLine() + "is.read failed--IOException--");

			dataArray.clear();
			downloadRcvLen = 0;

			try {
				is.close();
			} catch (IOException e11) {
				e11.printStackTrace();
			}

			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
					}
				}
			}.start();
			return;
		}
		if (readLen != size) {
			BluetoothLog.e(DEBUG_TAG,
					Util.getMethodLine()+ "file size!=readLen,size=" + size + ",readLen="
							+ readLen);

			dataArray.clear();
			downloadRcvLen = 0;

			try {
				is.close();
			} catch (IOException e11) {
				e11.printStackTrace();
			}

			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
					}
				}
			}.start();
			return;
		}
		// The type check below needs 16 bytes, so shorter files are rejected as unsupported.
		if (readLen < 16) {
			BluetoothLog.e(DEBUG_TAG,
					Util.getMethodLine()+ "fileLen<16, no surport this file");

			dataArray.clear();
			downloadRcvLen = 0;

			try {
				is.close();
			} catch (IOException e11) {
				e11.printStackTrace();
			}

			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}
			}.start();
			return;
		}

		/** close file stream */
		try {
			is.close();
		} catch (IOException e11) {
			e11.printStackTrace();
			BluetoothLog.e(DEBUG_TAG,
					Util.getMethodLine() + "is.close() failed--IOException--11--");

			dataArray.clear();
			downloadRcvLen = 0;

			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
					}
				}
			}.start();
			return;
		}

		/** check file type */
		byte[] typeByteArray = new byte[16];
		// The first 16 bytes are read as text and checked only for "-UNS". Any other file type is
		// refused here, so non-UNS files can only go through the old protocol.
		for (i = 0; i < 16; i++) {
			typeByteArray[i] = rawFileData[i];
		}

		try {
			String fileTypeString = new String(typeByteArray, new String(
					"UTF-8"));
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "fileTypeString="
					+ fileTypeString);

			if (fileTypeString.contains("-UNS")) {
				BluetoothLog.w(DEBUG_TAG,
						Util.getMethodLine()+ "file is UNS file");
				
			} else {
				BluetoothLog.e(DEBUG_TAG,
						Util.getMethodLine()+ "no surport type");

				dataArray.clear();
				downloadRcvLen = 0;

				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
						}
					}
				}.start();
				return;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "UnsupportedEncodingException");
		}
		/** check file type end */
		
		if(bDownloadClear)
		{
		    // Clear request, made only after newDownload. The device must answer 0x30 0x05 within
		    // 10000 ms. Each failure also resets bDownloadClear before reporting
		    // DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED.
		    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "clear device buffer");
			dataArray.clear();
			dataArray.add((byte)0x30);
			dataArray.add((byte)0x43);
			
		    downloadRcvLen = 0;
			for (int j = 0; j < downloadRcvData.length; j++)
			{
				downloadRcvData[j] = 0;
			}
			sendRet = mManager.exchangeData(dataArray, 3000, this);
			
			if(!isUsb)
			{
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition block");
				bOK = mSendOkCondition.block(3000);
				mSendOkCondition.close();
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition close");

				if((!bOK)||(error != 0))
				{
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "onSendOk not called, failed");
					dataArray.clear();
					downloadRcvLen = 0;
					bDownloadClear = false;
					new Thread() {
						public void run() {
							if (dlCallback_temp != null) {
								dlCallback_temp
										.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
							}
						}
					}.start();
					return;
				}
			}else{
				if(sendRet != 0)
				{
				    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+"onSendOk failed");
					dataArray.clear();
					downloadRcvLen = 0;
					bDownloadClear = false;
					new Thread() {
						public void run() {
							if (dlCallback_temp != null) {																	
									dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
								}
						}
					}.start();
					return ;
				}
			}
			
			
			
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDataReadCondition block");
			// Reply waits here are 10000 ms, against 3000 ms for the onSendOK wait, giving the
			// device longer to answer than to accept the bytes.
			boolean bRet = mDataReadCondition.block(10000);
		    mDataReadCondition.close();
		    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDataReadCondition close");
		    
		    if (bRet) {
				if (error == 0) {
					if((downloadRcvData[0] == 0x30)&&(downloadRcvData[1] == 0x05))
					{
					    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "clear device buf successful");
					}else{
					    BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "clear device buf failed");
						dataArray.clear();
						downloadRcvLen = 0;
						bDownloadClear = false;
						new Thread() {
							public void run() {
								if (dlCallback_temp != null) {
									dlCallback_temp
											.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
								}
							}
						}.start();
						return;
					}
				} else {
				    BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "read data timeout");
					dataArray.clear();
					downloadRcvLen = 0;
					bDownloadClear = false;
					new Thread() {
						public void run() {
							if (dlCallback_temp != null) {
								dlCallback_temp
										.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
							}
						}
					}.start();
					return;
				}	
			} else {// time out
			    BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "read data timeout");
				dataArray.clear();
				downloadRcvLen = 0;
				bDownloadClear = false;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
						}
					}
				}.start();
				return;
			}
		}
		
		
		/** for uns files , calculate CRC */
		short CRC16Res;
		byte CRC16Res_low_byte ;
		byte CRC16Res_hi_byte ;
		
		/** for calculate uns files CRC */
		CRC16 calculatesCRC16 = new CRC16();
		// CRC16 over the whole file, header included. Its high byte goes first in the 0x70
		// request, and the device's reply is compared against it byte by byte.
		CRC16Res = calculatesCRC16.getCrc(rawFileData);
		
		// Split into two bytes: a CRC of 0x1234 gives hi 0x12 and low 0x34. The & 0xff after the
		// shift drops the sign bits that a negative short brings in.
		CRC16Res_low_byte = (byte) (CRC16Res & 0xff);
		CRC16Res_hi_byte = (byte) ((CRC16Res >> 8)&0xff);
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
				+ "cac_uns_CRC16_hi=" + (CRC16Res_hi_byte & 0xff)
				+ ",cac_uns_CRC16_low=" + (CRC16Res_low_byte & 0xff)+",cac_uns_CRC16="+(CRC16Res & 0xffff));
		/** calculate CRC end */
		
		int totalFrame = (int) ((size + SECTOR_SIZE - 1) / SECTOR_SIZE);
		
		/** 0x70 + CRC + file size */
		byte[] sendData = new byte[20];
		// totalFrame above is ceil(size / 4096). The request is 0x70, CRC hi, CRC low, then the
		// size as 4 big-endian bytes; only these 7 of the 20 bytes are sent. Example: size 5000 =
		// 0x00001388 gives 00 00 13 88.
		sendData[0] = 0x70;
		sendData[1] = CRC16Res_hi_byte;
		sendData[2] = CRC16Res_low_byte;
		sendData[3] = (byte) ((size >> 24)&0xff);
		sendData[4] = (byte) ((size >> 16)&0xff);
		sendData[5] = (byte) ((size >> 8)&0xff);
		sendData[6] = (byte) (size & 0xff);
		
		BluetoothLog.w(
				DEBUG_TAG,
				Util.getMethodLine()
						+ "size="
						+ size
						+ ",data[3]="
						+ (sendData[3] & 0xff)
						+ ",data[4]="
						+ (sendData[4] & 0xff)
						+ ",data[5]="
						+ (sendData[5] & 0xff)
						+ ",data[6]="
						+ (sendData[6] & 0xff));
	
	   dataArray.clear();
		for (int h = 0; h < 7; h++) {
			dataArray.add(sendData[h]);
		}
		
		downloadRcvLen = 0;
		for (int j = 0; j < downloadRcvData.length; j++) {
			downloadRcvData[j] = 0;
		}
		sendRet = mManager.exchangeData(dataArray, 3000,this);
		if(!isUsb)
		{
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition block");
			bOK = mSendOkCondition.block(3000);
			mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition close");

			if((!bOK)||(error != 0))
			{
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "onSendOk not called,failed");
				dataArray.clear();
				downloadRcvLen = 0;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return;
			}
			
		}else{
			if(sendRet != 0)
			{
			    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+"onSendOk failed");
				dataArray.clear();
				downloadRcvLen = 0;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
						 dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return ;
			}
		}
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDataReadCondition block");
		
		boolean bRet = mDataReadCondition.block(10000);
		mDataReadCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDataReadCondition close");

		if ((!bRet)||(error != 0)) {// time out
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "read data timeout");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return;
		}

		// The reply must start with 0x70. Bytes 1-2 hold the CRC of the file the device already
		// has, and bytes 3-4 a big-endian frame number to resume from.
		if(downloadRcvData[0] != 0x70) {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "hand shake failed,tmprcv!=0x70");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return;
		}

		boolean crcRight;
		byte rcv_CRC16_low;
		byte rcv_CRC16_hi;
		int rcvFrameHi0;
		int rcvFrameHi1;
		int rcvFrameno;

		rcv_CRC16_hi = downloadRcvData[1];
		rcv_CRC16_low = downloadRcvData[2];

		// Masking after the shift keeps only bits 8-15, so a negative byte such as 0x81 gives
		// 0x8100 and not a negative number. Example: bytes 0x00 0x03 give frame 3.
		rcvFrameHi0 = (downloadRcvData[3] << 8) & 0xff00;
		rcvFrameHi1 = downloadRcvData[4] & 0xff;
		rcvFrameno = rcvFrameHi1 + rcvFrameHi0;
		
		// The all-ones value 65535 is treated as frame 0, so nothing is skipped and every sector
		// is sent.
		if(rcvFrameno == 65535){
			rcvFrameno = 0;
		}
		
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
				+ " rcv_CRC16_hi = "+rcv_CRC16_hi+",rcv_CRC16_low="+rcv_CRC16_low+",rcvFrameno="+rcvFrameno);   

		// Resuming needs both CRC bytes to match. Sectors below rcvFrameno are then skipped;
		// otherwise every sector is sent and rcvFrameno is ignored.
		if ((CRC16Res_hi_byte == rcv_CRC16_hi) && (CRC16Res_low_byte == rcv_CRC16_low)) {
		    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + " receive crc==send crc");
			crcRight = true;
		} else {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + " receive crc!=send crc");
			crcRight = false;
		}
								
		 // USB only: an extra 0x06 0x46 0x10 0x04 request, whose reply must begin 0x06 0x46 0x05.
		 // Its failures are reported as DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED and also reset
		 // bDownloadClear.
		 if(isUsb)
          {
              BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
				+ "get usb max length");


              dataArray.clear();
              dataArray.add((byte) 0x06);
              dataArray.add((byte) 0x46);
              dataArray.add((byte) 0x10);
              dataArray.add((byte) 0x04);
              downloadRcvLen = 0;
              for (int j = 0; j < downloadRcvData.length; j++) {
                  downloadRcvData[j] = 0;
              }
              sendRet = mManager.exchangeData(dataArray,3000,this);
              if(!isUsb)
              {
                  BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition block");
                  bOK = mSendOkCondition.block(3000);
                  mSendOkCondition.close();
                  BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition close");
      
                  if((!bOK)||(error != 0))
                  {
                      BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk not called, failed");
                      dataArray.clear();
                      downloadRcvLen = 0;
                      bDownloadClear = false;
                      new Thread() {
                          public void run() {
                              if (dlCallback_temp != null) {
                                  dlCallback_temp
                                          .onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
                              }
                          }
                      }.start();
                      return;
                  }
              }else{
                  if(sendRet != 0)
                  {
                      BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk failed");
                      dataArray.clear();
                      downloadRcvLen = 0;
                      bDownloadClear = false;
                      new Thread() {
                          public void run() {
                              if (dlCallback_temp != null) {																	
                                      dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
                                  }
                          }
                      }.start();
                      return ;
                  }
              }
              
              BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+ "mDataReadCondition block");
              boolean bRet1 = mDataReadCondition.block(10000);
			  mDataReadCondition.close();
			  BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+ "mDataReadCondition close");
      
              if ((!bRet1)||(error != 0)) {// time out
                  BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "read data timeout");
                  dataArray.clear();
                  downloadRcvLen = 0;
                  bDownloadClear = false;
                  new Thread() {
                      public void run() {
                          if (dlCallback_temp != null) {
                              dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
                          }
                      }
                  }.start();
                  return;
              }
              if((downloadRcvData[0] != 0x06)||(downloadRcvData[1] != 0x46)||(downloadRcvData[2] != 0x05))
              {
                  BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "get usb max length failed");
                  dataArray.clear();
                  downloadRcvLen = 0;
                  bDownloadClear = false;
                  new Thread() {
                      public void run() {
                          if (dlCallback_temp != null) {
                              dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
                          }
                      }
                  }.start();
                  return;
              }
              BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "get usb max length successful");
          }			
		
		// Start-of-data request 0x06 0x42. The device must echo those two bytes within 10000 ms,
		// or the handshake fails.
		dataArray.clear();
		dataArray.add((byte) 0x06);
		dataArray.add((byte) 0x42);

		downloadRcvLen = 0;
		for (int j = 0; j < downloadRcvData.length; j++) {
			downloadRcvData[j] = 0;
		}
		
		sendRet = mManager.exchangeData(dataArray, 3000, this);
		if(!isUsb)
		{
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition block");
			bOK = mSendOkCondition.block(3000);
			mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition close");

			if((!bOK)||(error != 0))
			{
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "onSendOk not called, failed");
				dataArray.clear();
				downloadRcvLen = 0;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return;
			}
		}else{
			if(sendRet != 0)
			{
			    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+"onSendOk failed");
				dataArray.clear();
				downloadRcvLen = 0;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
					    	dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
							}
					}
				}.start();
				return ;
			}
		}
        
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDataReadCondition block");
		
		bRet = mDataReadCondition.block(10000);
		mDataReadCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDataReadCondition close");

		if (bRet)
		{ // received ack
			if (error == 0) {
				if((downloadRcvData[0] == 0x06)&&(downloadRcvData[1] == 0x42)){
					//ok for nothing
				}else{
				    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+"hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
					dataArray.clear();
					downloadRcvLen = 0;
					new Thread() {
						public void run() {
							if (dlCallback_temp != null) {
								dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
							}
						}
					}.start();
					return;
				}
			} else {
			    BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "read data timeout");
				dataArray.clear();
				downloadRcvLen = 0;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return;
			}	
		} else {// time out
		    BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "read data timeout");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return;
		}

		// 100 ms pause before the first data chunk. An interrupt of this thread ends the download
		// with DOWNLOAD_ERROR_UNKNOWN_ERROR.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "downLoad IOException");

			dataArray.clear();
			downloadRcvLen = 0;

			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}
			}.start();
			return;
		}

		sendlen = 0;
		sendleft = (int) size;

		int totalFrameLen;
		// USB sends each 4096-byte sector as one chunk, and other channels as four 1024-byte
		// chunks. The inner loop over j therefore runs SECTOR_SIZE / totalFrameLen times per
		// sector.
		if(isUsb)
		{
		  totalFrameLen = 4096;
		}else
		{
		  totalFrameLen = 1024;//each transform
		}
		byte[] data = new byte[totalFrameLen];//data load
		// Five extra bytes: 4 header bytes plus the XOR byte that only USB chunks carry.
		byte[] sendData1= new byte[totalFrameLen+5];//transfer data = data load + fream header + fream length
		int realsize;
		int h;
		
		// The outer loop runs once per sector i, the inner loop over the chunks within it. sendlen
		// and sendleft advance for every chunk, skipped or sent, so the file offset stays in step
		// with i.
		for (i = 0; i < totalFrame; i++)
		{
		    BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"totalFrame="+totalFrame+",rcvFrameno="+rcvFrameno+",i="+i);						
		    for (int j = 0; j < SECTOR_SIZE; j += totalFrameLen)						
		    {
			   // The suspend flag is checked before every chunk, skipped ones included. After the
			   // pause exchange the method returns in both cases, and the result goes out through
			   // onDownloadError.
			   if(bDownloadSuspend)//download suspend
			   {
			            if(downloadSuspend_internal(mManager) ==  0)//receive ack
		    	        {            	                				  
	                        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+" downLoadSuspend ok");
			                new Thread() {
					            public void run() {
						        if (dlCallback_temp != null) {
							       dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_SUSPEND_OK);
						       }
					            }
				            }.start();				                	
		                }else
		                {                	
		                	BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "downLoadSuspend failed");
		                	new Thread() {
					        public void run() {
						      if (dlCallback_temp != null) {
							      dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_SUSPEND_FAILED);
						      }
					        }
				        }.start();	
		                }
		                // Clearing the flag here lets a later download on this instance run
		                // without stopping at once.
		                dataArray.clear();
	    	            downloadRcvLen = 0;	
	    	            bDownloadSuspend = false;
						return;
			    }

                /** begin transfer */
	            if (sendleft > totalFrameLen) {
		           h = totalFrameLen;
	            } else {
		           h = sendleft;
	            }
	            BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"h=0,sendLen=" + sendlen+",sendLeft="+sendleft);
	            for (int e = 0; e < h; e++) {
		           data[e] = rawFileData[sendlen+e];				
	            }
                
	            if(isUsb)
	            {
	               // realsize is the chunk length on the wire: 4 header bytes plus h payload
	               // bytes, plus one XOR byte on USB. Example: h = 4096 on USB gives 4101.
	               realsize = h+5;
	            }else
	            {
	               realsize = h+4;
	            }
                
	            sendlen += h;
                sendleft = (int) size - sendlen;
	        
               // with a matching CRC the frames the device already has are skipped
               if((!crcRight)||(i>=rcvFrameno))
               {
                    // Header bytes 0-1 carry the sector index big-endian; sector 300 gives 0x01
                    // 0x2C.
                    sendData1[0] = (byte) (i/256);
                    sendData1[1] = (byte) (i%256);	

                    int lastFlag;
                    // Bit 0x80 marks the last chunk of a sector: the chunk at j = 4096 -
                    // totalFrameLen, or any chunk shorter than totalFrameLen. On a 1024-byte
                    // channel the chunk at j = 3072 is last, and a 904-byte remainder is last too.
                    if((j==SECTOR_SIZE-totalFrameLen)||(h<totalFrameLen))
                    {
                        lastFlag = 0x80;
                    }else{
                        lastFlag = 0x00;
                    }
                    // On USB, bytes 2-3 hold the length minus one, with the flag added to the high
                    // byte. Example: realsize 4101 gives 4100 = 16 * 256 + 4, so 0x90 and 0x04.
                    // Other channels send only the flag and a zero.
                    if(isUsb)
                    {
                        sendData1[2] = (byte) (lastFlag+(realsize-1)/256);
                        sendData1[3] = (byte) ((realsize-1)%256);
                    }else{
                        sendData1[2] = (byte) lastFlag;
                        sendData1[3] = 0;
                    }
                    BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"sendData[2]=" + (int)sendData1[2]+",sendData[3]="+(int)sendData1[3]+",realsize="+realsize);
		        
                    System.arraycopy(data, 0, sendData1, 4, h);
		        
                    if(isUsb)
                    {
                        // The checksum covers header and payload, realsize - 1 bytes, and fills
                        // the last slot.
                        sendData1[realsize-1] = CalRC(sendData1,0,realsize-1);
                    }
		        
                    dataArray.clear();
                    for (int k = 0; k < realsize; k++) {
                        dataArray.add(sendData1[k]);
                    }
		
                    // Each chunk waits up to sendTimeout. On USB the return value replaces the
                    // onSendOK wait, and each chunk must then get a 0x06 0x05 reply before the
                    // next is sent.
                    sendRet = mManager.exchangeData(dataArray,sendTimeout,this);
                    if(!isUsb)
                    {
                        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition block");
                        bOK = mSendOkCondition.block(sendTimeout);
                        mSendOkCondition.close();
                        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition close");

                        if((!bOK)||(error != 0))
                        {
                            BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "onSendOk not called, failed");
                            dataArray.clear();
                            downloadRcvLen = 0;
                            new Thread() {
                                public void run() {
                                    if (dlCallback_temp != null) {
                                        dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                                    }
                                }
                            }.start();
                            return;
                        }
                    }else{
                        if(sendRet != 0)
                        {
                            BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+"onSendOk failed");
                            dataArray.clear();
                            downloadRcvLen = 0;
                            new Thread() {
                                public void run() {
                                    if (dlCallback_temp != null) {
                                        dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                                    }
                                }
                            }.start();
                            return ;
                        }
                    }
	    
                    if(isUsb)
                    {
                        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDownLoadCondition block");
                        bRet = mDataReadCondition.block(10000);
                        mDataReadCondition.close();
                        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDownLoadCondition close");

                        if ((!bRet)||(error != 0)) {
                            BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "DOWNLOAD_TIMEOUT");							
                            dataArray.clear();
                            downloadRcvLen = 0;
                            new Thread() {
                                public void run() {
                                    if (dlCallback_temp != null) {
                                        dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                                    }
                                }
                            }.start();
                            return;
                        }
                        if((downloadRcvData[0] != 0x06)||(downloadRcvData[1] != 0x05))
                        {
                            BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "download failed,downloadRcvData[0](0x"+Integer.toHexString(downloadRcvData[0])+")!=0x06||downloadRcvData[1](0x"+Integer.toHexString(downloadRcvData[1])+")!=0x05");
                            dataArray.clear();
                            downloadRcvLen = 0;
                            new Thread() {
                                public void run() {
                                    if (dlCallback_temp != null) {
                                        dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                                    }
                                }
                            }.start();
                            return;
                        }
                    }
	        
                    // 30 ms pause after each sent chunk; skipped chunks have no pause.
                    try {													
                        Thread.sleep (30);												
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+ "downLoad IOException");
                        dataArray.clear();
                        downloadRcvLen = 0;
                        new Thread() {
                            public void run() {
                                if (dlCallback_temp != null) {
                                    dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                                }
                            }
                        }.start();
                        return;
                    }
               }
		    }

			// Progress is posted once per sent sector as (i + 1, totalFrame), so a resumed
			// download starts reporting at rcvFrameno + 1.
			if((!crcRight)||(i>=rcvFrameno)){
	        	tempValue1 = i;
			    tempValue2 = totalFrame;
			    new Thread()
	            {
					public void run()
					{
						if (dlCallback_temp != null) {
							dlCallback_temp.onDownloadProgress(tempValue1+1,tempValue2);
						}
					}
				}.start();
	        }
		}

		if (i != totalFrame) {
			BluetoothLog.w(DEBUG_TAG,
					Util.getMethodLine() + "Download failed--" + i
							+ " files downloaded");

			dataArray.clear();
			downloadRcvLen = 0;

			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}
			}.start();
			return;
		}
		
		// Finish command after all sectors. The device gets up to 60005 ms to answer, longer than
		// any other wait, and only 0x60 0x05 counts as success.
		dataArray.clear();
		for(i = 0;i < downloadFinishData.length;i++)
		{
		    dataArray.add(downloadFinishData[i]);
		}
		
		downloadRcvLen = 0;
		for (int j = 0; j < downloadRcvData.length; j++) {
			downloadRcvData[j] = 0;
		}
		
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "size="+size+",timeout=60000");
		sendRet = mManager.exchangeData(dataArray, 3000,this);
		
		if(!isUsb)
		{
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition block");
			bOK = mSendOkCondition.block(3000);
			mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition close");

			if((!bOK)||(error != 0))
			{
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "onSendOk not called, failed");
				dataArray.clear();
				downloadRcvLen = 0;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
						}
					}
				}.start();
				return;
			}
		}else{
			if(sendRet != 0)
			{
			    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+"onSendOk failed");
				dataArray.clear();
				downloadRcvLen = 0;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							 dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
							}
					}
				}.start();
				return ;
			}
		}
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDownLoadCondition block");
		bRet = mDataReadCondition.block(60005);
		mDataReadCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDownLoadCondition close");

		if (!bRet||(error != 0)) {// if over 60 seconds
		    BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "DOWNLOAD_TIMEOUT");									
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}
			}.start();
			return;
		}
	
		if((downloadRcvData[0] == 0x60)&&(downloadRcvData[1] == 0x05))
		{
		    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "Download successful");
            
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadComplete();
					}
				}
			}.start();
			// closeResource runs only on this success path, after the completion callback has been
			// posted; failure paths leave the manager's resources as they are.
			mManager.closeResource();
			return;
		}else{
		    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}
			}.start();
			return;
		}
	}


	/**
	 * begin download function, old protocol for compatibility
	 * @param mManager handler for remote device communication and
	 *            asynchronous Event handle
	 * @param pathName download file path name
	 */
	private void downLoad_old(CommunicationManagerBase mManager, String pathName,DownloadCallback dlCB) {
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "filePath="+pathName);
		byte[] rawFileData = null;

		// The vendor is decided by suffix alone. A path ending in NLP or nlp skips header parsing
		// and is sent with file type NEWLAND.
		downloadVendor = DOWNLOAD_VENDOR_INGENICO;//set default

		dlCallback_temp = dlCB;
		if(pathName.endsWith("NLP") || pathName.endsWith("nlp")){
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "newLand download--0");
			downloadVendor = DOWNLOAD_VENDOR_NEWLAND;
		}
		// file2Bytes returns the file bytes or a one-byte code: 1 for a missing file, 2 for any
		// later read error. The switch below maps these to the two error callbacks.
		rawFileData = file2Bytes(pathName);
		if (rawFileData.length == 1) {
			// 1: file path wrong, 2: file operation failed
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+ "downLoad FileNotFoundException");
			switch (rawFileData[0]) {
			case 1:
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
						}
					}
				}.start();
				break;
			case 2:
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
						}
					}
				}.start();
				break;
			}
			return;
		} else if (rawFileData.length < 16) {
			BluetoothLog.e(DEBUG_TAG,
					Util.getMethodLine()+ "fileLen<16, no surport this file");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}
			}.start();
			return;
		}
		// Passes the bytes to the byte-array overload, which does the type check and the transfer.
		downLoad_old(mManager,rawFileData,dlCB);
	}


	/***old protocol
	 * @param rawFileData raw data of file
	 */
	private void downLoad_old(CommunicationManagerBase mManager,byte[] rawFileData,DownloadCallback dlCB) {
		// Old-protocol transfer. A single file gets 0x70 with the file CRC, then
		// downLoadSingleFile. A UNS container has its CRC verified and the frames of all its
		// sub-files counted, then gets 0x70 with the stored CRC and one downLoadSingleFile call
		// per sub-file. Both cases end with downloadFinishData, and only the send is awaited,
		// never a reply.
		int fileLen = rawFileData.length;
		boolean bOK;

		int i = 0;
		downloadRcvLen = 0;
		for (int j = 0; j < downloadRcvData.length; j++) {
			downloadRcvData[j] = 0;
		}

		int fileType = -1;
		byte[] typeByteArray = new byte[16];
		/** check file type */
		if (downloadVendor == DOWNLOAD_VENDOR_INGENICO) {// download to
															// Ingenico device

			for (i = 0; i < 16; i++) {
				typeByteArray[i] = rawFileData[i];
			}

			// Tokens are tried in this order and the first substring found wins, so a header
			// holding both "USER" and "GM" counts as USER. "PAR" also matches any longer word that
			// contains it.
			try {
				String fileTypeString = new String(typeByteArray, new String(
						"UTF-8"));
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "fileTypeString="
						+ fileTypeString);

				if (fileTypeString.contains("CTRL")) {
					BluetoothLog.w(DEBUG_TAG,
							Util.getMethodLine()+ "file is CTRL file");
					fileType = CTRL;
				} else if (fileTypeString.contains("USER")) {
					BluetoothLog.w(DEBUG_TAG,
							Util.getMethodLine()+ "file is USER file");
					fileType = USER;
				} else if (fileTypeString.contains("PAR")) {
					BluetoothLog.w(DEBUG_TAG,
							Util.getMethodLine()+ "file is PARA file");
					fileType = PARA;
				} else if (fileTypeString.contains("-UNS")) {
					BluetoothLog.w(DEBUG_TAG,
							Util.getMethodLine()+ "file is UNS file");
					fileType = UNS;
				} else if (fileTypeString.contains("FONT")) {
					BluetoothLog.w(DEBUG_TAG,
							Util.getMethodLine()+ "file is FONT file");
					fileType = FONT;
				} else if (fileTypeString.contains("USCFG")) {
					BluetoothLog.w(DEBUG_TAG,
							Util.getMethodLine()+ "file is USCFG file");
					fileType = USCFG;
				} else if (fileTypeString.contains("DBCFG")) {
					BluetoothLog.w(DEBUG_TAG,
							Util.getMethodLine()+ "file is DBCFG file");
					fileType = DBCFG;
				} else if (fileTypeString.contains("PMPT")) {
					BluetoothLog.w(DEBUG_TAG,
							Util.getMethodLine()+ "file is PROMPT file");
					fileType = PROMPT;
				} else if (fileTypeString.contains("BTFW")) {
					BluetoothLog.w(DEBUG_TAG,
							Util.getMethodLine()+ "file is BTFW file");
					fileType = BTFW;
				} else if (fileTypeString.contains("GM")) {
					BluetoothLog.w(DEBUG_TAG,
							Util.getMethodLine()+ "file is GM file");
					fileType = GM;
				} else {// no surport type
					BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"no surport type");

					dataArray.clear();
					downloadRcvLen = 0;
					new Thread() {
						public void run() {
							if (dlCallback_temp != null) {
								dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
							}
						}
					}.start();
					return;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				BluetoothLog.e(DEBUG_TAG,
						Util.getMethodLine() + "download:UnsupportedEncodingException");
			}
			/** check file type end */
		} else if (downloadVendor == DOWNLOAD_VENDOR_NEWLAND) {
			// For an NLP path the header is never read, so the whole file is sent as one NEWLAND
			// file whatever its first bytes hold.
			fileType = NEWLAND;
		}

		int fileNum = 0;
		if (fileType == UNS) {// continue uns file check

			// Makes downLoadSingleFile report progress against the container totals; the
			// single-file branch sets it back to false.
			isUnsFileDownload = true;

			int i1 = 0, i2 = 0, i3 = 0, i4 = 0;
			// Container header as read here: CRC low at byte 16 and high at 17, sub-file count at
			// bytes 18-19 little-endian, and a directory of 32-byte entries from byte 128.
			byte uns_CRC16_low = rawFileData[16]; // low bit CRC
			byte uns_CRC16_hi = rawFileData[17]; // hi bit CRC

			// sub file number, little endian
			i1 = rawFileData[19] * 256;
			// Multiplying the signed byte by 256 and masking with 0xff00 puts the high byte in
			// place. Byte 19 = 0x01 gives 256, and byte 19 = 0xFF (-1) gives -256 & 0xff00 =
			// 0xFF00. Example: bytes 18-19 = 03 00 give fileNum 3.
			i2 = 0xff00;
			i3 = i1;
			i4 = i3 & i2;
			fileNum = ((int) rawFileData[18] & 0xff) + i4;
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
					+ "rawFileData[16]=" + rawFileData[16]+",rawFileData[17]="+rawFileData[17]+
					",rawFileData[18]="+rawFileData[18]+",rawFileData[19]="+rawFileData[19]);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
					+ "((int)rawFileData[18])&0xff=" + (((int) rawFileData[18]) & 0xff));
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "fileNum="
					+ fileNum);
			BluetoothLog.w(DEBUG_TAG,
					Util.getMethodLine() + "uns_CRC16_hi="
							+ uns_CRC16_hi + ",uns_CRC16_low="
							+ uns_CRC16_low);
			/** uns file CRC check */
			{
				int i5 = 0;
				/** for calculating uns files CRC */
				CRC16 cac_CRC16 = new CRC16();
				short CRC16Res;
				byte CRC16Res_low_byte = 0;
				byte CRC16Res_hi_byte = 0;
				
				// The CRC covers everything from byte 18 to the end (count, directory and data),
				// which is all the bytes after the stored CRC. unsFileFilter writes its CRC over
				// the same span.
				byte[] UnsCRCData = new byte[rawFileData.length - 18];
				for (i5 = 18; i5 < rawFileData.length; i5++) {
					UnsCRCData[i5 - 18] = rawFileData[i5];
				}
				CRC16Res = cac_CRC16.getCrc(UnsCRCData);
				
				CRC16Res_low_byte = (byte) (CRC16Res & 0xff);
				CRC16Res_hi_byte = (byte) ((CRC16Res >> 8)&0xff);
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
						+ "cac_uns_CRC16_hi=" + (CRC16Res_hi_byte & 0xff)
						+ ",cac_uns_CRC16_low=" + (CRC16Res_low_byte & 0xff)+",cac_uns_CRC16="+(CRC16Res & 0xffff));

				if ((CRC16Res_low_byte != uns_CRC16_low)
						|| (CRC16Res_hi_byte != uns_CRC16_hi)) {
					BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
							+ "uns CRC wrong");
					dataArray.clear();
					downloadRcvLen = 0;

					new Thread() {
						public void run() {
							if (dlCallback_temp != null) {
								dlCallback_temp
										.onDownloadError(DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR);
							}
						}
					}.start();
					return;
				}
			}
			/** check uns file CRC end */

			/** get AllFileTotalFrame for show progress */
			{
				int k = 0;
				int fileOffSet = 0;
				int subFileLen = 0;
				int singleFileTotalFrame = 0;
				// Reset here so that a previous container's totals do not carry into this one's
				// progress.
				AllFileTotalFrame = 0;
				currentDownloadFrame = 0;
				for (k = 0; k < fileNum; k++) {
					// Directory entry k starts at 128 + 32 * k, with the offset in bytes 0-3 and
					// the length in 4-7, both little-endian. Each byte is moved into place by
					// multiplication and masked, which cancels the sign of negative bytes.
					// Example: offset bytes 00 10 00 00 give 0x1000 = 4096.
					i1 = k * 32;

					// sub file offset, little endian
					fileOffSet = (rawFileData[i1 + 131] * 256 * 256 * 256 & 0xff000000)
							+ (rawFileData[i1 + 130] * 256 * 256 & 0xff0000)
							+ (rawFileData[i1 + 129] * 256 & 0xff00)
							+ (rawFileData[i1 + 128] & 0xff);

					// sub file length, little endian
					subFileLen = (rawFileData[i1 + 135] * 256 * 256 * 256 & 0xff000000)
							+ (rawFileData[i1 + 134] * 256 * 256 & 0xff0000)
							+ (rawFileData[i1 + 133] * 256 & 0xff00)
							+ (rawFileData[i1 + 132] & 0xff);
					
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "k="+k
							+ ",fileOffSet=" +fileOffSet+ ",fileLen="+subFileLen);
					
					// Each sub-file's own first 16 bytes decide its type. A token outside this
					// list fails the whole download with
					// DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS before anything is sent.
					for (i = 0; i < 16; i++) {
						typeByteArray[i] = rawFileData[i + fileOffSet];
					}

					try {
						String fileTypeString = new String(typeByteArray,
								new String("UTF-8"));
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "k="+k+",fileTypeString="
								+ fileTypeString);
						
						if (fileTypeString.contains("CTRL")) {
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k="+k+",file is CTRL file");
							
						} else if (fileTypeString.contains("USER")) {
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k="+k+",file is USER file");
							
						} else if (fileTypeString.contains("PAR")) {
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k="+k+",file is PARA file");
							
							// A PARA sub-file counts at most 8192 bytes, which is 2 frames,
							// matching the cap applied when it is sent.
							if (subFileLen > (8 * 1024)) {
								BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
										+ "k="+k+",PARA file--fileLen=" + subFileLen
										+ ",set it to 8192");
								subFileLen = 8 * 1024;
							}else{
								BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+
										"k="+k+",PARA file--fileLen=" + subFileLen);
							}
						} else if (fileTypeString.contains("FONT")) {
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "k="+k+",file is FONT file");
							
						} else if (fileTypeString.contains("USCFG")) {
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k="+k+",file is USCFG file");
							
						} else if (fileTypeString.contains("DBCFG")) {
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k="+k+",file is DBCFG file");
							
						} else if (fileTypeString.contains("PMPT")) {
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k="+k+",file is PROMPT file");
							
						} else if (fileTypeString.contains("BTFW")) {
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k="+k+",file is BTFW file");
							
						} else if (fileTypeString.contains("GM")) {
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k="+k+",file is GM file");

						} else {// no surport type
						    BluetoothLog.e(DEBUG_TAG,Util.getMethodLine() + "k="+k+",no surport type--0");

							dataArray.clear();
							downloadRcvLen = 0;
							new Thread() {
								public void run() {
									if (dlCallback_temp != null) {
										dlCallback_temp .onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
									}
								}
							}.start();
							return;
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "i=0,UnsupportedEncodingException--11");
					}
					/** check file type end */

					singleFileTotalFrame = ((subFileLen + SECTOR_SIZE - 1) / SECTOR_SIZE);
					// Ceiling division: a 5000-byte sub-file adds 2 frames, a 4096-byte one adds
					// 1, and an empty one adds 0.
					AllFileTotalFrame += singleFileTotalFrame;

					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
							+ "k="+k+",fileLen=" + subFileLen + ",singleFileTotalFrame="
							+ singleFileTotalFrame);
				}
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
						+ "AllFileTotalFrame=" + AllFileTotalFrame);
			}
			/** get AllFileTotalFrame for show progress  end */
			
			// send 0x70+CRC
			dataArray.clear();
			// Sends the CRC stored in the container, which the check above has shown equal to the
			// computed one. Only the send is awaited; no reply is read for this step.
			dataArray.add((byte) 0x70);
			dataArray.add(uns_CRC16_hi);
			dataArray.add(uns_CRC16_low);
			
			mManager.exchangeData(dataArray, 3000,this);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition block");
			bOK = mSendOkCondition.block(3000);
			mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition close");
			if (bOK && (error == 0)) {
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDownLoadCondition block");
			} else {
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "onSendOk not called, failed");
				dataArray.clear();
				downloadRcvLen = 0;

				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return;
			}

			/** download each sub file */
			for (i = 0; i < fileNum; i++) {
				// The directory is parsed again here, and the type check repeated, because the
				// send needs subFileType and the possibly capped length for each sub-file.
				int subFileHead = i * 32;
				int fileOffSet = (rawFileData[subFileHead + 131] * 256 * 256 * 256 & 0xff000000)
						+ (rawFileData[subFileHead + 130] * 256 * 256 & 0xff0000)
						+ (rawFileData[subFileHead + 129] * 256 & 0xff00)
						+ (rawFileData[subFileHead + 128] & 0xff);
				int subFileLen = (rawFileData[subFileHead + 135] * 256 * 256 * 256 & 0xff000000)
						+ (rawFileData[subFileHead + 134] * 256 * 256 & 0xff0000)
						+ (rawFileData[subFileHead + 133] * 256 & 0xff00)
						+ (rawFileData[subFileHead + 132] & 0xff);
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i=" + i
						+ ",fileOffSet=" + fileOffSet + ",fileLen=" + subFileLen);

				/** separate file data from rawFileData */
				byte[] subFileData = new byte[subFileLen];
				// Copies the sub-file out of the container using the length from the directory, so
				// offset plus length must lie inside rawFileData.
				for (int k = fileOffSet; k < fileOffSet + subFileLen; k++) {
					subFileData[k - fileOffSet] = rawFileData[k];
				}
				for (int k = 0; k < 16; k++) {
					typeByteArray[k] = subFileData[k];
				}

				int subFileType = -1;
				try {
					String fileTypeString = new String(typeByteArray,
							new String("UTF-8"));
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i="+i+",fileTypeString="
							+ fileTypeString);

					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i="+i+",file is CTRL file");
						subFileType = CTRL;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i="+i+",file is USER file");
						subFileType = USER;
					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i="+i+",file is PARA file");
						subFileType = PARA;
						// Only the first 8192 bytes of a PARA sub-file are sent; paraData below is
						// that prefix.
						if (subFileLen > (8 * 1024)) {
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
									+ "i="+i+",PARA file--fileLen=" + subFileLen
									+ ",set it to 8192");
							subFileLen = 8 * 1024;
						}else{
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+
									"i="+i+",PARA file--fileLen=" + subFileLen);
						}
					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i="+i+",file is FONT file");
						subFileType = FONT;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i="+i+",file is USCFG file");
						subFileType = USCFG;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i="+i+",file is DBCFG file");
						subFileType = DBCFG;
					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i="+i+",file is PROMPT file");
						subFileType = PROMPT;
					} else if (fileTypeString.contains("BTFW")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i="+i+",file is BTFW file");
						subFileType = BTFW;
					} else if (fileTypeString.contains("GM")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i="+i+",file is GM file");
						subFileType = GM;
					} else {// no surport type
						BluetoothLog.e(DEBUG_TAG,Util.getMethodLine() + "i="+i+",no surport type--0");

						dataArray.clear();
						downloadRcvLen = 0;
						new Thread() {
							public void run() {
								if (dlCallback_temp != null) {
									dlCallback_temp .onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
								}
							}
						}.start();
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "i="+i+",UnsupportedEncodingException--11");
				}

				if (subFileType == PARA) {
					byte[] paraData = new byte[subFileLen];
					for (int k = 0; k < subFileLen; k++) {
						paraData[k] = subFileData[k];
					}
					// A nonzero result stops the loop with i below fileNum, which is what the
					// final check uses to skip the finish command.
					if (downLoadSingleFile(mManager, paraData, subFileType, subFileLen) != 0) {
						break;
					}
				} else if (downLoadSingleFile(mManager, subFileData, subFileType, subFileLen) != 0) {
					break;
				}
				// Advances by the frames just sent, using the possibly capped length, so the next
				// sub-file's progress continues from here.
				currentDownloadFrame += (subFileLen + SECTOR_SIZE - 1) / SECTOR_SIZE;
			}
		} else {// other file
			// send 0x70+CRC
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "not uns file");

			/** for calculating other files CRC */
			CRC16 cac_CRC16 = new CRC16();
			short CRC16Res;
			byte CRC16Res_low_byte = 0;
			byte CRC16Res_hi_byte = 0;
						
			// CRC of the whole file. downLoadSingleFile computes its own CRC over the payload it
			// sends, which differs only for a PARA file cut to 8192 bytes.
			CRC16Res = cac_CRC16.getCrc(rawFileData);
			
			CRC16Res_low_byte = (byte) (CRC16Res & 0xff);
			CRC16Res_hi_byte = (byte) ((CRC16Res >> 8)& 0xff);
	
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
					+ "0x70+crc-- data_CRC16 = "+ (CRC16Res & 0xffff)+",data_CRC16_hi="+(CRC16Res_hi_byte & 0xff)+",data_CRC16_low="+(CRC16Res_low_byte & 0xff));           

			dataArray.clear();
			
			dataArray.add((byte) 0x70);
			dataArray.add(CRC16Res_hi_byte);
			dataArray.add(CRC16Res_low_byte);

			mManager.exchangeData(dataArray,
					3000,this);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition block");
			bOK = mSendOkCondition.block(3000);
			mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition close");
			if (bOK && (error == 0)) {
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDownLoadCondition block");
			} else {
				BluetoothLog.w(DEBUG_TAG,
						Util.getMethodLine()+ "onSendOk not called, failed-");

				dataArray.clear();
				downloadRcvLen = 0;

				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return;
			}	
			currentDownloadFrame = 0;
			isUnsFileDownload = false;
			/** get AllFileTotalFrame for show progress */
			if (fileType == PARA) {
				// A PARA file is cut to its first 8192 bytes, both for the frame count and for the
				// payload.
				if(fileLen > (8 * 1024)) {
					BluetoothLog.w(DEBUG_TAG,
							Util.getMethodLine() +"PARA file--size="+fileLen+",set it to 8192");
					fileLen = 8 * 1024;
				}else {
					BluetoothLog.w(DEBUG_TAG,
							Util.getMethodLine() +"PARA file--fileLen="+fileLen);
				}
				AllFileTotalFrame = ((fileLen + SECTOR_SIZE - 1) / SECTOR_SIZE);
				
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
						+ "AllFileTotalFrame=" + AllFileTotalFrame);
				/** separate file data from rawfileData */
				byte[] paraData = new byte[fileLen];
				for (i =0;i<fileLen;i++) {
					paraData[i] = rawFileData[i];
				}
				if (downLoadSingleFile(mManager, paraData, fileType,fileLen) == 0) {
					// i, together with fileNum = 1 below, serves as a success flag, so the common
					// ending treats a single file like a container of one.
					i = 1;// i==n,sucess flag,from 0 to n;
				} else {
					i = 0;
				}		
			}else {
				AllFileTotalFrame = ((fileLen + SECTOR_SIZE - 1) / SECTOR_SIZE);
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
						+ "AllFileTotalFrame=" + AllFileTotalFrame);
				if (downLoadSingleFile(mManager, rawFileData, fileType,
						fileLen) == 0) {
					i = 1;// i==n,sucess flag,from 0 to n;
				} else {
					i = 0;
				}
			}
			fileNum = 1;
			/** get AllFileTotalFrame for show progress  end */
		}

		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "fileNum="+ fileNum+",i="+i);
		// i equals fileNum only if every file succeeded. The finish command is then sent, and
		// success is declared as soon as the send completes, without any reply from the device.
		if (i == fileNum) {
			dataArray.clear();
			for(int k = 0;k < downloadFinishData.length;k++)
			{
			  dataArray.add(downloadFinishData[k]);
			}
			
			mManager.exchangeData(dataArray,
					3000,this);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition block");
			bOK = mSendOkCondition.block(3000);
			mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition close");
			if (bOK && (error == 0)) {
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDownLoadCondition block");
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "Download successful");
				dataArray.clear();
				
				downloadRcvLen = 0;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp.onDownloadComplete();
						}
					}
				}.start();

			mManager.closeResource();
			return;
			} else {
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "onSendOk not called, failed");
				dataArray.clear();
				downloadRcvLen = 0;

				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
						}
					}
				}.start();
				return;
			}
		} else {
			BluetoothLog.w(DEBUG_TAG,
					Util.getMethodLine() + "Download failed--" + i
							+ " files downloaded");
			dataArray.clear();
			// The failure paths of downLoadSingleFile post their own error callback, so this
			// branch only logs and clears state.
			downloadRcvLen = 0;
			return;
		}
	}
	
	
	/**
	 * begin download function, use for hardware configuration
	 * @param mManager handler for remote device communication and asynchronous Event handle
	 * @param pathName download file path name
	 * @param hardcfg hardware configuration string
	 */
	private void downLoad_cfg(CommunicationManagerBase mManager, String pathName,DownloadCallback dlCB, String hardcfg) {
		// Like downLoad_old(String), but the container is first cut down by unsFileFilter to the
		// sub-files whose config bytes match hardcfg, and the rebuilt array goes to the
		// old-protocol transfer.
		byte[] rawFileData = null;

		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "filePath="+pathName);
		downloadVendor = DOWNLOAD_VENDOR_INGENICO;//set default
		dlCallback_temp = dlCB;
		if(pathName.endsWith("NLP") || pathName.endsWith("nlp")){
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "newLand download--0");
			downloadVendor = DOWNLOAD_VENDOR_NEWLAND;
		}
		rawFileData = file2Bytes(pathName);

		if (rawFileData.length == 1) {
			// 1: file path wrong, 2: file operation failed
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+ "downLoad FileNotFoundException");
			switch (rawFileData[0]) {
			case 1:
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
						}
					}
				}.start();
				break;
			case 2:
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
						}
					}
				}.start();
				break;
			}
			return;
		} else if (rawFileData.length < 16) {
			BluetoothLog.e(DEBUG_TAG,
					Util.getMethodLine()+ "fileLen<16, no surport this file");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}
			}.start();
			return;
		}
		
		byte[] rawFileData_Uns_Filter = null;
		// The filter returns {1} both for a config it does not accept and when no sub-file
		// matches; both become DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE.
		rawFileData_Uns_Filter = unsFileFilter(rawFileData,hardcfg);
		
		if ((rawFileData_Uns_Filter.length == 1)&&(rawFileData_Uns_Filter[0] == 1)){
			// no match file in this config
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine() + "NOT_FIND_MATCH_FILE");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE);
					}
				}
			}.start();
			return ;
		}
		
		downLoad_old(mManager,rawFileData_Uns_Filter,dlCB);
	}


	/***
	 * to download one file
	 * 
	 * @param rawFileData
	 *            raw data for downloaded file
	 * @param type
	 *            file type
	 * @param size
	 *            file size
	 * @return 0 on success, -1 on failure
	 */
	private int downLoadSingleFile(CommunicationManagerBase mManager,
			byte[] rawFileData, int type, int size) {
		// Old-protocol transfer of one file. It sends 0x50 plus a type byte and reads back 0x50
		// with the device's CRC and frame number. It then sends 0x06 with the payload's CRC and
		// 4-byte big-endian size, requires a reply starting 0x06, and streams 1024-byte chunks
		// with no per-chunk reply. Each failure it detects posts onDownloadError before returning
		// -1; 0 means every sector went out.
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "begin,type="+type);
		int i = 0; //frame index
		int inner_i = 0;
		byte data_CRC16_low = 0;
		byte data_CRC16_hi = 0;
		byte data_CRC16_low_rcv;
		byte data_CRC16_hi_rcv;
		int receFrameHiByte0;
		int receFrameHiByte1;
		int receFrameno;

		//clear downloadRcvData
		downloadRcvLen = 0;
		for (int j = 0; j < downloadRcvData.length; j++) {
			downloadRcvData[j] = 0;
		}

		dataArray.clear();
		dataArray.add((byte) 0x50);
		// Second byte of the request by type: CTRL sends 0x50 0x43 and PARA 0x50 0x50. Any code
		// outside the list, UNS among them, is refused with DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE.
		if (type == CTRL) {// ctrl file
			dataArray.add((byte) 0x43);
		} else if (type == USER) {// user file
			dataArray.add((byte) 0x55);
		} else if (type == PARA) {// para file
			dataArray.add((byte) 0x50);
		} else if (type == FONT) {// font file
			dataArray.add((byte) 0x44);
		} else if (type == USCFG) {// USCFG file
			dataArray.add((byte) 0x47);
		} else if (type == DBCFG) {// DBCFG file
			dataArray.add((byte) 0x48);
		} else if (type == PROMPT) {// PROMPT file
			dataArray.add((byte) 0x4F);
		} else if (type == BTFW) {//BTFW file
			dataArray.add((byte) 0x51);
		} else if (type == GM) {//GM file
			dataArray.add((byte) 0x49);
		} else if(type == NEWLAND){
			dataArray.add((byte) 0x4E);
		}else {// no support file
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "no surport type");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}

				}
			}.start();
			return -1;
		}

		// Unlike downLoad_Abroad, this path always waits for onSendOK whatever the channel, and
		// ignores the return value of exchangeData.
		mManager.exchangeData(dataArray,
				3000, this);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition block");
			boolean bOK = mSendOkCondition.block(3000);
			mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition close");
			if (bOK && (error == 0)) {// ok
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDataReadCondition block");
				// The reply wait accepts bOK without checking error; a woken wait with an error
				// set then fails on the 0x50 check, because the buffer was zeroed.
				bOK = mDataReadCondition.block(10000);
				mDataReadCondition.close();
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDataReadCondition close");
					if (bOK) {
						int totalFrame;
						int sendleft;
						int sendLength;

						if (downloadRcvData[0] == 0x50) {//ok
							data_CRC16_hi_rcv = downloadRcvData[1];
							data_CRC16_low_rcv = downloadRcvData[2];

							// Same decoding as the new protocol: bytes 3-4 big-endian, masked so
							// negative bytes stay positive, and 65535 treated as 0 so that every
							// sector is sent.
							receFrameHiByte0 = (downloadRcvData[3] << 8) & 0xff00;
							receFrameHiByte1 = downloadRcvData[4] & 0xff;
							receFrameno = receFrameHiByte1 + receFrameHiByte0;
							if(receFrameno == 65535){
								receFrameno = 0;
							}
							
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
									+ " rcv_CRC16_hi = "+data_CRC16_hi_rcv+",rcv_CRC16_low="+data_CRC16_low_rcv+",rcvFrameno="+receFrameno); 
						} else {
							BluetoothLog.w(DEBUG_TAG,
									Util.getMethodLine()+ "hand shake failed,tmprcv!=0x50");
							dataArray.clear();
							downloadRcvLen = 0;
							new Thread() {
								public void run() {
									if (dlCallback_temp != null) {
										dlCallback_temp
												.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
									}

								}
							}.start();
							
							return -1;
						}

						dataArray.clear();

						// Reply to the device: 0x06, CRC hi, CRC low, then the size big-endian.
						// Example: size 8192 gives 00 00 20 00.
						byte[] sendData = new byte[7];
						sendData[0] = 0x06;
						boolean crcRight;

						/** Calculate CRC */
						CRC16 mTest = new CRC16();
						short tmp16;

						// The CRC is taken over the array passed in, so for a capped PARA file it
						// is the CRC of the 8192-byte prefix.
						tmp16 = mTest.getCrc(rawFileData);
						
						data_CRC16_low = (byte) (tmp16 & 0xff);
						data_CRC16_hi = (byte) ((tmp16 >> 8)& 0xff);
		
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
								+ "data_CRC16 = "+ (tmp16 & 0xffff)+",data_CRC16_hi="+(data_CRC16_hi & 0xff)+",data_CRC16_low="+(data_CRC16_low & 0xff));           

						sendData[1] = data_CRC16_hi;
						sendData[2] = data_CRC16_low;

						// Resume only when both CRC bytes match; otherwise sectors are sent from
						// 0.
						if ((data_CRC16_low==data_CRC16_low_rcv)&&(data_CRC16_hi==data_CRC16_hi_rcv)) {
							crcRight = true;
						} else {
							crcRight = false;
						}

						// Example: size 5000 gives 2 sectors; the second one holds a single
						// 904-byte chunk followed by three empty ones.
						totalFrame = ((size + SECTOR_SIZE - 1) / SECTOR_SIZE);
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
								+ " size = " + size + ",totalframe="+totalFrame+",rcvFrameno="+receFrameno);
						
						sendData[3] = (byte) ((size >> 24)&0xff);
						sendData[4] = (byte) ((size >> 16)&0xff);
						sendData[5] = (byte) ((size >> 8)&0xff);
						sendData[6] = (byte) (size & 0xff);

						for (inner_i = 0; inner_i < sendData.length; inner_i++) {
							dataArray.add(sendData[inner_i]);
						}

						mManager.exchangeData(dataArray,
								3000, this);
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition block");
							bOK = mSendOkCondition.block(3000);
							mSendOkCondition.close();
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition close");

							if (bOK && (error == 0)) {
								BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDataReadCondition block");
								bOK = mDataReadCondition.block(10000);
								mDataReadCondition.close();
								BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDataReadCondition close");

								if (!bOK) {
									BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+"read data timeout");
									dataArray.clear();
									downloadRcvLen = 0;
									new Thread() {
										public void run() {
											if (dlCallback_temp != null) {
												dlCallback_temp
														.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
											}
										}
									}.start();
									return -1;
								}
								if (downloadRcvData[0] == 0x06) {
									
									try {
										// 100 ms pause before the first chunk, as in the new
										// protocol; an interrupt ends the transfer with
										// DOWNLOAD_ERROR_UNKNOWN_ERROR.
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
										BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "downLoad IOException");

										dataArray.clear();
										downloadRcvLen = 0;

										new Thread() {
											public void run() {
												if (dlCallback_temp != null) {
													dlCallback_temp
															.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
												}
											}
										}.start();
										return -1;
									}

									sendleft = size - 0;
									sendLength = 0;

									int totalFrameLen = 1024;//each frame
									byte[] data = new byte[totalFrameLen];
									byte[] sendData1 = new byte[totalFrameLen+4];
									int h;
									for (i = 0; i < totalFrame; i++) {
									    BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"totalFrame="+totalFrame+",rcvFrameno="+receFrameno+",i="+i);								   
										// Four 1024-byte chunks per sector. sendLength advances
										// for skipped chunks too, keeping the file offset in step
										// with i.
										for (int j = 0; j < SECTOR_SIZE; j += totalFrameLen) {
											/** begin transfer */
											if (sendleft > totalFrameLen) {
												h = totalFrameLen;
											} else {
												h = sendleft;
											}
											
											BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+" h=0,sendLen=" + sendLength+",sendLeft="+sendleft);
											
											for (int e = 0; e < h; e++) {
												data[e] = rawFileData[sendLength+e];				
											}
											sendLength += h;
											sendleft = size - sendLength;
											// with a matching CRC the frames the device already has are skipped
											if(((!crcRight)||(i>=receFrameno))&&(h>0)){
											    sendData1[0] = (byte) (i/256);
											    sendData1[1] = (byte) (i%256);	
											    
											    // The last-chunk flag is 0x01 here (0x80 in the new
											    // protocol). It is set on the chunk at j = 3072, on
											    // a short chunk, or when nothing remains after this
											    // one, so an exactly 1024-byte final chunk is still
											    // flagged. Example: size 5120, sector 1, j = 0
											    // leaves sendleft 0.
											    if((j==SECTOR_SIZE-totalFrameLen)||(h<totalFrameLen)||(sendleft<1))
											    	sendData1[2] = (byte)0x01;//block last
											    else
											    	sendData1[2] = (byte)0x00;
											    
											    sendData1[3] = (byte)0x00;
											    
											    System.arraycopy(data, 0, sendData1, 4, h);
												dataArray.clear();
												for (int k = 0; k < (h+4); k++) {
													dataArray.add(sendData1[k]);
												}
  		 								        
												// Only send completion is awaited per chunk, with no
												// pause and no reply from the device.
												mManager.exchangeData(dataArray,sendTimeout, this);
													BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition block");
													bOK = mSendOkCondition.block(sendTimeout);
													mSendOkCondition.close();
													BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition close");

													if (bOK && (error == 0)) {
														//ok
													} else {
														BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "onSendOk not called,failed");
														dataArray.clear();
														downloadRcvLen = 0;
														new Thread() {
															public void run() {
																if (dlCallback_temp != null) {
																	dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
																}
															}
														}.start();
														return -1;
													}
													BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDownLoadCondition block");
												}
                                      }//end for(j=0;j<4096;j+=1024)
									// Progress for a container adds currentDownloadFrame and uses
									// AllFileTotalFrame. Sub-files of 2 and 1 frames report 1/3
									// and 2/3, then 0 + 1 + 2 = 3/3. A single file reports (i + 1,
									// totalFrame).
									if((!crcRight)||(i>=receFrameno))
								    {
						        	  if(isUnsFileDownload)
							      	   {
							      		   tempValue1 = i;
							      		   tempValue2 = currentDownloadFrame;
							      		   new Thread()
							      		   {
								      		      public void run()
								      		      {
								      		    	    if (dlCallback_temp != null) {
																dlCallback_temp.onDownloadProgress(tempValue1+1+tempValue2,AllFileTotalFrame);
															}
								      		      }
							      		   }.start();
							      		   
							      	  }else
							      	  {
								       tempValue1 = i;
								       tempValue2 = totalFrame;
								       new Thread()
								       {
									       public void run()
									       {
											     if (dlCallback_temp != null) {
												      dlCallback_temp.onDownloadProgress(tempValue1+1,tempValue2);
											    }
										}
								      }.start();
							      	  }
					               }
									}// i<totalFrame
									if (i != totalFrame) {
										return -1;
									}
									return 0;
								} else {
									BluetoothLog.w(DEBUG_TAG,
											Util.getMethodLine()+ "hand shake failed,tmprcv!=0x06");
									dataArray.clear();
									downloadRcvLen = 0;
									new Thread() {
										public void run() {
											if (dlCallback_temp != null) {
												dlCallback_temp
														.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
											}
										}
									}.start();
									return -1;
								}
						} else {
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "onSendOk not called,failed");
							dataArray.clear();
							downloadRcvLen = 0;
							new Thread() {
								public void run() {
									if (dlCallback_temp != null) {
										dlCallback_temp
												.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
									}
								}
							}.start();
							return -1;
						}
					} else {// time out
						BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "read data timeout");
						dataArray.clear();
						downloadRcvLen = 0;
						new Thread() {
							public void run() {
								if (dlCallback_temp != null) {
									dlCallback_temp
											.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
								}
							}
						}.start();
						return -1;
					}
				} else {// time out
					BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "onSendOk not called, failed");
					dataArray.clear();
					downloadRcvLen = 0;
					new Thread() {
						public void run() {
							if (dlCallback_temp != null) {
								dlCallback_temp
										.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
							}
						}
					}.start();
					return -1;
				}

	}

	/***
	 * to pause download
	 * 
	 * @return 0 on success, -1 on failure
	 */
	private int downloadSuspend_internal(CommunicationManagerBase mManager) {
		// Pause request: four 0xff bytes then 0x53. Success needs send completion and a reply
		// starting 0x06 0x53 within 10000 ms. Returns 0 or -1 without posting any callback; the
		// caller reports the result.
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "download suspend");
		byte[] sendData = new byte[20];
		int i;

		boolean bOK;
		sendData[0] = (byte) 0xff;
		sendData[1] = (byte) 0xff;
		sendData[2] = (byte) 0xff;
		sendData[3] = (byte) 0xff;
		sendData[4] = 0x53;
		dataArray.clear();
		for (i = 0; i < 5; i++) {
			dataArray.add(sendData[i]);
		}

		downloadRcvLen = 0;
		for (int j = 0; j < downloadRcvData.length; j++) {
			downloadRcvData[j] = 0;
		}

		mManager.exchangeData(dataArray, 3000,
				this);
        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition block");
		bOK = mSendOkCondition.block(3000);
		mSendOkCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition close");

			if (bOK && (error == 0)) {
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDataReadCondition block");
				bOK = mDataReadCondition.block(10000);
				mDataReadCondition.close();
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDataReadCondition close");

					if (bOK && (error == 0)) {
						// Any other first two bytes, such as a chunk acknowledgement arriving
						// late, count as a failed pause.
						if ((downloadRcvData[0] == 0x06)
								&& (downloadRcvData[1] == 0x53)) {// response
							return 0;
						} else {
							BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
									+ "downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");
							return -1;
						}
					} else {
						BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "read data timeout");
						dataArray.clear();
						downloadRcvLen = 0;
						return -1;
					}
			} else {
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "onSendOk not called, failed");
				dataArray.clear();
				downloadRcvLen = 0;
				return -1;
			}
	}

	/**
	 * file to byte array
	 * @param fileToByte file path
	 * @return file data, or a single byte 1 (file not found) or 2 (file operation failed)
	 */
	private byte[] file2Bytes(String fileToByte) {
		// Reads the whole file into a new array sized by available(). A missing path gives {1}. An
		// IOException, or a read that returns a different count than that size, gives {2}. Callers
		// tell these codes apart from file data only by the length of 1.
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "filePath="+fileToByte);
		FileInputStream is = null;
		long size;

		/** open file */
		try {
			is = new FileInputStream(fileToByte);
		} catch (FileNotFoundException e11) {
			e11.printStackTrace();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "downLoad FileNotFoundException--1");
			return new byte[]{1};
		}

		/** get file size */
		try {
			size = is.available();
		} catch (IOException e11) {
			e11.printStackTrace();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "downLoad IOException--1");

			try {//close file
				is.close();
			} catch (IOException e12) {
				e12.printStackTrace();
			}

			return new byte[] {2};
		}

		int fileLen = (int) size;

		/** transfer file to byte arrays */
		byte[] fileData = new byte[fileLen];

		int readLen = 0;
		/** read file */
		try {
			readLen = is.read(fileData);
		} catch (IOException e9) {
			e9.printStackTrace();
			BluetoothLog.e(
					DEBUG_TAG,
					Util.getMethodLine() + "is.read failed--IOException--");
			try {
				is.close();
			} catch (IOException e11) {
				e11.printStackTrace();
			}
			return new byte[] {2};
		}
		// A short read counts as failure rather than being retried, so the array is either
		// complete or replaced by the code.
		if (readLen != size) {
			BluetoothLog.e(DEBUG_TAG,
					Util.getMethodLine()+ " file size!=readLen,size=" + size + ",readLen="
							+ readLen);
			try {
				is.close();
			} catch (IOException e11) {
				e11.printStackTrace();
			}
			return new byte[] {2};
		}

		/** close file stream */
		try {
			is.close();
		} catch (IOException e11) {
			e11.printStackTrace();
			BluetoothLog.e(DEBUG_TAG,
					Util.getMethodLine() + " is.close() failed--IOException--");
			return new byte[] {2};
		}
		
		return fileData;
	}
	
	/**
	 * uns file filter function
	 * 
	 * @param unsFile
	 *            raw uns file
	 * @param config
	 *            configuration string
	 * @return filter over uns file
	 */
	private byte[] unsFileFilter(byte[] unsFile, String config) {
		// Builds a new container holding only the sub-files whose config bytes match config. It
		// copies the 128-byte header, appends the matching directory entries and their data,
		// rewrites offsets and the sub-file count, then recomputes the CRC at bytes 16-17 over
		// byte 18 to the end, the span downLoad_old checks. Returns {1} when config is not
		// accepted or nothing matches.
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "config="+config);
		int fileLen0;
		int subFileLen = 0, subFilesLen = 0;
		int subFileNum = 0, fileNum2;
		int subFileHead = 128;
		byte[] newFileData;
		byte[] subFiles;
		String strcfg;
		int cfgLen = 4;
		String strFileName;
		byte[] cfgByte;

		fileLen0 = unsFile.length;
		// sub file number, little endian
		fileNum2 = ((unsFile[19] & 0xff & 0xff) << 8) | (unsFile[18] & 0xff);
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "readLen="+fileLen0+",fileNum2="+fileNum2);
		
		// Both buffers are sized to the whole input, the most the filtered output can need; the
		// result is trimmed to a1 at the end.
		newFileData = new byte[fileLen0];
		subFiles = new byte[fileLen0];
		
		System.arraycopy(unsFile, 0, newFileData, 0, 128);
		// contains() picks the mode. H1S1 or H2S2 compare 4 bytes against that literal; H3S3
		// compares 3 bytes against the text after index 5. Example: "H3S3-AB" gives "AB", padded
		// to "AB ".
		if (config.contains("H1S1")) {
			cfgLen = 4;
			strcfg = "H1S1";
		} else if (config.contains("H2S2")) {
			cfgLen = 4;
			strcfg = "H2S2";
		} else if (config.contains("H3S3")) {
			// Shorter than 7 characters leaves fewer than 2 characters after index 5, which is
			// refused.
			if (config.length() < 7) {
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "the parameter config is illegal--config.length()<7");
				return new byte[] { 1 };
			}
			cfgLen = 3;
			strcfg = config.substring(4 + 1);
			if (strcfg.length() < 3) {
				strcfg += " ";
			}
		} else {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "the parameter config is illegal");
			return new byte[] { 1 };
		}
		
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "strcfg="+strcfg);
		cfgByte = new byte[cfgLen];
		// a1 is the next write position in newFileData, starting where the directory begins at
		// 128. p1 is the next write position in subFiles, and so each kept sub-file's offset
		// within the packed data.
		int a1 = 128;
		int p1 = 0;
		
		for (int k = 0; k < fileNum2; k++) {
			subFileHead = k * 32 + 128;
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "subFileHead="+subFileHead);
				
			/** get addr of file */
			int x1 = ((unsFile[subFileHead + 3] & 0xff & 0xff) << 8)
					| (unsFile[subFileHead + 2] & 0xff);
			// Builds the little-endian 32-bit offset by shifting in bytes 3, 2, 1 and then 0.
			// Example: entry bytes 00 10 00 00 give 4096. The length below is built the same way
			// from bytes 4-7.
			x1 = (x1 << 8) | (unsFile[subFileHead + 1] & 0xff);
			int x2 = (int) unsFile[subFileHead];
			int addr = (x1 << 8) | (x2 & 0x000000ff);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "addr="+addr);
			
			/** get len of file */
			int y1 = ((unsFile[subFileHead + 7] & 0xff & 0xff) << 8)
					| (unsFile[subFileHead + 6] & 0xff);
			y1 = (y1 << 8) | (unsFile[subFileHead + 5] & 0xff);
			int y2 = (int) unsFile[subFileHead + 4];
			subFileLen = (y1 << 8) |(y2 & 0x000000ff);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "singleFileLen="+subFileLen);

			// The position of the config bytes is chosen by exact equality with "H1S1" or "H2S2"
			// (5 bytes into the sub-file). Every other config reads them 48 bytes in, even if
			// strcfg above came from a contains() match.
			if ((config.compareTo("H1S1") == 0)
					|| (config.compareTo("H2S2") == 0)) {
				System.arraycopy(unsFile, addr + 5, cfgByte, 0, cfgLen);
			} else {
				System.arraycopy(unsFile, addr + 48, cfgByte, 0, cfgLen);
			}

			try {
				strFileName = new String(cfgByte, new String("UTF-8"));
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "strFileName="+strFileName+".");
				if (strFileName.compareTo(strcfg) == 0) {
					// add subfile Info to newFileData and subFiles, the address field holds the offset in subFiles
					System.arraycopy(unsFile, subFileHead, newFileData, a1, 32);
					// The copied entry's first 4 bytes are overwritten with p1, little-endian.
					// After this loop a1 has moved 4, and the next line adds 28 to reach the next
					// 32-byte slot.
					for (int i5 = 0; i5 < 4; i5++) {
						newFileData[a1++] = (byte) ((p1 >> (i5 * 8)) & 0xff);
					}
					a1 += 28;

					System.arraycopy(unsFile, addr, subFiles, p1, subFileLen);
					// Matching sub-files are packed back to back in input order; a later pass
					// turns these relative offsets into file positions.
					p1 += subFileLen;

					subFileNum++;
				}
			} catch (UnsupportedEncodingException e) {
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "get hardconfig UnsupportedEncodingException");
				e.printStackTrace();
			}
		}
		/** get subfile number */
		if (subFileNum < 1) {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "not find bin files");
			return new byte[] { 1 };
		}

		// Sub-file count written little-endian at bytes 18-19, where downLoad_old reads it.
		newFileData[18] = (byte) (subFileNum & 0xff);
	    newFileData[19] = (byte) ((subFileNum >> 8) & 0xff);
	    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "subFileNum="+subFileNum+",newFileData[18]="+newFileData[18]+",newFileData[19]="+newFileData[19]);
		// Data is placed right after the kept directory, at 128 + 32 * subFileNum, so the offsets
		// stored from p1 are relative to that point.
		System.arraycopy(subFiles, 0, newFileData, a1, p1);
		a1 += p1;
		subFilesLen = p1;
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "subFilesLen="+subFilesLen);
		// Second pass that rebases each stored offset to an absolute file position. Example: two
		// kept sub-files of 100 and 200 bytes have p1 offsets 0 and 100; data starts at 128 + 64 =
		// 192, so they become 192 and 292, and a1 ends at 492.
		for (int k = 0; k < subFileNum; k++) {
			subFileHead = k * 32 + 128;

			/** get addr of file */
			int x1 = 0;
			x1 = (int) newFileData[subFileHead + 3] & 0xff;
			x1 = (x1 << 8) | ((int) newFileData[subFileHead + 2] & 0xff);
			x1 = (x1 << 8) | ((int) newFileData[subFileHead + 1] & 0xff);
			int x2 = (int) newFileData[subFileHead];
			int addr = (x1 << 8) | (x2 & 0x000000ff);
			addr += (subFileNum * 32 + 128);// offset relative to the start of the new file
			
			/** get len of file */
			int y1 = (int) newFileData[subFileHead + 7] & 0xff;
			y1 = (y1 << 8) | ((int) newFileData[subFileHead + 6] & 0xff);
			y1 = (y1 << 8) | ((int) newFileData[subFileHead + 5] & 0xff);
			int y2 = (int) newFileData[subFileHead + 4];
			subFileLen = (y1 << 8) | (y2 & 0x000000ff);

			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
					+ "addr=" + addr + ",subfileLen="
					+ subFileLen);

			// Written back little-endian, in the same layout the first pass read.
			newFileData[subFileHead + 3] = (byte) ((addr >> 24) & 0xff);
			newFileData[subFileHead + 2] = (byte) ((addr >> 16) & 0xff);
			newFileData[subFileHead + 1] = (byte) ((addr >> 8) & 0xff);
			newFileData[subFileHead] = (byte) ((addr >> 0) & 0xff);
		}
		
		// The CRC span starts at byte 18, just after the CRC field; in the example above it covers
		// 492 - 18 = 474 bytes.
		int cac_CRC_Len = a1-18;
		byte[] calculatCRCData = new byte[cac_CRC_Len];
		System.arraycopy(newFileData, 18, calculatCRCData, 0, cac_CRC_Len);
		
		CRC16 cac_CRC16 = new CRC16();
		short CRC16Byte;
		byte CRC16Res_low_byte = 0;
		byte CRC16Res_hi_byte = 0;
						
		CRC16Byte = cac_CRC16.getCrc(calculatCRCData);
		CRC16Res_low_byte = (byte) (CRC16Byte & 0xff);
		CRC16Res_hi_byte = (byte) ((CRC16Byte >> 8) & 0xff);
		
		// Stored low byte first, matching the order in which downLoad_old reads and compares it.
		newFileData[16] = CRC16Res_low_byte;
		newFileData[17] = CRC16Res_hi_byte;
		
		byte[] newFileData_temp = new byte[a1];//UNS file Length after filter
		System.arraycopy(newFileData, 0, newFileData_temp, 0, a1);
		return newFileData_temp;
	}
	
	
	/**
	 * Looper thread whose handler turns the callbacks into state for the waiting download thread.
	 * It opens the condition variables, fills downloadRcvData and sets error.
	 */
	private class notifyEventThread extends Thread {
		/**
		 * Opened once the handler is assigned. downLoad blocks on it, so no event is posted before
		 * a handler exists.
		 */
		private final ConditionVariable handlerReady = new ConditionVariable();
		public void run() {
			// Looper.prepare must come before the Handler is created so that the handler binds to
			// this thread's queue.
			Looper.prepare();
			mNotifyEventHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					BluetoothLog.w(DEBUG_TAG, "NotifyEventHandler--handle event=:" + msg.what);
					switch (msg.what) {
					case SEND_OK:
						BluetoothLog.w(DEBUG_TAG, "NotifyEventHandler--send ok");
						mSendOkCondition.open();
						break;
					case DATA_READ:
						BluetoothLog.w(DEBUG_TAG, "NotifyEventHandler--received data, len=:" + msg.arg1);
						int i = 0;
						byte[] data = (byte[]) msg.obj;
						// At most 512 bytes are kept; a longer reply is cut, and downloadRcvLen is
						// capped the same way. Bytes past the reply keep the zeros the download
						// thread wrote before the request.
						int copyLen = Math.min(data.length, downloadRcvData.length);
						for (i = 0; i < copyLen; i++) {
							downloadRcvData[i] = data[i];
						}
						downloadRcvLen = Math.min(msg.arg1, downloadRcvData.length);
						mDataReadCondition.open();
						break;
					case ERROR_HAPPEN:
						BluetoothLog.w(DEBUG_TAG, "NotifyEventHandler--error happen,errorCode=" + msg.arg1);
						// Both conditions are opened so that whichever wait is pending returns at
						// once; the error value then makes that step fail.
						error = msg.arg1;
						mSendOkCondition.open();
						mDataReadCondition.open();
						break;
					}
				}
			};
			handlerReady.open();
			// Loops until exitNotifyEventThread quits the looper.
			Looper.loop();
		}
	}
	
	/**
	 * Quits the looper, which ends the thread, and sets the handler to null so that callbacks
	 * arriving after the download are dropped. A second call does nothing.
	 */
	private void exitNotifyEventThread() {
		if (mNotifyEventHandler != null) {
			mNotifyEventHandler.removeMessages(0);
			mNotifyEventHandler.getLooper().quit();
			mNotifyEventHandler = null;
			mNotifyEventThread = null;
		}
	}
	
	
	/**
	 * Called when a send completes. It only forwards a SEND_OK message, so the condition is opened
	 * on the handler thread.
	 */
	public void onSendOK() {
		BluetoothLog.w(DEBUG_TAG, "onSendOK");
		if (mNotifyEventHandler != null) {
			Message sendMessage = mNotifyEventHandler
					.obtainMessage(SEND_OK, -1, -1, null);
			sendMessage.sendToTarget();
		}
	}


	public void onReceive(byte[] data) {
		BluetoothLog.w(DEBUG_TAG, "onReceive-data=" + Util.byte2string(data,true));

		// The message carries its own copy, independent of the array the caller passed in.
		int rcvlen = data.length;
		byte[] data_temp = new byte[rcvlen];
		for (int i = 0; i < rcvlen; i++) {
			data_temp[i] = data[i];
		}

		if (mNotifyEventHandler != null) {
			Message sendMessage = mNotifyEventHandler.obtainMessage(DATA_READ,
					rcvlen, -1, data_temp);
			sendMessage.sendToTarget();
		}
	}

	/**
	 * Only logs; no condition is opened, so a pending wait ends by its own timeout.
	 */
	public void onTimeout() {
		BluetoothLog.w(DEBUG_TAG, "onTimeout");
	}

	public void onProgress(byte[] dataPackage){
		
	}
	
	
	/**
	 * Forwards the code as arg1 for the handler to store in error. In the first handshake of
	 * downLoad, code 20 later becomes DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED.
	 */
	public void onError(int errorCode, String description) {
		BluetoothLog.w(DEBUG_TAG, "onError-code="+errorCode+",msg="+description);
		if (mNotifyEventHandler != null) {
			Message sendMessage = mNotifyEventHandler.obtainMessage(
					ERROR_HAPPEN, errorCode, -1, null);
			sendMessage.sendToTarget();
		}
	}

		
    
	public static String getLibVersion(){
		return libVersion;

	}

}
