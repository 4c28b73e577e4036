package com.alnolix.audiodriver.comm.control;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alnolix.audiodriver.comm.link.CRoutineHandler;
import com.alnolix.audiodriver.comm.link.CommPackage;
import com.alnolix.audiodriver.comm.link.DecodeThread;
import com.alnolix.audiodriver.comm.link.IToolPack;
import com.alnolix.audiodriver.comm.link.IToolPackContext;
import com.alnolix.audiodriver.comm.link.IToolUnPack;
import com.alnolix.audiodriver.comm.link.PackageTool;
import com.alnolix.audiodriver.comm.link.PlayThread;
import com.alnolix.audiodriver.comm.link.SyncQueue;
import com.alnolix.audiodriver.comm.setting.AudioCommParam;
import com.alnolix.audiodriver.comm.setting.CSetting;
import com.alnolix.audiodriver.comm.setting.CSettingFactory;
import com.alnolix.util.Logger;
import com.alnolix.util.StringUtil;

public class CCommController {
	public static enum CommProject { PRJ_COMM_F2F, PRJ_COMM_MH }
	
	/**
	 * Error code : No error 
	 */
	public final static int ERROR_SUCCESS = 0;
	
	/**
	 * Error code : Synchronous send data fail
	 */
	public final static int ERROR_CTRL_SEND_DATA_FAIL = -1;

	/**
	 * Error code : Synchronous the sent data wait ACK timeout.
	 */
	public final static int ERROR_CTRL_SEND_DATA_TIMEOUT = -2;

	/**
	 * Error code : AudioTrack write data to audio system fail.
	 */
	public final static int ERROR_CTRL_AUDIOTRACK_WRITE = -3;
	
	/**
	 * Error code : AudioRecord read data from the audio system fail.  
	 */
	public final static int ERROR_CTRL_AUDIORECORD_READ = -4;
	
	/**
	 * Error code : AudioRecord init or start error.
	 */
	public final static int ERROR_CTRL_AUDIORECORD_INIT = -5;
	
	/**
	 * Error code : AudioTrack init or start error.
	 */
	public final static int ERROR_CTRL_AUDIOTRACK_INIT = -6;
	
	/**
	 * Error code : Methods such as SendData, Send, sendCancel were called when the object is not open
	 */
	public final static int ERROR_CTRL_UNOPEN = -7;
	
	/**
	 * Error code : Illegal arguments, such as an unsupported send type
	 */
	public final static int ERROR_CTRL_ILLEGALARGUMENTS = -8;
	
	/**
	 * 录音和播音资源被其他模块占用，导致无法录音。
	 */
	public final static int ERROR_CTRL_LOSSAUDIOFOCUS = -9;
	
	/**
	 * Error code : device is not present.   
	 */
	public final static int ERROR_CTRL_NODEVICEDETECTED = -10;
	
	/**
	 * Error code : Unpack data failure.   
	 */
	public final static int ERROR_CTRL_UNPACK = -11;
	
	
	/**
	 * 描述未知错误
	 */
	public final static int ERROR_CTRL_UNKNOWE = -3000;
	
	
	
	protected final static String STR_ERROR_UNKNOW = "Unknow error.";
	
	/**
	 * Error String : Initial or start AudioTrack occur error
	 */
	protected final static String STR_ERROR_AUDIOTRACK_INIT = "Initial or start AudioTrack occur error.";
	
	/**
	 * Error String : AudioTrack write data fail.
	 */
	protected final static String STR_ERROR_AUDIOTRACK_WRITE = "AudioTrack write data fail.";
		
	/**
	 * Error String : Initial or start AudioRecord occur error.  
	 */
	protected final static String STR_ERROR_AUDIORECORD_INIT = "Initial or start AudioRecord occur error.";

	/**
	 * Error String : AudioRecord record data fail
	 */
	protected final static String STR_ERROR_AUDIORECORD_READ = "AudioRecord record data fail.";
	
	/**
	 * Error String : Send the sub data, wait ACK timeout
	 */
	protected final static String STR_ERROR_SEND_WAIT_ACK_TIIMEOUT = "Wait ack of sended sub data timeout.";

	/**
	 * Error String : After the send the sub data, then deal with its ack information, get error
	 */
	protected final static String STR_ERROR_SEND_DEAL_ACK_ERROR = "Deal with ACK of sended sub data wrong.";

	protected final static String STR_ERROR_LOSSAUDIOFOCUS = "Can't keep holding the AudioFocus.";
	
	/**
	 * Error String : device is not present
	 */
	protected final static String STR_ERROR_NODEVICEDETECTED = "No device detected.";
	
	
	/**
	 * Error String : Unpack data failure.
	 */
	protected final static String STR_ERROR_UNPACK = "Unpack data failure.";
	
	public enum CTRL_STATE { STATE_SENDING, STATE_IDLE, STATE_CLOSE };
	
	protected final static int SLEEP_TIME_JOIN_THREADEXIT = 10 * 1000;  
	
	private final static String LOG_FILENAME = "I-CCommController.txt";
	
	protected ICommControllerListener mListener = null;
	protected Context mContext = null;
	protected AudioManager mAudioManager = null;
	protected Handler mListenHandler = null;
	protected HandlerThread mListenThread = null;
	protected PlayThread mPlayThread = null;
	protected DecodeThread mDecodeThread = null;
	protected CSetting mSetting = null;  //C or MH 
	protected Handler mRoutiHandler = null;
	protected boolean mHaveOpened = false;
	protected HandlerThread mSendThread = null;
	protected SendHandler mSendHandler = null;
	protected RecvThread mRecvThread = null;
	protected SyncQueue<HandoutNotify> mHandoutNotifyQueue = new SyncQueue<HandoutNotify>();
	protected Object mListenerProtectLock = new Object();
	protected int mPreSysMediaVolume = 0; 
	
	/**
	 * Runs on mSendThread and sends one frame per message: msg.what is the frame type and msg.obj
	 * is the body. It packs the frame into sub-frames, plays each one, then waits on
	 * mHandoutNotifyQueue for the reply that RecvThread posts.
	 */
	protected class SendHandler extends Handler {
		private final static int SEND_RETRY_TIMES = 3;
		private final static int ACK_WAIT_TIME = 2000;
		private final static short PACK_NUM_ADD = 8;
		
		private boolean mExit = false;
		private short mPackNum = 0;
		
		private int mSendRetryTimes = SEND_RETRY_TIMES;

		private PackageTool mPackTool = new PackageTool();
		private IToolPack mToolPack = mPackTool;
		private IToolPackContext mToolContext = mPackTool;
		
		/**
		 * 设置是否重发。
		 * @param enable
		 */
		public void enableRetry(boolean enable) {
			if (enable) {
				mSendRetryTimes = SEND_RETRY_TIMES;
			} else {
				mSendRetryTimes = 0;
			}
		}
		
		public SendHandler(Looper looper) {
			super(looper);
		}
		
		/**
		 * The order matters: the flag stops queued messages, the interrupt breaks any blocking
		 * call, and REQ_EXIT wakes a wait on the notify queue so handleMessage can return.
		 */
		public void Exit() {
			mExit = true;
			Thread sendThread = getLooper().getThread();
			sendThread.interrupt();
			mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_EXIT, 
					HandoutNotify.PARAM_INVALID, HandoutNotify.PARAM_INVALID, null));
			
			String temp = "curThreadID = " + getLooper().getThread().getId() + 
					" name:" + getLooper().getThread().getName();
			Logger.shareInstance().writeLog(LOG_FILENAME, temp);
		}
		
		/**
		 * 发送处理，将数据转变为音频，然后写入到AudioTrack，并轮询收集ACK等回包
		 */
		@Override
		public void handleMessage (Message msg) {
			super.handleMessage(msg);
			
			if (mExit) { 
				Logger.shareInstance().writeLog(LOG_FILENAME, "SendHandler - mExit is true,return and loss all msgs");
				return;
			}
			
			byte[] data = (byte[])(msg.obj);
			byte frameType = 0;
			switch (msg.what) {
			case CommPackage.CANCEL : // 'C' cancel
			case CommPackage.DATA : // 'D' data
			case CommPackage.PARAMATER : // 'P' parameter
			case CommPackage.SHUTDOWN : // 'S' shutdown
				frameType = (byte)msg.what;
				break;
				
			default :
				// 其他类型数据不做发送处理
				return;
			}
			
			// init the packTool's tools
			mToolContext.ResetContext();
			// Packing depends on the maximum frame length from the current setting. The same size
			// must be used by RecvThread when it packs its replies.
			mToolContext.SetPackSize(mSetting.getFrameMaxLength());
			mToolContext.SetPackNum(mPackNum);
			int packNumCount = mToolPack.PackData(frameType, data);
			// save packNum for the next sending use
			mPackNum = (short)(mToolContext.GetPackNum() + PACK_NUM_ADD);
			
			if (!checkDeviceExist()) {
				Logger.shareInstance().writeLog(LOG_FILENAME, 
						"SendHandler - Ready send but isDevicePresent = false,return");
				mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_NODEVICEDETECTED, 
						0, STR_ERROR_NODEVICEDETECTED).sendToTarget();
				return;
			}
			
			// clear NotifyQueue first
			Logger.shareInstance().writeLog(LOG_FILENAME, "ready clear NotifyQueue.");
			// Notifications left over from an earlier frame are dropped before the first sub-frame
			// is played, so a late reply cannot be taken as the answer to this frame.
			mHandoutNotifyQueue.clear();
			Logger.shareInstance().writeLog(LOG_FILENAME, "clear NotifyQueue complete.");
			
			byte[] tempData = null;
			// Each sub-frame is retried in place; packIndex advances only when a matching response
			// breaks out of the retry loop, so a failure stops the whole frame instead of skipping
			// ahead.
			for (int packIndex = 0; packIndex < packNumCount;) {
				
				// get short to play
				short[] buffer = mPlayThread.EncodeData(mToolPack.GetPackByIndex(packIndex).getPackData());
				
				// wrap the wait time = estimated play time + ack wait time
				int waitTime = mPlayThread.PlayTime(buffer) + ACK_WAIT_TIME;

				Logger.shareInstance().writeLog(LOG_FILENAME, 
						"SendHandler - sub frame data [" + packIndex + "]:" 
						+ StringUtil.byte2HexStr(mToolPack.GetPackByIndex(packIndex).getPackData(), true));
				
				for (int retryTime = 0; ; retryTime++) {
					// 发送前强制把媒体音量设置为最大值。
					initSysMediaVolumn();
					
					if (!checkDeviceExist()) {
						Logger.shareInstance().writeLog(LOG_FILENAME, 
								"SendHandler - Sending but isDevicePresent = false,return");
						mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_NODEVICEDETECTED, 
								0, STR_ERROR_NODEVICEDETECTED).sendToTarget();
						return;
					}
					
					Logger.shareInstance().writeLog(LOG_FILENAME,
							"ready play [" + packIndex + "]" + mToolPack.GetPackByIndex(packIndex));
					mPlayThread.Play(buffer, frameType, mToolPack.GetPackByIndex(packIndex).getFrameNumber());
					Logger.shareInstance().writeLog(LOG_FILENAME, "play ok to queue");
					
					// ACK ('A') and NAK ('N') are not waited for
					if (frameType == CommPackage.ACK || frameType == CommPackage.NAK) {
						continue;
					}
					
					// get response from RECV thread
					HandoutNotify temp = mHandoutNotifyQueue.decrease(waitTime);
					
					// mExit is checked again after the blocking wait, because Exit() wakes this
					// thread with a REQ_EXIT that may arrive in place of a real reply.
					if (mExit) {
						Logger.shareInstance().writeLog(LOG_FILENAME, "SendHandler - mExit is true,return");
						return;
					}
					
					// deal with response
					if (null != temp) {
						// deal with REQ_EXIT
						if (temp.GetRequest() == HandoutNotify.REQ_EXIT) {
							Logger.shareInstance().writeLog(LOG_FILENAME, "SendHandler - HanoutNotify.REQ_EXIT");
							return;
						}
						
						// For the data, the ACK's package number should equal to (last FrameNumber + 1) 
						
						// deal with REQ_SUCC
						if (temp.GetRequest() == HandoutNotify.REQ_SUCC) {
							
							// deal with ACK
							if (frameType == CommPackage.DATA && temp.GetPackType() == CommPackage.ACK) {
								// A data sub-frame counts as delivered only when the ACK carries
								// that sub-frame's number plus one. RecvThread sends its ACKs with
								// the same rule (frameNumber + 1). The short cast keeps the
								// comparison correct when the number wraps at 32767.
								if (temp.GetPackNum() == (short)(mToolPack.GetPackByIndex(packIndex).getFrameNumber() + 1)) {
									Logger.shareInstance().writeLog(LOG_FILENAME, "SendHandler - HanoutNotify.REQ_SUCC recv ACK");
									//continue deal with next sub frame
									++packIndex;
									break;
								}
							}
							
							// deal with MH or other
							if (frameType != 68 && frameType == temp.GetPackType()) {
								tempData = temp.GetPackData();
								Logger.shareInstance().writeLog(LOG_FILENAME, "SendHandler - HanoutNotify.REQ_SUCC recv "+ frameType);
								//continue deal with next sub frame
								++packIndex;
								break;
							}
							
							// deal with MH's D
							if (frameType == CommPackage.DATA && 
									(temp.GetPackType() == CommPackage.DATA || temp.GetPackType() == CommPackage.MESSAGE)) {
								// D or M is received while the last sub frame is being sent,
								// then the send is assumed to be successful.
								if (packNumCount - packIndex <= 1) {
									Logger.shareInstance().writeLog(LOG_FILENAME, "SendHandler - HanoutNotify.REQ_SUCC recv D/M " + temp.GetPackType());
									//continue deal with next sub frame
									++packIndex;
									break;
								}
							}
							
						} else {
							// deal with REQ_READ_FAIL or REQ_WRITE_FAIL
							if (temp.GetRequest() == HandoutNotify.REQ_WRITE_FAIL) {
								mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_AUDIOTRACK_WRITE, 
										0, STR_ERROR_AUDIOTRACK_WRITE).sendToTarget();
								Logger.shareInstance().writeLog(LOG_FILENAME, "SendHandler - HanoutNotify.REQ_WRITE_FAIL");
								return;
							} else {
								Logger.shareInstance().writeLog(LOG_FILENAME, "SendHandler - HanoutNotify.FAIL");
							}
						}
						
						// other cases, then to retry
					} else {
						if (mExit) {
							Logger.shareInstance().writeLog(LOG_FILENAME,
									"SendHandler - mHandoutNotifyQueue.decrease null but mExit = true");
							return;
						} else {
							Logger.shareInstance().writeLog(LOG_FILENAME,
									"SendHandler - mHandoutNotifyQueue.decrease null but mExit = false");
						}
					}

					// the send is failed for somethings, and then get ready to retry
					if (retryTime + 1 > mSendRetryTimes) {
						if (null == temp) {
							Logger.shareInstance().writeLog(LOG_FILENAME, "SendHandler - resend max times - timeout");
							mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_SEND_DATA_TIMEOUT, 
									0, STR_ERROR_SEND_WAIT_ACK_TIIMEOUT).sendToTarget();
						} else {
							Logger.shareInstance().writeLog(LOG_FILENAME, "SendHandler - resend max times - ACK ERROR");
							mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_SEND_DATA_FAIL, 
									0, STR_ERROR_SEND_DEAL_ACK_ERROR).sendToTarget();
						}
						// exception occur, so return now
						return;
					}

					Logger.shareInstance().writeLog(LOG_FILENAME, "SendHandler - resend - " + (retryTime + 1));
				}

			}
			
			// if the method can come here, it's mean the send is successful, and then report it to listener
			mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONSEND, frameType, 0).sendToTarget();
			// After the generic onSend, C, P and S also get a type-specific callback carrying the
			// reply body. D ends here with only onSend.
			switch (frameType) {
			case CommPackage.CANCEL :
				frameType = ListenHandler.LISTEN_CALLBACK_ONCANCEL;
				break;
				
			case CommPackage.PARAMATER :
				frameType = ListenHandler.LISTEN_CALLBACK_ONPARAMETER;
				break;
				
			case CommPackage.SHUTDOWN :
				frameType = ListenHandler.LISTEN_CALLBACK_ONSHUTDOWN;
				break;
				
			default :
				// other return directly
				return;
			}
			
			mListenHandler.obtainMessage(frameType, tempData).sendToTarget();
			Logger.shareInstance().writeLog(LOG_FILENAME, "SendHandler - send to ListenHandler - " + frameType);
		}
	};

	/**
	 * A message from RecvThread (or an exit request) to SendHandler, sent through
	 * mHandoutNotifyQueue. Fields not set by the sender stay at PARAM_INVALID (-1).
	 */
	protected class HandoutNotify {
		public final static int PARAM_INVALID = -1;
	
		public final static int REQ_SUCC = 0;
		public final static int REQ_WRITE_FAIL = 1; 
		public final static int REQ_READ_FAIL = 2;
		public final static int REQ_EXIT = 3;
		
		private int mRequest = PARAM_INVALID;
		private int mPackNum = PARAM_INVALID;
		private int mPackType = PARAM_INVALID;
		private byte[] mData = null;
		
		public HandoutNotify(int request, int packType, 
				int packNum, byte[] data) {
			mRequest = request;
			mPackType = packType;
			mPackNum = packNum;
			mData = data;
		}
		
		public int GetPackNum() {
			return mPackNum;
		}
		
		public byte[] GetPackData() {
			return mData;
		}
		
		public int GetRequest() {
			return mRequest;
		}
		
		public int GetPackType() {
			return mPackType;
		}
	}
	
	/**
	 * Takes decoded sub-frames from DecodeThread, puts them back together, and answers D
	 * sub-frames with ACK/NAK by itself. It also posts every completed frame to the send side and
	 * to the listener.
	 */
	protected class RecvThread extends Thread {
		protected static final long PACK_WAIT_ALWAYSE = 0;
		protected boolean mExit = false;
		protected PackageTool mUnPackageTool = new PackageTool();
		protected IToolUnPack mToolUnPack = mUnPackageTool;
		protected IToolPackContext mToolUnPackContext = mUnPackageTool;
		
		protected PackageTool mPackageTool = new PackageTool();
		protected IToolPack mToolPack = mPackageTool;
		protected IToolPackContext mToolPackContext = mPackageTool;
		
		protected RecvThread() {
		}
		
		public void Exit() {
			mExit = true;
			interrupt();
		}
		
		/**
		 * Replies are played without waiting for a reply, so an ACK never waits for an ACK of its
		 * own. A separate PackageTool is used so SendHandler's packing state is not touched.
		 */
		private void SendDataWithoutACK(byte type, short packetNum, byte[] data) {
			// 当发送的响应数据时，发送后不需要根据响应的响应ACK响应，因为这个数据可能就是ACK。
			Logger.shareInstance().writeLog(LOG_FILENAME, "RecvThread SendDataWithoutACK [" + type + "][" + packetNum + "]");
			// init the packTool's tools
			mToolPackContext.ResetContext();
			mToolPackContext.SetPackSize(mSetting.getFrameMaxLength());
			mToolPackContext.SetPackNum(packetNum);

			// 对数据进行分包
			int packNumCount = mToolPack.PackData(type, data);
			
			for (int packIndex = 0; packIndex < packNumCount; ++packIndex) {
				// 对每个包进行编码并播放
				mPlayThread.Play(mToolPack.GetPackByIndex(packIndex).getPackData());
			}

		}
		
		@Override
		public void run() {
			super.run();
			
			mDecodeThread.Reset();
			do {
				byte[] data = mDecodeThread.GetDataFromDecodeQueue(PACK_WAIT_ALWAYSE);
				if (null == data) {
					continue;
				}
				
				CommPackage package1 = new CommPackage(data);
				
				// A return of 0 means the frame is complete. -10 and -11 mean more sub-frames are
				// expected or this one was a repeat. Any other value is a failure.
				int temp = mToolUnPack.AddPack(package1);
				
				byte frameType = package1.getFrameType();
				int frameNumber =  package1.getFrameNumber();
				package1.getFrameData();
				package1.getFrameLength();
				
				if (temp == 0) {
					// unpack the complete data
					byte[] realData = mToolUnPack.UnPackData();
					
					Logger.shareInstance().writeLog(LOG_FILENAME,
							"RecvThread - FRAME_SUCCESS - " + frameType);
					
					mHandoutNotifyQueue.increase(
							new HandoutNotify(HandoutNotify.REQ_SUCC, frameType, 
									frameNumber, 
									realData));
					
					//只在D时回复ACK
					// D or M
					if (frameType == CommPackage.MESSAGE) {
						mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONMESSAGE, realData).sendToTarget();
					}
					else if (frameType == CommPackage.DATA) {
						// The ACK for the last D sub-frame is sent before the listener is told, so
						// the sender stops retrying as soon as possible.
						SendDataWithoutACK(CommPackage.ACK, (short)(frameNumber + 1),null);
						mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONDATA, realData).sendToTarget();
					} else {
						Logger.shareInstance().writeLog(LOG_FILENAME, 
							"RecvThread - FRAME_SUCCESS - ??? " + frameType);
					}
				} else if (-10 == temp || -11 == temp) {
					// FRAME_NOT_OVER or FRAME_REPEAT
					// the data is received but not the whole packages,
					// and then send the ack, waiting for sender to send the next sub frame
					Logger.shareInstance().writeLog(LOG_FILENAME, 
						"RecvThread - FRAME_NOT_OVER or REPEAT " + temp);
					
					// 当收到D的子数据时，发回一个ACK
					if (frameType == CommPackage.DATA) {
						SendDataWithoutACK(CommPackage.ACK, (short)(frameNumber + 1), null);
					}
				} else {
					Logger.shareInstance().writeLog(LOG_FILENAME,
							"RecvThread - FRAME_FAIL " + temp + " and SEND NAK " + (frameNumber + 1));
					//只在D时自动发送NAK
					if (package1.getFrameType() == CommPackage.DATA) {
						SendDataWithoutACK(CommPackage.NAK, (short)(frameNumber + 1), null);
					}

					mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_UNPACK, 
							0, STR_ERROR_UNPACK).sendToTarget();
				}
			} while (!mExit);
			
			// make the send thread return when the RECV thread is exit
			mHandoutNotifyQueue.increase(
					new HandoutNotify(HandoutNotify.REQ_EXIT, HandoutNotify.PARAM_INVALID, 
								HandoutNotify.PARAM_INVALID, 
								null));
		}
	};
	
	protected class CCtrlRoutineHandler extends CRoutineHandler {
		
		public CCtrlRoutineHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case -1 : // EVENT_PLAY_WRITE_FAIL
					Logger.shareInstance().writeLog(LOG_FILENAME, 
							"CCtrlRoutineHandler - EVENT_PLAY_WRITE_FAIL");
					break;
					
				case 0 : // EVENT_PLAY_WRITE_COMPLETE
					Logger.shareInstance().writeLog(LOG_FILENAME, 
							"CCtrlRoutineHandler - EVENT_PLAY_WRITE_COMPLETE");
					// arg1 carries the frame type of the write that finished, or PARAM_INVALID
					// when there is none.
					if (msg.arg1 != HandoutNotify.PARAM_INVALID) {
						// only ACK or NAK are expected here
						if (msg.arg1 != 65 
								&& msg.arg1 != 78) {
							Logger.shareInstance().writeLog(LOG_FILENAME, 
									"EVENT_PLAY_WRITE_COMPLETE - write ok but no send to listenHandler!");
						}
					}
					break;
				
				case -4 : // EVENT_PLAY_INIT_FAIL
					// AudioTrack initial or start fail
					Logger.shareInstance().writeLog(LOG_FILENAME, 
						"CCtrlRoutineHandler - EVENT_PLAY_INIT_FAIL:" + STR_ERROR_AUDIOTRACK_INIT);
					mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_AUDIOTRACK_INIT, 
							0, STR_ERROR_AUDIOTRACK_INIT).sendToTarget();
					break;
					
				case -2 : // EVENT_RECORD_INIT_FAIL
					// AudioRecord initial or start fail
					Logger.shareInstance().writeLog(LOG_FILENAME, 
						"CCtrlRoutineHandler - EVENT_RECORD_INIT_FAIL:" + STR_ERROR_AUDIORECORD_INIT);
					mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_AUDIORECORD_INIT, 
							0, STR_ERROR_AUDIORECORD_INIT).sendToTarget();
					break;
					
				default:
					break;
			}
		}
	};
	
	protected class ListenHandler extends Handler {
		public final static int LISTEN_CALLBACK_ONSEND = 0;
		public final static int LISTEN_CALLBACK_ONPARAMETER = 1;
		public final static int LISTEN_CALLBACK_ONDATA = 2;
		public final static int LISTEN_CALLBACK_ONCANCEL = 3;
		public final static int LISTEN_CALLBACK_ONSHUTDOWN = 4;
		public final static int LISTEN_CALLBACK_ONMESSAGE = 5;
		public final static int LISTEN_CALLBACK_ONERROR = 6;
		public final static int LISTEN_CALLBACK_DEVICEPLUGGED = 7;
		public final static int LISTEN_CALLBACK_DEVICEUNPLUGGED = 8;
		
		public ListenHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage (Message msg) {
			super.handleMessage(msg);
			ICommControllerListener recordListener = null;
			// The listener is read under the lock and called outside it, so release() can clear it
			// without waiting on a running callback. Messages still queued after Close are dropped
			// because mHaveOpened is false.
			synchronized (mListenerProtectLock) {
				if (null == mListener || !mHaveOpened) {
					return;
				} else {
					recordListener = mListener;
				}
			}
			
			if(null == recordListener) {
				return;
			}
			
			switch (msg.what) {
				case LISTEN_CALLBACK_ONSEND :
					Logger.shareInstance().writeLog(LOG_FILENAME, "ListenCallback - onSend - ");
					//msg.arg1 == frameType
					recordListener.onSend((byte)msg.arg1);
					break;
					
				case LISTEN_CALLBACK_ONPARAMETER :
					//msg.obj == dataBody
					byte[] temp = (null == msg.obj ? new byte[0] : (byte[])msg.obj);
					Logger.shareInstance().writeLog(LOG_FILENAME, 
							"ListenCallback - onParameter - " + temp.length + " " + temp);
					recordListener.onParameter(temp);
					
					break;
					
				case LISTEN_CALLBACK_ONDATA :
					//msg.obj == dataBody
					temp = (null == msg.obj ? new byte[0] : (byte[])msg.obj);
					Logger.shareInstance().writeLog(LOG_FILENAME, 
							"ListenCallback - onData - " + temp.length + " " + temp);
					recordListener.onData(temp);
				
					break;
					
				case LISTEN_CALLBACK_ONSHUTDOWN :
					//msg.obj == dataBody
					temp = (null == msg.obj ? new byte[0] : (byte[])msg.obj);
					Logger.shareInstance().writeLog(LOG_FILENAME, 
							"ListenCallback - onShutDown - " + temp.length + " " + temp);
					recordListener.onShutdown(temp);
					break;
					
				case LISTEN_CALLBACK_ONCANCEL :
					//msg.obj == dataBody
					temp = (null == msg.obj ? new byte[0] : (byte[])msg.obj);
					Logger.shareInstance().writeLog(LOG_FILENAME, 
							"ListenCallback - onCancel - " + temp.length + " " + temp);
					recordListener.onCancel(temp);
					break;
					
				case LISTEN_CALLBACK_ONMESSAGE :
					//msg.obj == dataBody
					temp = (null == msg.obj ? new byte[0] : (byte[])msg.obj);
					Logger.shareInstance().writeLog(LOG_FILENAME, 
							"ListenCallback - onMessage - " + temp.length + " " + temp);
					recordListener.onMessage(temp);
					break;
					
				case LISTEN_CALLBACK_ONERROR :
					//msg.arg1 == errorCode
					//msg.obj == errorString
					String str = (null == msg.obj ? new String(STR_ERROR_UNKNOW) : (String)msg.obj);
					
					Logger.shareInstance().writeLog(LOG_FILENAME, 
							"ListenCallback - onError - " + str);
					
					recordListener.onError(msg.arg1, str);
					break;
				
				case LISTEN_CALLBACK_DEVICEPLUGGED :
					Logger.shareInstance().writeLog(LOG_FILENAME, 
							"ListenCallback - devicePlugged");
					recordListener.onDevicePlugged();
					break;
	
				case LISTEN_CALLBACK_DEVICEUNPLUGGED :
					Logger.shareInstance().writeLog(LOG_FILENAME, 
							"ListenCallback - deviceUnplugged");
					recordListener.onDeviceUnplugged();
					break;
					
				default :
					break;
			}
		}
	};
	
	public static interface ICommControllerListener {
		/**
		 * Event : Device plugged
		 */
		public void onDevicePlugged();
		/**
		 * Event : Device unplugged
		 */
		public void onDeviceUnplugged();
		/**
		 * Event : Error
		 */
		public void onError(int errorCode, String errorString);
		/**
		 * Event : Command sent successfully
		 */
		public void onSend(byte type);
		/**
		 * Event : Parameter command received
		 */
		public void onParameter(byte data[]);
		/**
		 * Event : Data command received
		 */
		public void onData(byte data[]);
		/**
		 * Event : Message command received
		 */
		public void onMessage(byte data[]);
		/**
		 * Event : Cancel command received
		 */
		public void onCancel(byte data[]);
		/**
		 * Event : Shutdown command received
		 */
		public void onShutdown(byte data[]);
	}
	
	/**
	 * Check if the object is open
	 * @return
	 */
	public synchronized boolean isOpened() {
		return mHaveOpened;
	}
	
	/**
	 * Open
	 * @param param
	 * @param context
	 * @param recordListener
	 * @param project
	 * @return
	 */
	public synchronized int Open(AudioCommParam param, Context context, 
			ICommControllerListener recordListener, CommProject project) {
		if (null == recordListener || null == context) {
			throw new IllegalArgumentException(
				"CCommController : Open arguments are invalid ; listener=" + recordListener + " cx=" + context);
		}
		
		// Opening again closes the old threads first, so only one set of threads ever runs.
		if (mHaveOpened) {
			Close();
		}
		
		int retValue = init(param, context, recordListener, project);
		if (ERROR_SUCCESS == retValue) {
			mHaveOpened = true;
		} else {
			// When init fails part way, the threads it already started are torn down here.
			release();
			mHaveOpened = false;
		}
		
		return retValue;
	}

	/**
	 * 设置系统媒体的音量
	 * @param mediaVolumn,[0,最大音量]
	 */
	private void setMediaStreamVolumn(int mediaVolumn){
		if(mAudioManager == null) return;
		
		int preVolumn = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if(mediaVolumn == preVolumn){//如果要设置的值等于当前音量，则直接返回。
			return;
		}
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolumn, 0);
		
		//若未达到目标值，则循环调用adjustStreamVolume逐步增减调整。
		preVolumn = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if(preVolumn != mediaVolumn){
			int gap = Math.abs(preVolumn - mediaVolumn);
			int dir = AudioManager.ADJUST_LOWER;
			if(preVolumn < mediaVolumn){
				dir = AudioManager.ADJUST_RAISE;
			}
			else {//预期值小于当前值，则需要降低。
				dir = AudioManager.ADJUST_LOWER;
			}
			for (int i = 0; i < gap; i++) {
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir, 0);
			}
		}
		preVolumn = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);//check if it is correct
		if(preVolumn != mediaVolumn){
			Logger.shareInstance().writeLog(LOG_FILENAME, "setMediaStreamVolumn fail."+mediaVolumn);
		}
	}
	
	/**
	 * 初始化系统媒体，将音量调整到最大。
	 */
	protected void initSysMediaVolumn(){
		if(mAudioManager == null) return;
		
		int nMediaStreamMaxVolumn = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		setMediaStreamVolumn(nMediaStreamMaxVolumn);
		Logger.shareInstance().writeLog(LOG_FILENAME, "initSysMediaVolumn complete.");
	}
	
	/**
	 * 保存当前系统媒体音量。
	 */
	protected void saveCurrentSysMediaVolumn(){
		if(mAudioManager == null) return;
		
		mPreSysMediaVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * 还原系统媒体音量到上次保存的状态。
	 */
	protected void restoreSysMediaVolumn(){
		if(mAudioManager == null) return;
		
		setMediaStreamVolumn(mPreSysMediaVolume);
	}
	
	/**
	 * Intial all resource when object initial
	 * @param param
	 * @param cx
	 * @param listener
	 * @param project
	 * @return
	 */
	protected int init(AudioCommParam param, Context cx, ICommControllerListener listener, CommProject project) {
		int retValue = ERROR_SUCCESS;
		mContext = cx;
		mAudioManager = (AudioManager)cx.getSystemService(Context.AUDIO_SERVICE);
		//在初始化播放和录音前，保存当前音量
		saveCurrentSysMediaVolumn();
		
		synchronized (mListenerProtectLock) {
			mListener = listener;
		}
		
		if (CommProject.PRJ_COMM_MH == project) {
			mSetting = CSettingFactory.MHCreate(param);
		} else {
			mSetting = CSettingFactory.F2FCreate(param);
		}
		
		mRoutiHandler = new CCtrlRoutineHandler(Looper.getMainLooper());
		mSetting.setRoutineHandler((CCtrlRoutineHandler) mRoutiHandler);

		mPlayThread = mSetting.getPlayThread();
		mDecodeThread = mSetting.getDecodeThread();
		
		mPlayThread.setDaemon(true);
		mDecodeThread.setDaemon(true);

		mListenThread = new HandlerThread("AudioDriver.CCommController.ListenThread");
		mListenThread.setDaemon(true);
		mListenThread.start();
		mListenHandler = new ListenHandler(mListenThread.getLooper()); 
		
		// start default send and recv thread
		mSendThread = new HandlerThread("AudioDriver.CCommController.SendThread");
		mSendThread.setDaemon(true);
		mSendThread.start();
		mSendHandler = new SendHandler(mSendThread.getLooper());
		// The send thread is given a higher priority so audio playback and the ACK timing are less
		// disturbed by other work.
		android.os.Process.setThreadPriority(mSendThread.getThreadId(), android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
		
		mRecvThread = new RecvThread();
		mRecvThread.setDaemon(true);
		mRecvThread.start();
		
		// PlayThread
		mPlayThread.Reset();
		mPlayThread.start();
		
		// DecodeThread
		mDecodeThread.start();
		
		// resume play and decode, report the first failure
		if (ERROR_SUCCESS == retValue) {
			if (mPlayThread.ResumePlay()) {
				if (!mDecodeThread.ResumeDecode()) {
					retValue = ERROR_CTRL_AUDIORECORD_INIT;
				}
			} else {
				retValue = ERROR_CTRL_AUDIOTRACK_INIT;
			}
		}
		
		return retValue;
	}
	
	/**
	 * Release all resources when object close
	 */
	protected void release() {
		// decodeThread
		if (null != mDecodeThread) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "ready release decodeThread");
			mDecodeThread.StopThread();
			try {
				mDecodeThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
		
		// sendThread
		if (null != mSendThread) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "ready release sendThread");
			// The looper is quit before Exit() so no new messages are handled. Exit then breaks
			// out of a handleMessage that is waiting for a reply.
			mSendHandler.getLooper().quit();
			mSendHandler.Exit();
			try {
				mSendThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
		
		// recvThread
		if (null != mRecvThread) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "ready release recvThread");
			mRecvThread.Exit();
			try {
				mRecvThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
		
		// playThread
		if (null != mPlayThread) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "ready release playThread");
			mPlayThread.Flush();
			mPlayThread.StopThread();
			try {
				mPlayThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}

		// listenThread
		if (null != mListenThread) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "ready release listenThread");
			mListenThread.getLooper().quit();
		}
		

		// The references are cleared after the joins. A thread that did not end within 10 s is
		// left running but is no longer reachable.
		mPlayThread = null;
		mDecodeThread = null;
		mSendHandler = null;
		mSendThread = null;
		mRecvThread = null;
		
		//release了所有资源后，才还原系统媒体音量。
		restoreSysMediaVolumn();

		mContext = null;

		Logger.shareInstance().writeLog(LOG_FILENAME, "ready wait listenThread quit");
		
		// Cleared last under the lock, so ListenHandler drops any callbacks still queued.
		synchronized (mListenerProtectLock) {
			mListener = null;
		}
		
		Logger.shareInstance().writeLog(LOG_FILENAME, "release complete.");
	}
	
	/**
	 * Check if connected
	 * @return
	 */
	protected boolean checkDeviceExist() {
		Logger.shareInstance().writeLog(LOG_FILENAME, "checkDeviceExist");
		if(mAudioManager != null){
			// Only a wired headset being plugged in is checked as a sign that a device is present.
			return mAudioManager.isWiredHeadsetOn();
		}
		else return false;
	}
	
	/**
	 * Clean the buffer when send
	 */
	protected void flushForSend() {
		if (!mHaveOpened) return;

		for (byte msgID : CommPackage.COMMPACKTYPE) {
			if (msgID == CommPackage.ACK || msgID == CommPackage.NAK) {
				continue;
			}
			
			if (null != mSendHandler) {
				mSendHandler.removeMessages(msgID);
			}
		}
		
		// after clearing the send queue, an exit notice is also queued
		if (null != mHandoutNotifyQueue) {
			mHandoutNotifyQueue.increase(
					new HandoutNotify(HandoutNotify.REQ_EXIT, HandoutNotify.PARAM_INVALID, 
							HandoutNotify.PARAM_INVALID, null));
		}
	}
	
	
	/**
	 * Close object in synchronized way
	 */
	public synchronized void Close() {
		
		if (!mHaveOpened) return;
		
		release();
		mHaveOpened = false;
	}
	
	/**
	 * Send parameter to DEC in synchronized way
	 * @return
	 * <li>{@link #ERROR_CTRL_ILLEGALARGUMENTS}
	 * <li>{@link #ERROR_CTRL_UNOPEN} 
	 */
	public synchronized int SendParameter() {
		
		// The model name is cut to 54 bytes. The 10-byte header holds, in order: a 0 byte, play
		// baud rate, record baud rate and output voltage, each as big-endian 16 bits, then a 1
		// byte and the maximum frame length as 16 bits.
		final int MAX_MODELDATA_LEN = 54;
		
		if (!mHaveOpened) {
			return ERROR_CTRL_UNOPEN;
		}
		
		byte[] modelTemp = Build.MODEL.getBytes();
		int modelDataLen = (modelTemp.length + 10 > MAX_MODELDATA_LEN + 10 ? 
				MAX_MODELDATA_LEN : modelTemp.length);
		
		if (modelDataLen < 0 ) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "SendParameter model len is negative!");
			return ERROR_CTRL_UNKNOWE;
		}
		
		byte[] param = new byte[10 + modelDataLen];
		
		param[0] = 0x00;
		param[1] = (byte)((mSetting.getPlayBaudRate() >> 8) & 0xff);
		param[2] = (byte)((mSetting.getPlayBaudRate() & 0xff));
		param[3] = (byte)((mSetting.getRecordBaudRate() >> 8) & 0xff);
		param[4] = (byte)((mSetting.getRecordBaudRate() & 0xff));
		param[5] = (byte)((mSetting.getDeviceOuputVoltage() >> 8) & 0xff);
		param[6] = (byte)((mSetting.getDeviceOuputVoltage() & 0xff));
		param[7] = 0x01;
		param[8] = (byte)((mSetting.getFrameMaxLength() >> 8) & 0xff);
		param[9] = (byte)((mSetting.getFrameMaxLength() & 0xff));
		System.arraycopy(modelTemp, 0, param, 10, modelDataLen);
		
		return SendNow(CommPackage.PARAMATER, param);
	}
	
	/**
	 * Send data to DEC in synchronized way
	 * @param data
	 * @return
	 * <li>{@link #ERROR_CTRL_ILLEGALARGUMENTS}
	 * <li>{@link #ERROR_CTRL_UNOPEN} 
	 */
	public synchronized int SendData(byte[] data) {
		return SendNow(CommPackage.DATA, data);
	}

	/**
	 * Inform DEC cancle sending in synchronized way
	 * @return
	 * <li>{@link #ERROR_CTRL_ILLEGALARGUMENTS}
	 * <li>{@link #ERROR_CTRL_UNOPEN} 
	 */
	public synchronized int SendCancel() {
		return SendNow(CommPackage.CANCEL, null);
	}
	
	/**
	 * Inform DEC power off in synchronized way
	 * @return
	 * <li>{@link #ERROR_CTRL_ILLEGALARGUMENTS}
	 * <li>{@link #ERROR_CTRL_UNOPEN} 
	 */
	public synchronized int SendShutDown() {
		return SendNow(CommPackage.SHUTDOWN, null);
	}

	/**
	 * Set wrong resend status in synchronized way
	 * @param enable
	 * @return
	 */
	public synchronized boolean EnableRetry(boolean enable) {
		if (mHaveOpened && null != mSendHandler) {
			mSendHandler.enableRetry(enable);
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Get the state of current object in synchronized way
	 * @return
	 */
	public synchronized CTRL_STATE GetCurrentState() {
		// The state is SENDING only while a frame message is still queued. A frame that is already
		// being played, with its message taken off the queue, shows as IDLE.
		if (!mHaveOpened) {
			return CTRL_STATE.STATE_CLOSE;
		}
		
		for (byte msgID : CommPackage.COMMPACKTYPE) {
			if (msgID == CommPackage.ACK || msgID == CommPackage.NAK) {
				continue;
			}
			
			if (mSendHandler.hasMessages(msgID)) {
				return CTRL_STATE.STATE_SENDING;
			}
		}
		
		return CTRL_STATE.STATE_IDLE;
	}
	
	/**
	 * Abort sendding in synchronizedway
	 */
	public synchronized void flushSending() {
		flushForSend();
	}

	/**
	 * Check if connected in synchronized way
	 * @return
	 */
	public synchronized boolean isDevicePresent() {
		Logger.shareInstance().writeLog(LOG_FILENAME, "isDevicePresent");
		return checkDeviceExist();
	}

	/**
	 * Send data whose type is defined by 'type', to the other side in synchronized way
	 * @param type
	 * @param data
	 * @return
	 * <li>{@link #ERROR_CTRL_NODEVICEDETECTED}
	 * <li>{@link #ERROR_CTRL_UNOPEN}
	 * <li>{@link #ERROR_CTRL_ILLEGALARGUMENTS}
	 * <li>{@link #ERROR_SUCCESS}
	 */
	public synchronized int Send(byte type, byte[] data) {
		int errorCode = 0;
		
		if (!mHaveOpened) {
			return ERROR_CTRL_UNOPEN;
		}
			
		if (!checkDeviceExist()) {
			return ERROR_CTRL_NODEVICEDETECTED;
		}
		
		boolean valid = false;
		// Only types listed in COMMPACKTYPE are accepted, and A/N are always refused because only
		// RecvThread sends them.
		for (byte msgID : CommPackage.COMMPACKTYPE) {
			if (msgID == type) {
				valid = true;
				break;
			}
		}
		if (!valid || type == CommPackage.ACK 
				|| type == CommPackage.NAK) {
			// illegal type
			errorCode = ERROR_CTRL_ILLEGALARGUMENTS;
		} else {
			// The body is cloned so the caller may reuse its array while the send thread still
			// works on it.
			byte[] temp = (null == data ? (byte[])null : data.clone());
			mSendHandler.obtainMessage(type, temp).sendToTarget();
			errorCode = ERROR_SUCCESS;
		}
		
		return errorCode;
	}
	
	/**
	 * Send data immediately in synchronized way
	 * @param type
	 * @param data
	 * @return
	 * <li>{@link #ERROR_CTRL_ILLEGALARGUMENTS}
	 * <li>{@link #ERROR_CTRL_UNOPEN} 
	 */
	public synchronized int SendNow(byte type, byte[] data) {
		// 立刻结束上一次数据的发送然后发送数据
		flushSending();
		return Send(type, data);
	}
}
