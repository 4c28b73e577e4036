package com.alnolix.emv.comm.api;

import android.os.ConditionVariable;
import android.os.Message;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.CRC16;
import com.alnolix.btprotocol.comm.api.CommData;
import com.alnolix.btprotocol.comm.api.CommFrame;
import com.alnolix.btprotocol.comm.api.FrameUtil;
import com.alnolix.util.Util;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

public class BluetoothManager extends CommunicationManagerBase{

	/**
	 * Sending lock
	 */
	private Lock mSendingLock = null; 
	
	//open state
	private boolean mOpenState = false;

	//sending state
	private boolean mSendingState = false;

	//PC ack timeout
	private long mAckTimeout = 1000; //ms	
	
	//data timeout
	private long mDataTimeout = 5000; //ms	
	
	//communication delegate
	private CommunicationCallBack mCallback = null;
	
	//exchange thread
	private ExchangeThread mExchangeThread = null;

	private ConditionVariable mDownloadSendCondVar = null;
	
	//send data list
	private CommData commdata = null;

	private Timer mWaitAckTimeoutTimer = null;

	private Timer mWaitDataTimeoutTimer = null;

	private long mTransferTimeStart = 0L;

	private boolean isExchanging = false;
	
	private boolean needWaitDataTimeout = true;
	
	private boolean mCanSendFlag = false;
	
	private FrameUtil frameUtil = new FrameUtil();
	
	//*************下载相关变量****************************
	private  enum DownLoadState
	{
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR,
	}
	private DownLoadState mDownloadState;
	private DownloadCallback dlCallback;
	private byte[] downloadRcvData;
	private int downloadRcvLen;
	private List<Byte> dataArray;
	private ConditionVariable mDownLoadCondition;
	private boolean downloadFlag;
	private boolean downloadSendFramFlag;
//***********************************************
	
    /***************************************************************************
	 * name:        WaitAckTimeoutTask 
	 * description: wait ack timeout task.
	 * @arg			none
	 * @return 		none
	 **************************************************************************/
     private class  WaitAckTimeoutTask extends TimerTask {
         @Override
         public void run() {
			// refresh control block
        	mSendingLock.lock();

    		// get device state: wait ack response
    		if ( getDeviceState() == 3 
    				&& (mCtrlHandler != null) )
    		{ 
    			BluetoothLog.w("BluetoothCommManager",  "WaitAckTimeoutTask-send ack timeout error handle event");

    			// handle error event: ack timeout
    			Message  msg = mCtrlHandler.obtainMessage();
    			msg.arg1 = 5;
    			msg.obj = null;
    			msg.sendToTarget();
    		}

    		// unlock
    		mSendingLock.unlock();
             
         }
     }

     /***************************************************************************
 	 * name:        WaitDataTimeoutTask 
 	 * description: wait data timeout task
 	 * @arg		    none
 	 * @return 	    none
 	 **************************************************************************/
      private class  WaitDataTimeoutTask extends TimerTask {
          @Override
          public void run() {
      		// Takes reconnectObjectLock before mSendingLock. Other code holding both must use the
      		// same order.
      		synchronized (reconnectObjectLock) {
          		// refresh control block
      			mSendingLock.lock();
      
      		 	// handle error event: data timeout
          		if (mCtrlHandler != null)
          		{ 
          			BluetoothLog.w("BluetoothCommManager",  "WaitDataTimeoutTask-send data timeout error handle event");
          			Message  msg = mCtrlHandler.obtainMessage();
          			msg.arg1 = 14;
          			msg.obj = null;
          			msg.sendToTarget();
          		}
          
          		// unlock
          		mSendingLock.unlock();
      		}
          }
      }
      
	/**************************************************************************
	下载模式退出
	**************************************************************************/
	private int downloadSuspend_internal()
	{
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+"download suspend");
		int ret =0;
		byte[] subbyte = new byte[20];
		subbyte[0] = (byte) 0xFF;
		subbyte[1] = (byte) 0xFF;
		subbyte[2] = (byte) 0xFF;
		subbyte[3] = (byte) 0xFF;
		subbyte[4] = (byte) 83;
		dataArray.clear();
		for (int i = 0; i < 5; i++)
		{
			dataArray.add(Byte.valueOf(subbyte[i]));
		}
		downloadRcvLen = 0;
		// The receive buffer is zeroed so that bytes left from an earlier reply cannot satisfy the
		// check after the wait.
		for (int i = 0; i < downloadRcvData.length; i++)
		{
			downloadRcvData[i] = (byte) 0x00;
		}
		downloadSendFramFlag = false;
		needWaitDataTimeout = true;
		// Blocks until the send is acknowledged. A negative result means the frame was never sent,
		// so download mode is left at once.
		ret = downloadSendData(dataArray, 10000);
		if (ret < 0)
		{
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()+"downloadSendData failed");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			return -1;
		}
		BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()+"mDownLoadCondition block");
		// Waits at most 10 s for the reply, then closes the variable so the next wait is not
		// released by this signal. mDownloadState is set elsewhere, and on a timeout it may still
		// hold its earlier value, which ends in the default branch.
		mDownLoadCondition.block(10000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()+"mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()+"mDownloadState="+this.mDownloadState);
		switch (mDownloadState)
		{
			case DOWNLOAD_RECEIVE:
			{
				// Success requires the reply to begin with 0x06 followed by 'S'.
				if (downloadRcvData[0] == (byte) 0x06 && downloadRcvData[1] == (byte) 'S')
				{
					ret = 0;
				}
				else
				{
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine()+"downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");
					ret = -1;
				}
				break;
			}
			case DOWNLOAD_TIMEOUT:
			{
				BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine()+"DOWNLOAD_TIMEOUT");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				// Every failure branch restores the same idle download fields and marks the state
				// DOWNLOAD_END.
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				ret = -1;
				break;
			}
			case DOWNLOAD_ERROR:
			{
				BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine()+"DOWNLOAD_ERROR");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				ret = -1;
				break;
			}
			default:
			{
				BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine()+"default--DOWNLOAD_ERROR");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				ret = -1;
				break;
			}
		}
		return ret;
	}
	/**
	 * Reads a whole file into memory; returns {1} if it cannot be opened and {2} on any other I/O
	 * failure.
	 */
	private byte[] file2Bytes(String filePath)
	{
		BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()+"filePath="+filePath);
		FileInputStream fis = null;
		int readLen;

		try
		{
			fis = new FileInputStream(filePath);
		} 
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()+"downLoad FileNotFoundException--1");
			return new byte[]{1};
		}

		int size = 0;
		try
		{
			// available() is taken as the file size, and the single read must return exactly that
			// many bytes or the load fails with {2}.
			size = fis.available();
		} catch (IOException e)
		{
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()+"downLoad IOException--1");
			try
			{
				fis.close();
			} catch (IOException e2)
			{
				e2.printStackTrace();
			}
			return new byte[]{2};
		}

		byte[] fileByte = new byte[size];
		try
		{
			readLen = fis.read(fileByte);
		} catch (IOException e)
		{
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine()+"is.read failed--IOException--");
			try
			{
				fis.close();
			} catch (IOException e1)
			{
				e1.printStackTrace();
			}
			return new byte[]{2};
		}

		if (readLen != size)
		{
			BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine()+"file size!=readLen,size="+size+",readLen="+readLen);
			try
			{
				fis.close();
			} catch (IOException e1)
			{
				e1.printStackTrace();
			}
			return new byte[]{2};
		}

		try
		{
			fis.close();
		} catch (IOException e1)
		{
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine()+"is.close() failed--IOException--");
			return new byte[]{2};
		}

		return fileByte;
	}
	/**
	 * Rebuilds an image that keeps only the subfiles whose name matches config. It rewrites the
	 * subfile count, the header offsets and the CRC, and returns a buffer trimmed to the new
	 * length.
	 */
	private byte[] unsFileFilter(byte[] srcFileData, String config)
	{
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"config="+config);
		int i;
		int readLen = srcFileData.length;
		int addr = 0;
		int singleFileLen = 0;

		int configSize = 0;
		String strcfg="";
		if (readLen < 128)
		{
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"file header is incomplete,readLen="+readLen);
			// Results of one byte, {1} here and {2} in file2Bytes, are the error returns of these
			// helpers.
			return new byte[]{1};
		}
		// The subfile count is a little-endian 16-bit value at bytes 18-19; bytes 0x03, 0x00 give
		// 3.
		int fileNum  = srcFileData[18]&0xFF;
		fileNum = ((srcFileData[19]&0xFF)<<8)|(fileNum);
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"readLen="+readLen+",fileNum2="+fileNum);
		byte[] srcFileBuf = new byte[readLen];
		byte[] subFileBuf = new byte[readLen];
		System.arraycopy(srcFileData, 0, srcFileBuf, 0, 128);
		if(config != null)  
		{
			if(config.contains("H1S1"))
			{
				strcfg = "H1S1";
				configSize = 4;
			}
			else if(config.contains("H2S2"))
			{
				strcfg = "H2S2";
				configSize = 4;
			}
			else if(config.contains("H3S3"))
			{
				if(config.length() <7)
				{
					BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"the parameter config is illegal--config.length()<7");
					return new byte[]{1};		
				}
				// For H3S3 the name to match is whatever follows the fifth character, padded with
				// one space when shorter than 3. The length check above guarantees at least 2
				// characters, so "H3S3_AB" becomes "AB ".
				strcfg = config.substring(5);
				if(strcfg.length() < 3)
				{
					strcfg += " ";
				}
				configSize = 3;
			}
			else
			{
				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"the parameter config is illegal");
				return new byte[]{1};		
			}
		}
		
		
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"strcfg="+strcfg);
		String strFileName;
		byte[] sBytes = new byte[configSize];
		addr = 0;
		i = 0;
		int index = 128;
		int subFileNum = 0;
		int subFilesLen = 0;
		for (i = 0; i < fileNum; i++)
		{
			// Subfile headers are 32 bytes each and follow the 128-byte file header back to back,
			// so header i starts at 128 + 32*i (i = 2 gives 192).
			int subFileHead = 128 + 32 * i;
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subFileHead="+subFileHead);
			if (subFileHead + 32 > readLen)
			{
				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subfile header out of range");
				return new byte[]{1};
			}
			//S1
			addr = srcFileData[subFileHead + 3] & 0xff;//B3B2B1B0
			addr = addr & 0xff;
			addr = (addr << 8) | (srcFileData[subFileHead + 2] & 0xff);
			addr = addr << 8 | (srcFileData[subFileHead + 1] & 0xff);
			addr = addr << 8 | (srcFileData[subFileHead + 0] & 0xff);		//相对位移

			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"addr="+addr);
			//subFile Size
			singleFileLen = srcFileData[subFileHead + 7] & 0xff;
			singleFileLen = singleFileLen & 0xff;
			singleFileLen = (singleFileLen << 8) | (srcFileData[subFileHead + 6] & 0xff);
			singleFileLen = singleFileLen << 8 | (srcFileData[subFileHead + 5] & 0xff);
			singleFileLen = singleFileLen << 8 | (srcFileData[subFileHead + 4] & 0xff);
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"singleFileLen="+singleFileLen);
			// Offset and length are checked against the whole input before any copy, so a corrupt
			// header returns {1} instead of throwing. The long cast keeps the sum from overflowing
			// int.
			if (addr < 0 || singleFileLen < 0 || (long) addr + singleFileLen > readLen)
			{
				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subfile out of range");
				return new byte[]{1};
			}
			//获取文件名字
			if((config.compareTo("H1S1")==0)||
					(config.compareTo("H2S2")==0))
			{
				if ((long) addr + 5 + configSize > readLen)
				{
					BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subfile name out of range");
					return new byte[]{1};
				}
				System.arraycopy(srcFileData, addr + 5, sBytes, 0, configSize);
			}
			else
			{
				if ((long) addr + 48 + configSize > readLen)
				{
					BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subfile name out of range");
					return new byte[]{1};
				}
				System.arraycopy(srcFileData, addr + 48, sBytes, 0, configSize);
			}
			try
			{
				String charset = "UTF-8";
				strFileName = new String(sBytes, new String(charset));

				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"strFileName="+strFileName+".");
				if (strFileName.compareTo(strcfg) == 0)
				{
					if ((long) subFilesLen + singleFileLen > readLen)
					{
						BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subfiles length out of range");
						return new byte[]{1};
					}
					//header update to dstFileBuf
					System.arraycopy(srcFileData, subFileHead, srcFileBuf, index, 32);
					// first 4 header bytes: offset of the subfile among the kept subfiles
					for (int z = 0; z < 4; z++)
					{
						byte c = (byte) ((subFilesLen >> (8 * z)) & 0xFF);
						srcFileBuf[index] = c;
						index++;
					}
					index += 28;
					//subfile内容拷贝
					System.arraycopy(srcFileData, addr, subFileBuf, subFilesLen, singleFileLen);
					subFilesLen += singleFileLen;
					subFileNum++;
				}
			} catch (UnsupportedEncodingException e)
			{
				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"get hardconfig UnsupportedEncodingException");
				e.printStackTrace();
			}
		}
		// A filter that keeps no subfile is treated as an error, not as an empty image.
		if(subFileNum<1)
		{
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"not find bin files");
			return new byte[]{1};
		}
		//S5
		srcFileBuf[18] = (byte) ((subFileNum)&0xFF);
		srcFileBuf[19] = (byte) (((subFileNum) >> 8) & 0xFF);
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subFileNum="+subFileNum+",newFileData[18]="+srcFileBuf[18]+",newFileData[19]="+srcFileBuf[19]);
		//三部分合并
		if ((long) index + subFilesLen > readLen)
		{
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subfiles length out of range");
			return new byte[]{1};
		}
		System.arraycopy(subFileBuf, 0, srcFileBuf, index, subFilesLen);
		int offset = index + subFilesLen;
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"subFilesLen="+subFilesLen);
		
		//将fileHead及file地址更新到srcFileBuf
		for(i=0;i<subFileNum;i++)
		{
			int subFileHead = 128 + 32 * i;
			//addr singleFileLen
			addr = srcFileBuf[subFileHead + 3] & 0xff;
			addr = addr & 0xff;
			addr = (addr << 8) | (srcFileBuf[subFileHead + 2] & 0xff);
			addr = addr << 8 | (srcFileBuf[subFileHead + 1] & 0xff);
			addr = addr << 8 | (srcFileBuf[subFileHead + 0] & 0xff);		//相对位移
			singleFileLen = srcFileBuf[subFileHead + 7] & 0xff;
			singleFileLen = singleFileLen & 0xff;
			singleFileLen = (singleFileLen << 8) | (srcFileBuf[subFileHead + 6] & 0xff);
			singleFileLen = singleFileLen << 8 | (srcFileBuf[subFileHead + 5] & 0xff);
			singleFileLen = singleFileLen << 8 | (srcFileBuf[subFileHead + 4] & 0xff);
			//update fileHead,calc 新的下载地址
			addr += 128+32*subFileNum;
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+"addr="+addr+",subfileLen="+singleFileLen);
			srcFileBuf[subFileHead + 3] = (byte) ((addr >>24) & 0xFF);//B3
			srcFileBuf[subFileHead + 2] = (byte) ((addr >> 16) & 0xFF);//B2
			srcFileBuf[subFileHead + 1] = (byte) ((addr >>8) & 0xFF);//B1
			srcFileBuf[subFileHead + 0] = (byte) ((addr >>0) & 0xFF);//B0
		}
		//update crc
		byte[] crcSrc = new byte[offset-18];
		System.arraycopy(srcFileBuf, 18, crcSrc, 0, offset-18);
		CRC16 crcUtil = new CRC16();
		short crc = crcUtil.getCrc(crcSrc);
		//update S2
		srcFileBuf[16] = (byte) (crc & 0xFF);//B0
		srcFileBuf[17] = (byte) ((crc >> 8) & 0xFF);//B1
		byte[] dstFileData = new byte[offset];
		System.arraycopy(srcFileBuf, 0, dstFileData, 0, offset);
		return dstFileData;
	}
    /***************************************************************************
     * name:      exchangeData
     * description: send data
     * @arg 	    sendbuf:data list  timeout
     * @return 	    0 success else failed
     **************************************************************************/
	@Override
	public int exchangeData(List<Byte> sendbuf, long timeout,CommunicationCallBack callback)
    {
    	// Checked before taking the lock. The flag is cleared below and set again only when the
    	// peer becomes ready or a write fails, so a second call in between returns -1.
    	if(!this.mCanSendFlag)
    	{
	        BluetoothLog.e("BluetoothCommManager", "operating, you can't exchange data");
	        return -1;
		}
		// Every return path below unlocks; an added early return must do the same.
		mSendingLock.lock();
		BluetoothLog.e("BluetoothCommManager", "exchange timeout:"+timeout);
        if (!mOpenState)
        {
            BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
            mSendingLock.unlock();
            return -2;
        }
        if(downloadFlag)
        {
        	BluetoothLog.e("BluetoothCommManager", "exchangeData： is downloading state,you cann't do anything ");
            mSendingLock.unlock();
        	return -3;
        }
        
        if (mSendingState)
        {
            BluetoothLog.e("BluetoothCommManager", "exchanging data,can't enter exchanging data");
            mSendingLock.unlock();
            return -1;
        } 
        else
        {
            isExchanging = true;
			mTransferTimeStart = System.currentTimeMillis();
        	this.mCallback = callback;

        	BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
            mSendingState = true;
            mCanSendFlag = false;
        	//set state: wait ack response
        	setDeviceState(3);

        	// 3000ms + delay
			mAckTimeout = (sendbuf.size()/3072) * 1000 + 3000;
			BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);
        	
        	// create ack timer on
        	if (mWaitAckTimeoutTimer != null)
        	{
        		mWaitAckTimeoutTimer.cancel();
        		mWaitAckTimeoutTimer = null;
        	}
			mWaitAckTimeoutTimer = new Timer();
         	mWaitAckTimeoutTimer.schedule( new WaitAckTimeoutTask(), mAckTimeout);
        	
        	// create wait data timer on
            if(timeout>mAckTimeout) {
             	mDataTimeout=timeout;
            } else {
             	mDataTimeout=mAckTimeout;
            }
        	// When needWaitDataTimeout is false, no data timer is started and any earlier one is
        	// left as it is.
        	if (needWaitDataTimeout)
        	{
	        	// create data timer on
	        	if (mWaitDataTimeoutTimer != null )
	        	{
	        		mWaitDataTimeoutTimer.cancel();
	        		mWaitDataTimeoutTimer = null;
	        	}
				mWaitDataTimeoutTimer = new Timer();
	         	mWaitDataTimeoutTimer.schedule( new WaitDataTimeoutTask(), mDataTimeout);
        	}
        	// Both send paths frame their payload with the same command byte.
        	commdata = new CommData((byte) 68, sendbuf);
        	exchangeData(commdata);

            mSendingLock.unlock();
        	
        	return 0;
            
        }    
    }

	@Override
	public int exchangeData(List<Byte> sendbuf, long timeout)
	{
		return exchangeData(sendbuf,timeout,mCallback);
	}
    	
    /***************************************************************************
     * name:         downloadSendData
     * description:  send data
     * @arg 	        sendbuf:data list  timeout
     * @return 	        0 success else failed
     **************************************************************************/
    private int downloadSendData(List<Byte> sendbuf, long timeout)
    {
        mSendingLock.lock();
        BluetoothLog.e("BluetoothCommManager", "downloadSendData timeout:"+timeout);
        if (!mOpenState)
        {
            BluetoothLog.e("BluetoothCommManager", "downloadSendData Device is not open");
            mSendingLock.unlock();
            return -2;
        }
        if(mSendingState)
        {
        	BluetoothLog.e("BluetoothCommManager", "downloadSendData, can't enter exchanging data");
            mSendingLock.unlock();
            return -1;
        } else
        {
			// start time
			mTransferTimeStart = System.currentTimeMillis();

        	BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
            mSendingState = true;
            mCanSendFlag = false;
        	//set state: wait ack response
        	setDeviceState(3);
        	// 3000ms + delay
			mAckTimeout = (sendbuf.size()/3072) * 1000 + 3000;
			BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);

        	// create ack timer on
        	if (mWaitAckTimeoutTimer != null)
        	{
				mWaitAckTimeoutTimer.cancel();
				mWaitAckTimeoutTimer = null;
			}
			mWaitAckTimeoutTimer = new Timer();
			mWaitAckTimeoutTimer.schedule( new WaitAckTimeoutTask(), mAckTimeout);
        	
        	// create wait data timer on
            if(timeout>mAckTimeout)
            {
             	mDataTimeout=timeout;
            } else 
            {
             	mDataTimeout=mAckTimeout;
            }
        	if (needWaitDataTimeout)
        	{
	        	// create data timer on
	        	if (mWaitDataTimeoutTimer != null )
	        	{
					mWaitDataTimeoutTimer.cancel();
					mWaitDataTimeoutTimer = null;
				}
				mWaitDataTimeoutTimer = new Timer();
				mWaitDataTimeoutTimer.schedule( new WaitDataTimeoutTask(), mDataTimeout);
        	}

        	commdata = new CommData((byte) 68, sendbuf);
        	exchangeData(commdata);
        	//在收到确认包后再执行send通知
            mDownloadSendCondVar.close();
            mSendingLock.unlock();
        	BluetoothLog.w("BluetoothCommManager", "mDownloadSendCondVar block");
        	// The wait has no timeout. It ends only when the variable is opened, either on
        	// acknowledgement or by the error thread in exchangeData(CommData).
        	mDownloadSendCondVar.block();
        	BluetoothLog.e("BluetoothCommManager", "mDownloadSendCondVar block and close...");
        	return 0;
            
        }    
    }

    /***************************************************************************
	 * name:        exchangeData
	 * description: send data
	 * @arg			commdata:packaged data
	 * @return		0:success else failed
	 **************************************************************************/
	private int exchangeData(CommData commdata)
	{
		try
		{
			CommFrame sendFrame = frameUtil.PackBluetoothFrame(commdata);
			mExchangeThread.write(sendFrame.toByteArray());
			return 0;
		}catch (NullPointerException e)
		{
			BluetoothLog.e("BluetoothCommManager", "exchangeData(CommData commdata)--NullPointerException");
			// release a blocked download sender and report the error
			Thread sendThread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						// The 200 ms delay lets downloadSendData close mDownloadSendCondVar first;
						// it closes the variable only after this call returns. Opening it earlier
						// would be undone by that close, and the sender's untimed block() would
						// never return.
						Thread.sleep(200);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					mDownloadSendCondVar.open();
					// Re-allows exchangeData, which clears this flag on entry and refuses to run
					// while it is false.
					mCanSendFlag = true;
					if(dlCallback!=null)
					{
						dlCallback.onDownloadError(-100);
					}
				}
			};
			sendThread.start();
			return 0;
		}
	}
}
