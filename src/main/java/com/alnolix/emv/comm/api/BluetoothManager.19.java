package com.alnolix.emv.comm.api;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.CommData;
import com.alnolix.btprotocol.comm.api.CommFrame;
import com.alnolix.btprotocol.comm.api.FrameUtil;
import com.alnolix.btprotocol.comm.api.ResultCode;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

/**
 * Drives the frame exchange with the device over Bluetooth: it tracks ACK and NAK replies, drops
 * duplicate frames, resends on timeout and reconnects. Protocol events are handled on the handler
 * thread of CtrlThread. Application callbacks always run on a new thread, so they never run while
 * mSendingLock is held.
 */
public class BluetoothManager extends CommunicationManagerBase {
	
	
	private Lock mSendingLock = null;
	
	private boolean mOpenState = false;
	private boolean mSendingState = false;

	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mSetupConnectionCondition = null;
	private ConditionVariable mShutDownCondition = null;
	private int mCancelCount = 0;
	private int mShutDownCount = 0;
	private long mAckTimeout = 1000;
	private CommunicationCallBack mCallback = null;

	private HandlerThread broadcastThreadConnect = null;// 线程
	private boolean ConnectStateReceiverRegistered = false;
	private boolean lrcError = false;
	// 判断之前是否是连接状态
	private boolean lastStateIsConnected = false;
	
	private SetupConnectionThread mSetupConnectionThread = null;
	private ExchangeThread mExchangeThread = null;
	private CtrlThread mCtrlThread = null;
	private Handler mCtrlHandler = null;
	private UnpackDataThread mUnpackDataThread = null;
	private Handler mUnpackDataHandler = null;
	private int repeatCount = 0;
	private int repeatCount_wrongACK = 0;
	private ConditionVariable mDownloadSendCondVar = null;

	private CommData commdata = null;
	private static final byte STX = 0x02;
	/**
	 * Starts above 65535, so the first received frame can never look like a repeat of the last
	 * one.
	 */
	private int mRcvDataFrameNumNow = 75536;
	private int mRcvDataFrameNumLast = 75536;
	private String identifiers = null;// 初始化为null
	private boolean reconnected = false;
	private int reconnectSendRepeatCount = 0;// 重连后，重发的次数
	private Timer mWaitAckTimeoutTimer = null;
	private Timer mWaitDataTimeoutTimer = null;
	private long mTransferTimeStart = 0;
	private int commMode = -1;
	private boolean isExchanging = false;
	
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private CommFrame commFrame = null;
	private byte calcLRC = 0;
	private static Context mContext = null;
	private Object unpackObjectLock_data = new Object();
	private Object reconnectObjectLock = new Object();
	private boolean mCanSendFlag = false;
	private int mDeviceState_temp = -1;
	private FrameUtil frameUtil = new FrameUtil();
	
	private enum DownLoadState {
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
	};
	private DownLoadState mDownloadState;
	private int frameNumber;
	private int downloadRcvLen;
	private byte[] downloadRcvData;
	private DownloadCallback dlCallback;
	private boolean downloadFlag;
	private ConditionVariable mDownLoadCondition;
	private boolean downloadSendFramFlag;
	

	/**
	 * Fires when no ACK arrives within mAckTimeout. It only acts in state 3 (sending), where it
	 * posts arg1=5 to the control handler, which then resends.
	 */
	private class WaitAckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// The state is checked under mSendingLock so that it cannot change between the check
			// and the post.
			mSendingLock.lock();
			// 在发送状态时，检测收到ack超时
			if (getDeviceState() == 3) {
				if (mCtrlHandler != null) {
					BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
					Message msg = mCtrlHandler.obtainMessage();
					msg.arg1 = 5;
					msg.obj = null;
					msg.sendToTarget();
				}
			}
			mSendingLock.unlock();
		}
	}

	/**
	 * Owns the looper that serializes every protocol event. arg1 is 0 for a complete frame, 20 for
	 * a channel disconnect, and anything else is an error or timeout code.
	 */
	private class CtrlThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			mCtrlHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					BluetoothLog.e("BluetoothCommManager", "CtrlThread handleMessage result:"+ msg.arg1);
					// Each path through handleMessage must unlock exactly once. Some paths unlock
					// early so that they can wait on reconnection or on the unpack lock, and then
					// lock again before the shared unlock.
					mSendingLock.lock();
					BluetoothLog.e("BluetoothCommManager", "CtrlThread  lock 1");
					if (msg.arg1 == 0) {// 收到一个完整的帧
						CommData recvCommData = (CommData) msg.obj;
						if (recvCommData == null) {
							BluetoothLog.e("BluetoothCommManager","recvCommData==null");
						}

						BluetoothLog.e("BluetoothCommManager","Device state:"+ getDeviceState());
						switch (getDeviceState()) {
						
						case 0:
							mSendingLock.unlock();
							break;
							
						case 1:
							mSendingLock.unlock();
							break;
							
						case 2:
							mSendingLock.unlock();
							break;
							
						case 3:// 发送状态
							if (commMode == 1&& recvCommData.getType() == 68) {// DATA
								BluetoothLog.w("BluetoothCommManager","in state_sending--MODE_DUPLEX--receive data");
								mRcvDataFrameNumNow = recvCommData.getFrameNum();
								BluetoothLog.w("BluetoothCommManager","recvData framNum="+ mRcvDataFrameNumNow);
								final byte[] dataArr = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									dataArr[i] = recvCommData.getData().get(i);
								}
								CommData replyACKData = new CommData((byte) 65, null);// ACK
								// The reply ACK carries the received frame number plus 1. The send
								// counter is borrowed for that one frame and then put back, so the
								// next data frame keeps its own number.
								int mFrmNumSend = frameUtil.getSendFrameNumber();
								frameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow+ 1));
								exchangeData(replyACKData);
								frameUtil.setSendFrameNumber((short) mFrmNumSend);// 恢复send包序号为发送包的序号

								// In duplex mode a repeated frame is still ACKed, because our
								// earlier ACK may have been lost, but it is passed to the
								// application only once.
								if (mRcvDataFrameNumNow == mRcvDataFrameNumLast) {
									BluetoothLog.w("BluetoothCommManager","in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
								} else {
									mRcvDataFrameNumLast = mRcvDataFrameNumNow;
									Thread t = new Thread() {
										public void run() {
											if (mCallback != null) {
												mCallback.onReceive(dataArr);
											}
										}
									};
									t.start();
								}
								mSendingLock.unlock();
								break;
							} 
							else if (commMode == 1&& recvCommData.getType() == 77) {// MESSAGE
								BluetoothLog.w("BluetoothCommManager","in state_sending--MODE_DUPLEX--receive message");
								final byte[] dataArr = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									dataArr[i] = recvCommData.getData().get(i);
								}
								Thread t = new Thread() {
									public void run() {
										if (mCallback != null) {
											mCallback.onProgress(dataArr);
										}
									}
								};
								t.start();

								mSendingLock.unlock();
								break;
							} 
							else if (recvCommData.getType() == 65) {// ACK
								// After a data frame is sent, the send counter is already 8 ahead
								// of it. So the frame being acknowledged is
								// getSendFrameNumber()-8, and a correct ACK carries that number
								// plus 1.
								BluetoothLog.w("BluetoothCommManager","received ACK:FrameNum="+ recvCommData.getFrameNum()+ ",last send data framNUM="+ (frameUtil.getSendFrameNumber()-8));
								boolean ACKNumberRight = false;
								// 发送序号已回绕时，按65536换算期望的ACK序号
								if (frameUtil.getSendFrameNumber() >= 0&& frameUtil.getSendFrameNumber() <= 7) {
									int value = frameUtil.getSendFrameNumber()+ 65536;
									if ((recvCommData.getFrameNum() == 0&& value - 8 == 65535)||(recvCommData.getFrameNum() == value - 8 + 1)) {
										ACKNumberRight = true;
									}
								}
								else {
									if (recvCommData.getFrameNum() == frameUtil.getSendFrameNumber()-8+1) {
										ACKNumberRight = true;
									}
								}

								// A correct ACK ends the send. All retry counters are cleared, the
								// ACK timer is stopped and the state moves to 4 (receiving) to
								// wait for the reply data.
								if (ACKNumberRight == true) {
									repeatCount = 0;
									repeatCount_wrongACK = 0;
									mSendingState = false;
									setDeviceState(4);
									BluetoothLog.w("BluetoothCommManager","time of from send to received ack ="+ (System.currentTimeMillis()- mTransferTimeStart));
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									BluetoothLog.w("BluetoothCommManager", "send open 2");
									// The flag is set before the condition is opened, so a waiting
									// sender sees success.
									mCanSendFlag = true;
									mDownloadSendCondVar.open();

									reconnected = false;
									repeatCount = 0;
									reconnectSendRepeatCount = 0;
									// During a download, only the download condition is signalled,
									// and only when a frame send is being awaited. Otherwise the
									// application gets onSendOK.
									if (downloadFlag) {
										mDownloadState = DownLoadState.DOWNLOAD_SEND_OK;
										if (downloadSendFramFlag) {
											mDownLoadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--0");
										}
									}
									else {
										Thread t = new Thread() {
											public void run() {
												if (mCallback != null) {
													mCallback.onSendOK();
												}
											}
										};

										t.start();
									}
								} else {

									// Wrong ACKs trigger at most 3 resends (counts 0, 1 and 2).
									// The next wrong ACK gives up, and the error goes to the
									// download callback or the application callback.
									if (repeatCount_wrongACK >= 3) {
										repeatCount_wrongACK = 0;
										resetSendVar();
										BluetoothLog.w("BluetoothCommManager","STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
										BluetoothLog.w("BluetoothCommManager", "send open 9");
										mCanSendFlag = true;
										mDownloadSendCondVar.open();

										if (mWaitAckTimeoutTimer != null) {
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer = null;
										}

										if (downloadFlag) {
											mDownloadState = DownLoadState.DOWNLOAD_ERROR;
											mDownLoadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--1");
											Thread t = new Thread() {
												public void run() {
													if (dlCallback != null) {
														dlCallback.onDownloadError(-8);
													}
												}
											};
											t.start();
										} else {
											if (isExchanging == true) {
												isExchanging = false;
											}
											Thread t = new Thread() {
												public void run() {
													if (mCallback != null) {
														mCallback.onError(8,
																"Sending StateUnknown Error, call closeResource and open device again.");
													}
												}
											};
											t.start();
										}// end downloadFlag

									} else {
										BluetoothLog.e("BluetoothCommManager","received wrong ACK, resend data");
										// The resend winds the counter back 8 so that the frame
										// keeps its original number. The ACK timer is restarted
										// before the frame goes out, and the counter is restored
										// afterwards.
										int mFrmNumSend = frameUtil.getSendFrameNumber();
										frameUtil.setSendFrameNumber((short) (mFrmNumSend - 8));// 原数据的编号

										BluetoothLog.e("BluetoothCommManager","resend data framNumber="+ frameUtil.getSendFrameNumber());
										if (mWaitAckTimeoutTimer != null) {
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer = null;
										}
										mWaitAckTimeoutTimer = new Timer();
										mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
										exchangeData(commdata);
										frameUtil.setSendFrameNumber((short) mFrmNumSend);// 恢复send包序号为发送包的序号
										repeatCount_wrongACK++;
									}
								}// end ACKNumberRight==true

							} 
							else if (recvCommData.getType() == 78) {// NAK
								// A NAK also triggers at most 3 resends before the send is
								// abandoned. This counter is shared with the timeout resend path.
								if (repeatCount >= 3) {
									repeatCount = 0;
									resetSendVar();
									BluetoothLog.w("BluetoothCommManager","STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
									BluetoothLog.w("BluetoothCommManager", "send open 3");
									mCanSendFlag = true;
									mDownloadSendCondVar.open();
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									if (mWaitDataTimeoutTimer != null) {
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer = null;
									}
									if (downloadFlag) {
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--2");
										Thread t = new Thread() {
											public void run() {
												if (dlCallback != null) {
													dlCallback.onDownloadError(-8);
												}
											}
										};
										t.start();
									} else {
										if (isExchanging == true) {
											isExchanging = false;
										}
										Thread t = new Thread() {
											public void run() {
												if (mCallback != null) {
													mCallback.onError(8,
															"Sending StateUnknown Error, call closeResource and open device again.");
												}
											}
										};
										t.start();
									}// end downloadFlag
								} else {
									BluetoothLog.e("BluetoothCommManager","received NAK, resend data");
									int mFrmNumSend = frameUtil.getSendFrameNumber();
									frameUtil.setSendFrameNumber((short) (mFrmNumSend - 8));// 原数据的编号

									BluetoothLog.e("BluetoothCommManager","resend data framNumber="+ frameUtil.getSendFrameNumber());
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									mWaitAckTimeoutTimer = new Timer();
									mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
									exchangeData(commdata);

									frameUtil.setSendFrameNumber((short) mFrmNumSend);// 恢复send包序号为发送包的序号
									repeatCount++;
								}

							} else if (recvCommData.getType() == 68|| recvCommData.getType() == 77) {
								BluetoothLog.w("BluetoothCommManager","received data or message in sending state");
								// While sending, only a repeat of the last data frame is ACKed
								// again, so the peer stops retrying. Any new data or message
								// received in this state is dropped.
								if (recvCommData.getType() == 68&& mRcvDataFrameNumLast == recvCommData.getFrameNum()) {
									CommData replyACKData = new CommData((byte) 65, null);// ACK
									int mFrmNumSend = frameUtil.getSendFrameNumber();
									// The ACK number comes from mRcvDataFrameNumNow, which equals
									// the repeated frame's number here because that frame was the
									// last one accepted.
									frameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow+ 1));

									exchangeData(replyACKData);
									frameUtil.setSendFrameNumber((short) mFrmNumSend);// 恢复send包序号为发送包的序号
								}

							} else if (recvCommData.getType() == 80) {// PARAMETER
								BluetoothLog.w("BluetoothCommManager","receive paramater fram in sending state,abandon");
							} else {
								BluetoothLog.w("BluetoothCommManager","unknoe commond,abandon...");
							}

							mSendingLock.unlock();
							break;
							
						case 4:// 接收状态
							if (recvCommData == null) {
								BluetoothLog.w("BluetoothCommManager","recvCommData==null in ctrl thread");
							}
							if (recvCommData.getData() == null) {
								BluetoothLog.w("BluetoothCommManager","recvCommData.getData()==null in ctrl thread");
							}
							BluetoothLog.w("BluetoothCommManager","SUCCESS STATE_RECVING");
							mRcvDataFrameNumNow = recvCommData.getFrameNum();
							BluetoothLog.w("BluetoothCommManager","SUCCESS STATE_RECVING,FrameNum= "+ mRcvDataFrameNumNow);
							// ACK, NAK and parameter frames are not expected while receiving. They
							// are dropped, and if the previous state was connected, the state
							// returns to 2.
							if (recvCommData.getType() == 65|| recvCommData.getType() == 78|| recvCommData.getType() == 80) {
								BluetoothLog.w("BluetoothCommManager", "COMMAND/NAK/PARAMATER ABANDON");
								if (lastStateIsConnected) {
									BluetoothLog.w("BluetoothCommManager","lastStateIsConnected=true,set it false--1");
									lastStateIsConnected = false;
									setDeviceState(2);
								}
								mSendingLock.unlock();
							} 
							else if (recvCommData.getType() == 68) {
								if (lastStateIsConnected) {
									BluetoothLog.w("BluetoothCommManager","lastStateIsConnected=true,set it false--2");
									lastStateIsConnected = false;
								}
								
								final byte[] dataArr = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									dataArr[i] = recvCommData.getData().get(i);
									// Download data is copied only up to the length of the
									// caller's buffer. Longer frames are cut off, and
									// downloadRcvLen records the copied length at line 447.
									if (downloadFlag && i < downloadRcvData.length){
										downloadRcvData[i] = recvCommData.getData().get(i);
									}
								}

								// 在接收到数据后立即响应对方的ACK
								CommData replyACKData = new CommData((byte) 65, null);
								int mFrmNumSend = frameUtil.getSendFrameNumber();
								frameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow+ 1));
								exchangeData(replyACKData);
								frameUtil.setSendFrameNumber((short) mFrmNumSend);// 恢复send包序号为发送包的序号

								// The frame is a repeat because the peer missed our earlier ACK.
								// The send state is reset, but the data is not delivered again.
								if (mRcvDataFrameNumLast == mRcvDataFrameNumNow) { // 重复的包只交给应用一次
									BluetoothLog.w("BluetoothCommManager","received same fram,but we have received it last time,abandon it now");
									resetSendVar();
									mSendingLock.unlock();
									break;
								}
								mRcvDataFrameNumLast = mRcvDataFrameNumNow;

								resetSendVar();
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}

								// The lock is released before delivery so that the download waiter
								// and the callbacks run without holding it.
								mSendingLock.unlock();

								BluetoothLog.w("BluetoothCommManager", "downloadFlag=" + downloadFlag	+ ",commMode="+ commMode);
								if (downloadFlag) {
									downloadRcvLen = Math.min(dataArr.length, downloadRcvData.length);
									mDownloadState = DownLoadState.DOWNLOAD_RECEIVE;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--3");

								} else {
									// In master/slave mode, data reaches the application only
									// while an exchange is pending, and receiving it ends the
									// exchange. In duplex mode every data frame is delivered.
									if (commMode == 0) {
										BluetoothLog.w("BluetoothCommManager","CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging="+ isExchanging);
										if (isExchanging == true) {
											isExchanging = false;

											Thread t = new Thread() {
												public void run() {
													if (mCallback != null) {
														mCallback.onReceive(dataArr);
													}
												}
											};
											t.start();
										}
									} 
									else if (commMode == 1) {
										BluetoothLog.w("BluetoothCommManager","CtrlThead:commMode=MODE_DUPLEX");
										Thread t = new Thread() {
											public void run() {
												if (mCallback != null) {
													mCallback.onReceive(dataArr);
												}
											}
										};
										t.start();
									}

								}
							}// endif DATA
							else if (recvCommData.getType() == 77) {
								if (lastStateIsConnected) {
									BluetoothLog.w("BluetoothCommManager","lastStateIsConnected=true,set it false--3");
									lastStateIsConnected = false;
								}
								final byte[] dataArr = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									dataArr[i] = recvCommData.getData().get(i);
								}

								// A message frame that arrives during a download aborts the
								// download with code -9.
								if (downloadFlag) {// 在下载过程中收到应用message
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									if (mWaitDataTimeoutTimer != null) {
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer = null;
									}
									resetSendVar();
									mSendingLock.unlock();

									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--333");
									Thread t = new Thread() {
										public void run() {
											if (dlCallback != null) {
												dlCallback.onDownloadError(-9);
											}
										}
									};

									t.start();
								} else { // 正常进行通信收到应用message
									mSendingLock.unlock();

									if (commMode == 0) {
										if (isExchanging == true) {
											Thread t = new Thread() {
												public void run() {
													if (mCallback != null) {
														mCallback.onProgress(dataArr);
													}
												}
											};
											t.start();
										}
									}
									else if (commMode == 1) {
										Thread t = new Thread() {
											public void run() {
												if (mCallback != null) {
													mCallback.onProgress(dataArr);
												}
											}
										};
										t.start();
									}

								}
							} // endif message
							else {
								// Any other frame type in the receiving state aborts the current
								// exchange. Both timers are stopped so that no late timeout
								// follows the error.
								if (lastStateIsConnected) {
									BluetoothLog.w("BluetoothCommManager","lastStateIsConnected=true,set it false--4");
									lastStateIsConnected = false;
								}
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}
								resetSendVar();
								mSendingLock.unlock();
								if (downloadFlag) {
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--4");
									Thread t = new Thread() {
										public void run() {
											if (dlCallback != null) {
												dlCallback.onDownloadError(-9);
											}
										}
									};
									t.start();
								} else {
									if (isExchanging == true) {
										isExchanging = false;
									}
									Thread t = new Thread() {
										public void run() {
											if (mCallback != null) {
												mCallback.onError(11,
														"Recving StateExchage state error,prompt send command again.");
											}
										}
									};
									t.start();
								}
							}

							break;

						case 5:// 取消命令
							// A CANCEL frame from the device confirms the cancel. Any other frame
							// counts as a failed attempt.
							if (recvCommData.getType() == 67) {// CANCEL
								BluetoothLog.e("BluetoothCommManager", "cancel success!");
								resetSendVar();
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mSendingLock.unlock();

								if (downloadFlag) {
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--5");
									Thread t = new Thread() {
										public void run() {
											if (dlCallback != null) {
												dlCallback.onDownloadError(-10);
											}
										}
									};
									t.start();
								} else {
									Thread t = new Thread() {
										public void run() {
											if (mCallback != null) {
												mCallback.onError(12, "Cancel success.");
											}
										}
									};
									t.start();
								}
								break;
							}

							BluetoothLog.e("BluetoothCommManager", "cancell failed!");
							mCancelCount++;
							// The cancel is resent while mCancelCount stays at 2 or below, so
							// there are at most two resends before the cancel is reported as
							// failed.
							if (mCancelCount > 2) {
								resetSendVar();
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mSendingLock.unlock();
								if (downloadFlag) {
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--6");
									Thread t = new Thread() {
										public void run() {
											if (dlCallback != null) {
												dlCallback.onDownloadError(-10);
											}
										}
									};
									t.start();
								} else {
									Thread t = new Thread() {
										public void run() {
											if (mCallback != null) {
												mCallback.onError(13, "Cancel failed.");
											}
										}
									};
									t.start();
								}
							} else {
								// 重发取消命令并重启定时器
								mAckTimeout = 1000;

								CommData cancelCommData = new CommData((byte) 67, null);
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mWaitAckTimeoutTimer = new Timer();
								mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
								exchangeData(cancelCommData);
								mSendingLock.unlock();
							}

							break;

						case 6:// shutdown
							// A shutdown reply of type 83, or a third failure, opens
							// mShutDownCondition so that whoever is waiting for shutdown is
							// released.
							if (recvCommData.getType() == 83) {
								BluetoothLog.e("BluetoothCommManager","shutdown success!");
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mSendingLock.unlock();
								mShutDownCondition.open();
							} else {
								BluetoothLog.e("BluetoothCommManager","shutdown failed!");
								mShutDownCount++;
								if (mShutDownCount > 2) {
									// 停止重发
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									mSendingLock.unlock();
									mShutDownCondition.open();
								} else {// 重发一次shutdown
									mAckTimeout = 1000;

									CommData syndata = new CommData((byte) 83,null);
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									mWaitAckTimeoutTimer = new Timer();
									mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);

									exchangeData(syndata);
									mSendingLock.unlock();
								}
							}
							// If any shutdown reply arrives during a download, the download is
							// always ended as an error.
							if (downloadFlag) {
								mDownloadState = DownLoadState.DOWNLOAD_ERROR;
								mDownLoadCondition.open();
								BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--7");
							}
							break;

						default:
							break;
						}

					} else if (msg.arg1 == 20) {// 蓝牙通道断开
						BluetoothLog.e("BluetoothCommManager","ctrl thread--disconnect,deviceState="+ getDeviceState());
						// Reconnect steps are serialized with the timeout reconnect path at line
						// 1290 through reconnectObjectLock.
						synchronized (reconnectObjectLock) {
							switch (getDeviceState()) {
							case 0:
								mDeviceState_temp = 0;
								mSendingLock.unlock();
								break;

							case 1:
								// A disconnect during connection setup is reported as a failure.
								// Opening the condition releases the thread waiting on setup.
								mSetupConnectionSuccess = false;
								mSendingLock.unlock();
								mSetupConnectionCondition.open();

								mDeviceState_temp = 1;
								break;

							case 2:

								// If the device is already closed, only the lock is released.
								// Everything else was torn down before.
								if (!mOpenState) {// 如果已经释放
									BluetoothLog.e("BluetoothCommManager","already closed device");
									mSendingLock.unlock();// 释放锁，避免阻塞
									break;
								}
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
									mSetupConnectionThread = null;
								}
								if (mExchangeThread != null) {
									mExchangeThread.cancel();
									mExchangeThread = null;
								}

								// Handler and thread references are cleared before quitting, so
								// later posts find null rather than a dead looper.
								mCtrlHandler = null;
								mCtrlThread = null;

								if (mUnpackDataHandler != null) {
									// 清除残留数据
									mUnpackDataHandler.removeMessages(0);
									// 退出线程
									mUnpackDataHandler.getLooper().quit();
									mUnpackDataHandler = null;
									mUnpackDataThread = null;
								}
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}

								// Quitting its own looper ends this thread once handleMessage
								// returns. The reconnect below starts new worker threads.
								this.getLooper().quit();// 退出CtrlThread的消息循环

								mDeviceState_temp = 2;

								mSendingLock.unlock();
								break;

							case 3:

								if (!mOpenState) {// 如果已经释放
									BluetoothLog.e("BluetoothCommManager","already closed device");
									mSendingLock.unlock();
									break;
								}
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
									mSetupConnectionThread = null;
								}
								if (mExchangeThread != null) {
									mExchangeThread.cancel();
									mExchangeThread = null;
								}

								mCtrlHandler = null;
								mCtrlThread = null;

								if (mUnpackDataHandler != null) {
									// 清除残留数据
									mUnpackDataHandler.removeMessages(0);
									// 退出线程
									mUnpackDataHandler.getLooper().quit();
									mUnpackDataHandler = null;
									mUnpackDataThread = null;
								}

								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								BluetoothLog.w("BluetoothCommManager", "send open 7");
								// The flag is cleared before the condition is opened, so a waiting
								// sender sees failure rather than success.
								mCanSendFlag = false;
								mDownloadSendCondVar.open();

								this.getLooper().quit();// 退出CtrlThread的消息循环

								mSendingLock.unlock();

								mDeviceState_temp = 3;
								break;

							case 4:
								if (!mOpenState) {// 如果已经释放
									BluetoothLog.e("BluetoothCommManager","already closed device");
									mSendingLock.unlock();
									break;
								}
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
									mSetupConnectionThread = null;
								}
								if (mExchangeThread != null) {
									mExchangeThread.cancel();
									mExchangeThread = null;
								}

								mCtrlHandler = null;
								mCtrlThread = null;

								if (mUnpackDataHandler != null) {
									// 清除残留数据
									mUnpackDataHandler.removeMessages(0);
									// 退出线程
									mUnpackDataHandler.getLooper().quit();
									mUnpackDataHandler = null;
									mUnpackDataThread = null;
								}
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}

								this.getLooper().quit();// 退出CtrlThread的消息循环

								mSendingLock.unlock();

								mDeviceState_temp = 4;
								break;
								
						        case 5:
						            if (!mOpenState) {// 如果已经释放
						            BluetoothLog.e("BluetoothCommManager","already closed device");
						            mSendingLock.unlock();
						            break;
						            }
						            if (mSetupConnectionThread != null) {
						                mSetupConnectionThread.cancel();
						                mSetupConnectionThread = null;
						            }
						            if (mExchangeThread != null) {
						                mExchangeThread.cancel();
						                mExchangeThread = null;
						            }
						            
						            mCtrlHandler = null;
						            mCtrlThread = null;
						            
						            if (mUnpackDataHandler != null) {
						                mUnpackDataHandler.removeMessages(0);
						                mUnpackDataHandler.getLooper().quit();
						                mUnpackDataHandler = null;
						                mUnpackDataThread = null;
						            }
						           
						            if (mWaitAckTimeoutTimer != null) {
						                mWaitAckTimeoutTimer.cancel();
						                mWaitAckTimeoutTimer = null;
						            }
						            
						            this.getLooper().quit();// 退出CtrlThread的消息循环
						            
						            mSendingLock.unlock();// 若不释放 当前线程阻塞
						            
						            mDeviceState_temp = 5;
						            break;

							case 6:
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mSendingLock.unlock();
								mShutDownCondition.open();

								mDeviceState_temp = 6;
								break;

							default:
								break;

							}
							
							// In master/slave mode, a drop while sending or receiving triggers one
							// reconnect attempt. In any other state the error is reported and the
							// resources are closed.
							if (commMode == 0) {// MODE_MASTERSLAVE：发送或接收状态下断开时重连，其他全停
								BluetoothLog.w("BluetoothCommManager","MODE_MASTERSLAVE--mDeviceState_temp ="+ mDeviceState_temp);
								if (mDeviceState_temp == 3|| mDeviceState_temp == 4) {// 在发送或者接收状态，进行重连
									int beforeReconnectState = mDeviceState_temp;// 记录重连前的状态

									// 释放资源
									closeResourceForReconnect();

									boolean result;
									// A negative result from openDeviceForReconnect counts as
									// failure.
									result = openDeviceForReconnect(identifiers) >= 0 ? true: false;

									if (result == false) {
										// 重连失败
										if (mWaitAckTimeoutTimer != null) {
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer = null;
										}
										if (mWaitDataTimeoutTimer != null) {
											mWaitDataTimeoutTimer.cancel();
											mWaitDataTimeoutTimer = null;
										}

										if (downloadFlag) {
											mDownloadState = DownLoadState.DOWNLOAD_ERROR;
											mDownLoadCondition.open();
											BluetoothLog.w("BluetoothCommManager","MODE_MASTERSLAVE--mDownLoadCondition open--8");
											Thread t = new Thread() {
												public void run() {
													if (dlCallback != null) {
														dlCallback.onDownloadError(-11);
													}
												}
											};
											t.start();
										} else {
											if (commMode == 0) {
												if (isExchanging == true) {
													isExchanging = false;
												}
												Thread t = new Thread() {
													public void run() {
														BluetoothLog.e("BluetoothCommManager","MODE_MASTERSLAVE--openDeviceForReconnect failed--");
														if (mCallback != null) {
															mCallback.onError(20,"Bluetooth channel disconnected");
														}
													}
												};
												t.start();
											} else if (commMode == 1) {
												Thread t = new Thread() {
													public void run() {
														BluetoothLog.e("BluetoothCommManager","MODE_DUPLEX--openDeviceForReconnect failed--");
														if (mCallback != null) {
															mCallback.onError(20,"Bluetooth channel disconnected");
														}
													}
												};
												t.start();
											}
										}// end downloadFlag
									} else {
										// 重连成功
										BluetoothLog.w("BluetoothCommManager","MODE_MASTERSLAVE--reconnect successful--not send data again--");

										BluetoothLog.w("BluetoothCommManager","MODE_MASTERSLAVE--reconnect successful-set DeviceState to before reconnect,DeviceState="+ beforeReconnectState);
										setDeviceState(beforeReconnectState);

										// 重连前为发送状态时重发
										if (beforeReconnectState == 3) {
											if (commdata == null) {
												BluetoothLog.e("BluetoothCommManager","MODE_MASTERSLAVE--reconnect successful--commdata==null--1");
											} else {
												try {
													commdata.getFrameNum();
													setDeviceState(3);
													BluetoothLog.e("BluetoothCommManager","MODE_MASTERSLAVE--reconnect successful--timeout, resend data");
													int mFrmNumSend = frameUtil.getSendFrameNumber();
													frameUtil.setSendFrameNumber((short) (mFrmNumSend - 8));// 原数据的编号

													BluetoothLog.e("BluetoothCommManager","MODE_MASTERSLAVE--reconnect successful--resend data framNumber="+ frameUtil.getSendFrameNumber());
													if (mWaitAckTimeoutTimer != null) {
														mWaitAckTimeoutTimer.cancel();
														mWaitAckTimeoutTimer = null;
													}
													mWaitAckTimeoutTimer = new Timer();
													mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
													exchangeData(commdata);

													frameUtil.setSendFrameNumber((short) mFrmNumSend);// 恢复send包序号为发送包的序号

													reconnected = true;// 重连

												} catch (NullPointerException e) {
													BluetoothLog.e("BluetoothCommManager","MODE_MASTERSLAVE--reconnect successful--commdata==null--2");
												}
											}// end commData !=null

										}
									}

								}
								else {
									if (commMode == 0) {
										if (isExchanging == true) {
											isExchanging = false;
										}
										Thread t = new Thread() {
											public void run() {
												BluetoothLog.e("BluetoothCommManager","--ctrlThread--MODE_MASTERSLAVE--disconnect--");
												if (mCallback != null) {
													mCallback.onError(20,"Bluetooth channel disconnected");
												}
											}
										};
										t.start();
									} else if (commMode == 1) {

										Thread t = new Thread() {
											public void run() {
												BluetoothLog.e("BluetoothCommManager","--ctrlThread--disconnect--MODE_DUPLEX--commMode=MODE_DUPLEX");
												if (mCallback != null) {
													mCallback.onError(20,"Bluetooth channel disconnected");
												}
											}
										};
										t.start();
									}
									closeResource();

								}
							}// end MODE_MASTERSLAVE
							else if (commMode == 1) {
								BluetoothLog.w("BluetoothCommManager","MODE_DUPLEX--mDeviceState_temp=" + mDeviceState_temp);
								// 在发送时中断连接，则进行重连
								if (mDeviceState_temp == 3) {
									int beforeReconnectState = mDeviceState_temp;// 记录重连前的状态

									// 释放资源
									closeResourceForReconnect();

									// 重连

									boolean result;

									result = openDeviceForReconnect(identifiers) >= 0 ? true: false;

									if (result == false) {
										// 重连失败
										if (mWaitAckTimeoutTimer != null) {
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer = null;
										}
										if (mWaitDataTimeoutTimer != null) {
											mWaitDataTimeoutTimer.cancel();
											mWaitDataTimeoutTimer = null;
										}

										if (downloadFlag) {
											mDownloadState = DownLoadState.DOWNLOAD_ERROR;
											mDownLoadCondition.open();
											BluetoothLog.w("BluetoothCommManager","MODE_DUPLEX--mDownLoadCondition open--8");
											Thread t = new Thread() {
												public void run() {
													if (dlCallback != null) {
														dlCallback.onDownloadError(-11);
													}
												}
											};
											t.start();
										} else {
											if (commMode == 0) {
												if (isExchanging == true) {
													isExchanging = false;
												}
												Thread t = new Thread() {
													public void run() {
														BluetoothLog.e("BluetoothCommManager","MODE_MASTERSLAVE--openDeviceForReconnect failed--");
														if (mCallback != null) {
															mCallback.onError(20,"Bluetooth channel disconnected");
														}
													}
												};
												t.start();
											} else if (commMode == 1) {
												Thread t = new Thread() {
													public void run() {
														BluetoothLog.e("BluetoothCommManager","MODE_DUPLEX--openDeviceForReconnect failed--");
														if (mCallback != null) {
															mCallback.onError(20,"Bluetooth channel disconnected");
														}
													}
												};
												t.start();
											}
										}// end downloadFlag
									} else {
										// 重连成功
										BluetoothLog.w("BluetoothCommManager","MODE_DUPLEX--reconnect successful--not send data again--");

										BluetoothLog.w("BluetoothCommManager","MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState="+ beforeReconnectState);
										setDeviceState(beforeReconnectState);

										// 重连前为发送状态时重发
										if (beforeReconnectState == 3) {
											if (commdata == null) {
												BluetoothLog.e("BluetoothCommManager","MODE_DUPLEX--reconnect successful--commdata==null--1");
											} else {
												try {
													commdata.getFrameNum();
													setDeviceState(3);
													BluetoothLog.e("BluetoothCommManager","MODE_DUPLEX--reconnect successful--timeout, resend data");
													int mFrmNumSend = frameUtil.getSendFrameNumber();
													frameUtil.setSendFrameNumber((short) (mFrmNumSend - 8));// 原数据的编号

													BluetoothLog.e("BluetoothCommManager","MODE_DUPLEX--reconnect successful--resend data framNumber="+ frameUtil.getSendFrameNumber());
													if (mWaitAckTimeoutTimer != null) {
														mWaitAckTimeoutTimer.cancel();
														mWaitAckTimeoutTimer = null;
													}
													mWaitAckTimeoutTimer = new Timer();
													mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);

													exchangeData(commdata);

													frameUtil.setSendFrameNumber((short) mFrmNumSend);// 恢复send包序号为发送包的序号

													reconnected = true;// 重连

												} catch (NullPointerException e) {
													BluetoothLog.e("BluetoothCommManager","MODE_DUPLEX--reconnect successful--commdata==null--2");
												}
											}// end commData !=null
										}

									}

								}
								else {
									if (commMode == 0) {
										if (isExchanging == true) {
											isExchanging = false;
										}
										Thread t = new Thread() {
											public void run() {
												BluetoothLog.e("BluetoothCommManager","--ctrlThread--MODE_MASTERSLAVE--disconnect--");
												if (mCallback != null) {
													mCallback.onError(20,"Bluetooth channel disconnected");
												}
											}
										};
										t.start();
									} else if (commMode == 1) {

										Thread t = new Thread() {
											public void run() {
												BluetoothLog.e("BluetoothCommManager","--ctrlThread--MODE_DUPLEX--disconnect--");
												if (mCallback != null) {
													mCallback.onError(20,"Bluetooth channel disconnected");
												}
											}
										};
										t.start();
									}

									closeResource();

								}
							}

						}// end synchronized reconnectObject

					} else {// 错误及超时
						final ResultCode resultCode = new ResultCode(8, "Unknown Error, call closeResource and open device again.");
						resultCode.setCode(msg.arg1);
						resultCode.autoDespriction(msg.arg1);

						int frmNum;
						// For a frame format error, the partial unpack state is thrown away so
						// that parsing restarts at STX. frmNum keeps the bad frame's number for
						// the NAK.
						if (msg.arg1 == 7) {// 帧格式错误
							BluetoothLog.e("BluetoothCommManager","ctrlThead--FRAMEFORMAT ERROR,code="+ msg.arg1);
							// mSendingLock is released before unpackObjectLock_data is taken and
							// locked again afterwards, so this thread never holds both locks at
							// once.
							mSendingLock.unlock();
							synchronized (unpackObjectLock_data) {

								curUnpackState = FrameState.STX;
								rawDataList.clear();
								dataList.clear();
								
								frmNum = commFrame.getFrameNumber();
								BluetoothLog.e("BluetoothCommManager","ctrlThead--FRAMEFORMAT ERROR,frameNum ="+ frmNum);

								commFrame = new CommFrame();
								calcLRC = 0;
							}
							mSendingLock.lock();
						} else {
							frmNum = 0;
						}

						BluetoothLog.w("BluetoothCommManager", "DeviceState=" + getDeviceState());
						switch (getDeviceState()) {
						case 0:
							mSendingLock.unlock();
							break;
						case 1:
							mSendingLock.unlock();
							break;
						case 2:
							if (msg.arg1 == 7) {
								BluetoothLog.w("BluetoothCommManager","STATE_CONNECTED--lrcError=" + lrcError);
								if (lrcError) {
									BluetoothLog.w("BluetoothCommManager","STATE_CONNECTED--LRC ERROR,send NAK");
									CommData NAKData = new CommData((byte) 78,null);
									int mFrmNumSend = frameUtil.getSendFrameNumber();
									// The NAK is numbered as the bad frame plus 1, the same way an
									// ACK would be, and the send counter is then restored.
									frameUtil.setSendFrameNumber((short) (frmNum + 1));// frmNum是收到数据包的序号
									exchangeData(NAKData);

									frameUtil.setSendFrameNumber((short) mFrmNumSend);
									lrcError = false;
								}
								mSendingLock.unlock();
							}
							else {
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mSendingLock.unlock();
								if (downloadFlag) {
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--9");
								}
							}
							break;
							
						case 3:
							// In master/slave mode, a data timeout while sending ends the exchange
							// with onTimeout. The resend logic below still runs afterwards.
							if (msg.arg1 == 14) {// 等待数据超时
								BluetoothLog.w("BluetoothCommManager","wait data timeout--state=STATE_SENDING");
								if (commMode == 0) {
									if (!downloadFlag) {
										if (isExchanging == true) {
											isExchanging = false;

											Thread t = new Thread() {
												public void run() {
													if (mCallback != null) {
														mCallback.onTimeout();
													}
												}
											};
											t.start();
										}
									}
								}
							}
							// Timeouts resend up to 3 times. After that comes one reconnect, and
							// after the reconnect, one more resend. The next timeout disconnects.
							if (repeatCount < 3&& reconnected == false) {

								BluetoothLog.e("BluetoothCommManager", "timeout, resend data");
								int mFrmNumSend = frameUtil.getSendFrameNumber();
								frameUtil.setSendFrameNumber((short) (mFrmNumSend - 8));// 原数据的编号

								BluetoothLog.e("BluetoothCommManager","resend data framNumber="+ frameUtil.getSendFrameNumber());
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mWaitAckTimeoutTimer = new Timer();
								mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
								exchangeData(commdata);

								frameUtil.setSendFrameNumber((short) mFrmNumSend);
								repeatCount++;
							} else if (reconnected == false) {// 重发次数用完，进行重连
								repeatCount = 0;
								resetSendVar();
								BluetoothLog.w("BluetoothCommManager","STATE_SEND - Recv timeout SendData Times too many!- stopResolve");
								
								BluetoothLog.w("BluetoothCommManager", "send open 7");
								mCanSendFlag = false;
								mDownloadSendCondVar.open();

								// The lock is released for the reconnect, because closing and
								// reopening can take time and other threads need the lock
								// meanwhile.
								mSendingLock.unlock();
								boolean result;
								synchronized (reconnectObjectLock) {
									closeResourceForReconnect();
									result = openDeviceForReconnect(identifiers) >= 0 ? true: false;
								}
								mSendingLock.lock();

								if (result == false) {
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									if (mWaitDataTimeoutTimer != null) {
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer = null;
									}
									if (downloadFlag) {
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--10");
										Thread t = new Thread() {
											public void run() {
												if (dlCallback != null) {
													dlCallback.onDownloadError(-11);
												}
											}
										};

										t.start();
									} else {
										if (isExchanging == true) {
											isExchanging = false;
										}
										Thread t = new Thread() {
											public void run() {
												if (mCallback != null) {
													mCallback.onError(20,"Bluetooth channel disconnected");
												}
											}
										};
										t.start();
									}// end downloadFlag

								} else {
									// closeResource may have run while the lock was released. The
									// resend happens only if the device is still open.
									if (mOpenState) {// 判断closeResouce是否已经调用
										setDeviceState(3);
										BluetoothLog.e("BluetoothCommManager", "reconnect successful--timeout, resend data");

										int mFrmNumSend = frameUtil.getSendFrameNumber();
										frameUtil.setSendFrameNumber((short) (mFrmNumSend - 8));// 原数据的编号

										BluetoothLog.e("BluetoothCommManager","reconnect successful--resend data framNumber="+ frameUtil.getSendFrameNumber());
										if (mWaitAckTimeoutTimer != null) {
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer = null;
										}
										mWaitAckTimeoutTimer = new Timer();
										mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
										exchangeData(commdata);

										frameUtil.setSendFrameNumber((short) mFrmNumSend);
										BluetoothLog.w("BluetoothCommManager", "set reconnected=true--1");
										reconnected = true;
									}
									
								}// reconnected
							} else {
								// 重连后只再重发一次
								if (reconnectSendRepeatCount >= 1) {
									reconnectSendRepeatCount = 0;

									resetSendVar();
									BluetoothLog.w("BluetoothCommManager", "STATE_SEND-reconnect--send reach max 2");
									
									mCanSendFlag = false;
									mDownloadSendCondVar.open();
									
									setDeviceState(0);

									reconnected = false;

									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									if (mWaitDataTimeoutTimer != null) {
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer = null;
									}

									if (broadcastThreadConnect != null) {
										broadcastThreadConnect.quit();

										broadcastThreadConnect = null;
									} else {
										BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");
									}
									BluetoothLog.w("BluetoothCommManager","ctrlThread()--ConnectStateReceiverRegistered="+ ConnectStateReceiverRegistered);
									if (ConnectStateReceiverRegistered) {
										try {
											mContext.unregisterReceiver(bluetoothConnectStateRequest);
											ConnectStateReceiverRegistered = false;
										} catch (IllegalArgumentException e) {
											BluetoothLog.w("BluetoothCommManager","Receiver not registered--14--");
										} catch (Exception e) {
											BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--60--");
										}
									}
									BluetoothLog.e("BluetoothCommManager","reconnect--send reach max 2, set STATE_DISCONNECT");
									if (downloadFlag) {
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--11");
										Thread t = new Thread() {
											public void run() {
												if (dlCallback != null) {
													dlCallback.onDownloadError(-11);
												}
											}
										};

										t.start();
									} else {
										if (isExchanging == true) {
											isExchanging = false;
										}
										Thread t = new Thread() {
											public void run() {
												if (mCallback != null) {
													mCallback.onError(20,"Bluetooth channel disconnected");
												}
											}
										};
										t.start();
									}// end downloadFlag
									// The lock is released around closeResource and then taken
									// again for the shared unlock at line 1448.
									mSendingLock.unlock();
									closeResource();
									mSendingLock.lock();
								} else {
									BluetoothLog.e("BluetoothCommManager", "reconnect successful--timeout, resend data");

									int mFrmNumSend = frameUtil.getSendFrameNumber();
									frameUtil.setSendFrameNumber((short) (mFrmNumSend - 8));// 原数据的编号
									
									BluetoothLog.e("BluetoothCommManager","reconnect successful--resend data framNumber="+ frameUtil.getSendFrameNumber());
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									mWaitAckTimeoutTimer = new Timer();
									mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
									exchangeData(commdata);

									frameUtil.setSendFrameNumber((short) mFrmNumSend);
									++reconnectSendRepeatCount;// 重发
								}

							}// end reconnectSendRepeatCount >=1
							
							mSendingLock.unlock();
							break;

						case 4:
							if (msg.arg1 == 7) {
								BluetoothLog.w("BluetoothCommManager", "STATE_RECVING--lrcError=" + lrcError);
								if (lrcError) {
									BluetoothLog.w("BluetoothCommManager","STATE_RECVING--LRC ERROR,send NAK");
									CommData NAKData = new CommData((byte) 78,null);
									int mFrmNumSend = frameUtil.getSendFrameNumber();

									frameUtil.setSendFrameNumber((short) (frmNum + 1));// 将NAK的响应号放在包编号+1

									exchangeData(NAKData);

									frameUtil.setSendFrameNumber((short) mFrmNumSend);// 恢复send包序号为发送包的序号
									lrcError = false;

								}
								mSendingLock.unlock();
							} else {
								resetSendVar();
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}
								mSendingLock.unlock();
								// While receiving, a data timeout leads to onTimeout only in
								// master/slave mode with an exchange pending. In a download, it is
								// marked DOWNLOAD_TIMEOUT without calling back.
								if (msg.arg1 == 14) {
									BluetoothLog.w("BluetoothCommManager","wait data timeout--state=STATE_RECVING");
									if (downloadFlag) {
										mDownloadState = DownLoadState.DOWNLOAD_TIMEOUT;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--12");
									} else {
										BluetoothLog.w("BluetoothCommManager","ctrlThead:timeout,commMode="+ commMode+ ",isExchanging="+ isExchanging);
										if (commMode == 0) {
											if (isExchanging == true) {
												isExchanging = false;
												Thread t = new Thread() {
													public void run() {
														if (mCallback != null) {
															mCallback.onTimeout();
														}
													}
												};
												t.start();
											}

										}
									}
								} else {

									if (downloadFlag) {
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--13");
										Thread t = new Thread() {
											public void run() {
												if (dlCallback != null) {
													dlCallback.onDownloadError(-100);
												}
											}
										};
										t.start();
									} else {
										if (isExchanging == true) {
											isExchanging = false;
										}
										// Code 5 is the ACK-timeout event posted by
										// WaitAckTimeoutTask. In this state it ends the exchange
										// without notifying the application.
										if (resultCode.getCode() == 5) {
											// 取消命令期间收到的数据帧直接丢弃
										} else {
											Thread t = new Thread() {
												public void run() {
													if (mCallback != null) {
														mCallback.onError(resultCode.getCode(),
																resultCode.getCodeDespriction());
													}
												}
											};
											t.start();
										}

									}
								}
							}
							break;

						// In the cancel state, every error or timeout counts as a failed cancel
						// attempt, with the same limit of two resends.
						case 5:
							BluetoothLog.e("BluetoothCommManager", "cancel failed!");
							mCancelCount++;
							if (mCancelCount > 2) {
								resetSendVar();
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}
								mSendingLock.unlock();
								if (downloadFlag) {
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--14");
									Thread t = new Thread() {
										public void run() {
											if (dlCallback != null) {
												dlCallback.onDownloadError(-10);
											}
										}
									};
									t.start();
								} else {
									if (isExchanging == true) {
										isExchanging = false;
									}
									Thread t = new Thread() {
										public void run() {
											if (mCallback != null) {
												mCallback.onError(13, "Cancel failed.");
											}
										}
									};
									t.start();
								}
							} else {
								// 重发取消命令并重启定时器
								mAckTimeout = 1000;

								CommData cancelCommData = new CommData((byte) 67, null);
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mWaitAckTimeoutTimer = new Timer();
								mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
								exchangeData(cancelCommData);
								mSendingLock.unlock();
							}
							break;

						case 6:
							BluetoothLog.e("BluetoothCommManager","shutdown failed!");
							mShutDownCount++;
							// After a third shutdown failure, resending stops and the waiter is
							// released anyway.
							if (mShutDownCount > 2) {
								// 停止重发
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}
								mSendingLock.unlock();
								mShutDownCondition.open();
								if (downloadFlag) {
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager","mDownLoadCondition open--15");
								} else {
									if (isExchanging == true) {
										isExchanging = false;
									}
								}
							} else {// 重发一次shutdown
								mAckTimeout = 1000;

								CommData syndata = new CommData((byte) 83,null);

								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mWaitAckTimeoutTimer = new Timer();
								mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);

								exchangeData(syndata);
								mSendingLock.unlock();
							}
							break;
							
						default:
							break;
						}

					}
				}
			};
			Looper.loop();
		}
	}

}
