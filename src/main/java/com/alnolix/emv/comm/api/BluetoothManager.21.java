package com.alnolix.emv.comm.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.ConditionVariable;

import com.alnolix.btprotocol.comm.api.BluetoothCommParam;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.ClsUtils;
import com.alnolix.btprotocol.comm.api.CommData;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Android connection manager that opens an RFCOMM link to a device with the Serial Port Profile
 * UUID, remembering which socket creation method and delay worked so a later open can reuse them.
 */
public class BluetoothManager extends CommunicationManagerBase
{
	/**
	 * Standard Serial Port Profile service UUID; the record-based socket creation calls below look
	 * up this service on the remote device.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static private Context mContext = null;

	/**
	 * Records which of methods 1, 2 or 3 produced the last successful connect; -1 until one
	 * succeeds. Static, so it outlives a single manager instance.
	 */
	private static short TestMode_RfCommMethodNum = -1;
	/**
	 * When true, every pre-connect sleep is skipped, and on an "MX4" model a failed attempt ends
	 * the setup instead of trying the next method.
	 */
	private static boolean TestMode_notDelay = false;
	/**
	 * Counts setup threads that stopped because the caller had already given up on the open; only
	 * incremented here.
	 */
	private static int mOpenFailedBlockCounts = 0;

	/**
	 * Result read by the waiter once mSetupConnectionCondition opens; every exit path of the setup
	 * thread sets it before opening, except the openFailedReturned returns.
	 */
	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mSetupConnectionCondition = null;
	private boolean openFailedReturned = false;
	private boolean bondedLastTime = false;

	/**
	 * 1, 2 or 3 selects the socket creation method; any other value falls back to method 1 on the
	 * retry path.
	 */
	private short rfCommMethod = -1;
	/**
	 * Either 1000 or 3000 after a successful connect; any value other than 1000 makes the first
	 * attempt use the 3 second path.
	 */
	private short sleepTime = -1;
	/**
	 * When 1 and the device was not bonded last time, the first attempt waits 3 seconds instead of
	 * 1.
	 */
	private short needPair = -1;
	/**
	 * Only a value of 0 is copied into needPair before saving, so a successful connect can clear
	 * the pairing requirement but never set it.
	 */
	private short needPair_adjust = -1;

	private SetupConnectionThread mSetupConnectionThread = null;
	private ExchangeThread mExchangeThread = null;

	private BluetoothCommParam mBluetoothCommParameter = null;

	/**
	 * On a reconnect open the fallback methods are skipped and no parameter frame is sent after
	 * connecting.
	 */
	private boolean isreconnectOpen = false;
	private boolean isOpenWithPara = false;
	private boolean isBreakOpenProcess = false;
	private boolean pairing = false;
	private boolean isCalibrating;

	/*
	 * Connects the RFCOMM socket, trying the socket creation methods in turn,
	 * saves the parameters that worked and starts the exchange thread.
	 */
	private class SetupConnectionThread extends Thread {
		private final BluetoothDevice btdevice;
		private BluetoothSocket mmSocket = null;

		/**
		 * Set to 1 once a socket of that method has been created, so the later fallback stages
		 * skip a method already tried.
		 */
		private int RfCommMethodFlag1 = 0;
		private int RfCommMethodFlag2 = 0;
		private int RfCommMethodFlag3 = 0;

		public SetupConnectionThread(BluetoothDevice device) {
			btdevice = device;
		}

		@Override
		public void run()
		{
			BluetoothLog.w("BluetoothCommManager", "BEGIN ConnectThread ");
			// Base delay unit; the longer waits are 3 * 1000 = 3000 ms.
			final int sleepTimeTime = 1000;

			boolean connected = false;
			// An open cancelled before the thread began ends the setup at once and wakes the
			// waiter with failure.
			if (isBreakOpenProcess) {
				BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--1");
				if (mSetupConnectionThread != null) {
					mSetupConnectionThread = null;
				}
				mSetupConnectionSuccess = false;
				mSetupConnectionCondition.open();
				return;
			}
			if (mmSocket != null)
			{
				// Saved parameters asked for the long delay, so only a single 3 second attempt is
				// made and none of the retries inside this branch run.
				if (sleepTime != 1000) {
					try
					{
						if(!TestMode_notDelay)
							Thread.sleep(3*sleepTimeTime);
						else
						{
							BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--2");
						}
						// This is a blocking call and will only return on a successful connection or an exception
						BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
						mmSocket.connect();
						connected = true;
						// The flags are checked in the order 1, 2, 3; at this point none of them
						// has been set, so TestMode_RfCommMethodNum is left unchanged.
						if ((RfCommMethodFlag1 == 1))
							TestMode_RfCommMethodNum = 1;
						else if ((RfCommMethodFlag2 == 1))
							TestMode_RfCommMethodNum = 2;
						else if ((RfCommMethodFlag3 == 1))
							TestMode_RfCommMethodNum = 3;

						// Save the 3 second delay that just worked, so the next open takes this
						// same branch.
						sleepTime = 3000;
						if (needPair_adjust == 0) {
							needPair = needPair_adjust;
						}
						BluetoothCommParam m_Para = new BluetoothCommParam(
										rfCommMethod,
										sleepTime,
										needPair);
						if (saveBluetoothCommParameterToFileSystem(mContext,m_Para) == false) {
							BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
						}
					} catch (IOException e) {
						BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
						try {
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							// These two messages end the whole setup with failure instead of
							// moving on to other methods. A null message throws
							// NullPointerException, which is caught and the fallbacks go on.
							if(e.getMessage().contains("Host is down") ||
									e.getMessage().contains("socket might closed"))
							{
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return;
							}
						}catch(NullPointerException npe){
							npe.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
					}  catch (NullPointerException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", "connect failed--3--NullPointerException");
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
						connected = false;
					}
				} else {
					// 1 try
					try
					{
						BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
						if(!TestMode_notDelay)
						{
							// Short delay path: wait 1 s when no pairing is needed or the device
							// was bonded last time, otherwise 3 s to leave time for pairing.
							if(needPair == 1)
							{
								if(bondedLastTime)
								{
									BluetoothLog.w("BluetoothCommManager", "par file indicate need pair,bonded Last Time,so sleep 1s");
									Thread.sleep(1000);
								}
								else
								{
									BluetoothLog.w("BluetoothCommManager", "par file indicate need pair,not bonded Last Time,so sleep 3s");
									Thread.sleep(3000);
								}
							}
							else
							{
								BluetoothLog.w("BluetoothCommManager", "par file indicate need not pair,so sleep 1s");
								Thread.sleep(sleepTimeTime);
							}
						}
						else
						{
							BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--1");
						}

						BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()");

						// This is a blocking call and will only return on a successful connection or an exception

						mmSocket.connect();

						connected = true;
						if ((RfCommMethodFlag1 == 1))
							TestMode_RfCommMethodNum = 1;
						else if ((RfCommMethodFlag2 == 1))
							TestMode_RfCommMethodNum = 2;
						else if ((RfCommMethodFlag3 == 1))
							TestMode_RfCommMethodNum = 3;

						// Record that the short delay was enough, so the next open keeps using it.
						sleepTime = 1000;
						if (needPair_adjust == 0) {
							needPair = needPair_adjust;
						}
						BluetoothCommParam m_Para = new BluetoothCommParam(
										rfCommMethod,
										sleepTime,
										needPair);
						if (saveBluetoothCommParameterToFileSystem(mContext,m_Para) == false) {
							BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
						}
					} catch (IOException e) {
						BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
						try {
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							if(e.getMessage().contains("Host is down") ||
									e.getMessage().contains("socket might closed"))
							{
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return;
							}
						}catch(NullPointerException npe){
							npe.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", "connect failed--1--NullPointerException");
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
						connected = false;
					}

					// The caller has already returned a failed open, so this thread stops without
					// touching the condition or the result.
					if (openFailedReturned == true) {
						BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--1");
						mOpenFailedBlockCounts++;
						return;
					}
					// 2 try, with the saved RFComm method
					if (!connected)
					{
						if (TestMode_notDelay) {
							BluetoothLog.w("BluetoothCommManager", "user set no delay,so no try delay 3s--1");
						} else {
							// Cancelled, calibrating or parameter-driven opens give up after the
							// first attempt instead of running the retries.
							if(isBreakOpenProcess || isCalibrating || isOpenWithPara) {
								BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--2");
								BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess=" + isBreakOpenProcess + ",isCalibrating="+ isCalibrating +
										",isOpenWithPara=" + isOpenWithPara + ",pairing=" + pairing);

								if (mSetupConnectionThread != null) {
									mSetupConnectionThread = null;
								}
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return;
							}
							try {
								Thread.sleep(sleepTimeTime);
							} 
							catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							try {
								  // Retry with the saved method and a 3 s wait; the flag marks
								  // that method as tried so the later stage for it is skipped.
								  if (rfCommMethod == 1) {
									 BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=1");
									 RfCommMethodFlag1 = 1;
									 mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(),btdevice, SPP_UUID);		 
								 } else if (rfCommMethod == 2) {
									 BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=2");
									 RfCommMethodFlag2 = 1;
									 // Channel 6 is passed as given to the channel-based insecure
									 // socket creation.
									 mmSocket = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
								 } else if (rfCommMethod == 3) {
									 BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=3");
									 RfCommMethodFlag3 = 1;
									 mmSocket = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
								 } else {
									 BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod is default");
									 RfCommMethodFlag1 = 1;
									 
									 mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(),btdevice, SPP_UUID);

								 }
								
								if (mmSocket == null) {
									BluetoothLog.e("BluetoothCommManager", "mmSocket == null--1--");
								}
								else
								{	
									Thread.sleep(3*sleepTimeTime);
									BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");

									// This is a blocking call and will only return on a successful connection or an exception
									mmSocket.connect();
									connected = true;
									if ((RfCommMethodFlag1 == 1))
										TestMode_RfCommMethodNum = 1;
									else if ((RfCommMethodFlag2 == 1))
										TestMode_RfCommMethodNum = 2;
									else if ((RfCommMethodFlag3 == 1))
										TestMode_RfCommMethodNum = 3;
									
									// A connect that needed the 3 s wait saves 3000, so the next
									// open goes straight to the long delay branch.
									sleepTime = 3000;
									if (needPair_adjust == 0) {
										needPair = needPair_adjust;
									}
									BluetoothCommParam m_Para = new BluetoothCommParam(
													rfCommMethod,
													sleepTime,
													needPair);
									if (saveBluetoothCommParameterToFileSystem(mContext,m_Para) == false) {
										BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
									}
								}
							} catch (IOException e) {
								BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
								try {
									if (mSetupConnectionThread != null) {
										mSetupConnectionThread.cancel();
									}
									if(e.getMessage().contains("Host is down") ||
											e.getMessage().contains("socket might closed"))
									{
										mSetupConnectionThread = null;
										mSetupConnectionSuccess = false;
										mSetupConnectionCondition.open();
										return;
									}
								}catch(NullPointerException npe){
									npe.printStackTrace();
									BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
							} catch (IllegalArgumentException e) {
								// Reflection failures leave connected false, so the
								// method-specific fallbacks below still run.
								e.printStackTrace();
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}catch (NullPointerException e) {
								e.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "connect failed--2--NullPointerException");
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								connected = false;
							}
						}

					}
				}
			}
			else
			{
				// With no initial socket every stage below is still attempted, because the flags
				// are all 0.
				connected = false;
				BluetoothLog.w("BluetoothCommManager", "mmSocket=null--0--");
			}
			if (openFailedReturned == true) {
				BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--2");
				mOpenFailedBlockCounts++;
				return;
			}

			BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);

			// Each fallback stage repeats the same guards: skip it on a reconnect open, and end
			// early on a cancel, calibration, parameter-driven open, or an MX4 model in no-delay
			// mode.
			if(!connected && (!isreconnectOpen))
			{
				if(isBreakOpenProcess || isCalibrating || isOpenWithPara ||
						((Build.MODEL.equals("MX4") && TestMode_notDelay))) {
					BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--4");
					BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess=" + isBreakOpenProcess + ",isCalibrating="+ isCalibrating +
							",isOpenWithPara=" + isOpenWithPara + ",pairing=" + pairing);

					if (mSetupConnectionThread != null) {
						mSetupConnectionThread = null;
					}
					mSetupConnectionSuccess = false;
					mSetupConnectionCondition.open();
					return;
				}
				try {
					Thread.sleep(sleepTimeTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(RfCommMethodFlag1 == 0)// 3 try,RFCommMethod=1
				{
					BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=1--sleep 3s ");
					try {
						mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(),btdevice, SPP_UUID);

						RfCommMethodFlag1 = 1;
						try {
							if (mmSocket == null) {
								BluetoothLog.e("BluetoothCommManager", "mmSocket == null--2--");
							}
							else
							{
								if(TestMode_notDelay) {
									BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--3");
								}
								else {
									Thread.sleep(3 * sleepTimeTime);
								}
								BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---1 ");
								// This is a blocking call and will only return on a successful connection or an exception
								mmSocket.connect();
								connected = true;

								if ((RfCommMethodFlag1 == 1))
									TestMode_RfCommMethodNum = 1;

								// The method that worked is saved, and the sleep time comes from
								// the loaded parameters: 3000 only if they already said 3000,
								// otherwise 1000.
								rfCommMethod = 1;
								// mBluetoothCommParameter must be non-null here; if it is null,
								// the NullPointerException is caught and treated as a failed
								// connect.
								if(mBluetoothCommParameter.XCP_getSleepTime() == 3000)
								{
									BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
									sleepTime = 3000;
								}
								else
								{
									sleepTime = 1000;
								}
								if (needPair_adjust == 0) {
									needPair = needPair_adjust;
								}
								BluetoothCommParam m_Para = new BluetoothCommParam(
												rfCommMethod,
												sleepTime,
												needPair);
								if (saveBluetoothCommParameterToFileSystem(mContext,m_Para) == false) {
									BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
								}
							}
						} catch (IOException e) {
							BluetoothLog.e("BluetoothCommManager", "connect failed--2--IOException--message=" + e.getMessage());
							try {
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								if(e.getMessage().contains("Host is down") ||
										e.getMessage().contains("socket might closed"))
								{
									mSetupConnectionThread = null;
									mSetupConnectionSuccess = false;
									mSetupConnectionCondition.open();
									return;
								}
							}catch(NullPointerException npe){
								npe.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--2--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
						}catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--4--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							connected = false;
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
						e.printStackTrace();
						connected = false;
					} catch (NoSuchMethodException e) {
						BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-", e);
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-", e);
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-", e);
						e.printStackTrace();
					}
				}
				
			}

			if (openFailedReturned == true) {
				BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--3");
				mOpenFailedBlockCounts++;
				return;
			}
			if(!connected && (!isreconnectOpen)) 
			{
				if(isBreakOpenProcess || isCalibrating || isOpenWithPara ||
						((Build.MODEL.equals("MX4") && TestMode_notDelay))) {
					BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess=" + isBreakOpenProcess + ",isCalibrating="+ isCalibrating +
							",isOpenWithPara=" + isOpenWithPara + ",pairing=" + pairing);

					BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--5");
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread = null;
					}
					mSetupConnectionSuccess = false;
					mSetupConnectionCondition.open();
					return;
				}
				try {
					Thread.sleep(sleepTimeTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Method 3 uses the platform record-based socket, which is not created through
				// reflection, so only IOException and IllegalArgumentException are caught around
				// its creation.
				if(RfCommMethodFlag3 == 0)// 4 try,RFCommMethod=3
				{
					BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=3--sleep 3s ");
					try {
						BluetoothLog.w("BluetoothCommManager", "RfCommMethod=3 ");
						mmSocket = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);

						RfCommMethodFlag3 = 1;
						try {
							if (mmSocket == null) {
								BluetoothLog.e("BluetoothCommManager", "mmSocket == null--3--");
							}
							else
							{
								if(TestMode_notDelay) {
									BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--4");
								}
								else {
									Thread.sleep(3 * sleepTimeTime);
								}
								BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---3 ");
								mmSocket.connect();

								connected = true;
								
								if ((RfCommMethodFlag3 == 1))
									TestMode_RfCommMethodNum = 3;

								rfCommMethod = 3;

								if(mBluetoothCommParameter.XCP_getSleepTime() == 3000)
								{
									BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
									sleepTime = 3000;
								}
								else
								{
									sleepTime = 1000;
								}
								if(needPair_adjust == 0)
								{
									needPair = needPair_adjust;
								}
								BluetoothCommParam m_Para = new BluetoothCommParam(
												rfCommMethod,
												sleepTime,
												needPair);
								if(saveBluetoothCommParameterToFileSystem(mContext,m_Para) == false)
								{
									BluetoothLog.e("BluetoothCommManager","saveBluetoothCommParameterToFileSystem() failed");
								}
							}
						} catch (IOException e) {
							BluetoothLog.e("BluetoothCommManager", "connect failed--4--IOException--message=" + e.getMessage());
							try {
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								if (e.getMessage().contains("Host is down") ||
										e.getMessage().contains("socket might closed")) {
									mSetupConnectionThread = null;
									mSetupConnectionSuccess = false;
									mSetupConnectionCondition.open();
									return;
								}
							} catch (NullPointerException npe) {
								npe.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--6--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							connected = false;
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
                        BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
                        e.printStackTrace();
                        connected = false;
                    }
				}
			}
			if (openFailedReturned == true) {
				BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--4");
				mOpenFailedBlockCounts++;
				return;
			}
			if(!connected && (!isreconnectOpen)) {
				if(isBreakOpenProcess || isCalibrating || isOpenWithPara ||
						((Build.MODEL.equals("MX4") && TestMode_notDelay))) {
					BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--6");
					BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess=" + isBreakOpenProcess + ",isCalibrating="+ isCalibrating +
							",isOpenWithPara=" + isOpenWithPara + ",pairing=" + pairing);

					if (mSetupConnectionThread != null) {
						mSetupConnectionThread = null;
					}
					mSetupConnectionSuccess = false;
					mSetupConnectionCondition.open();
					return;
				}
				try {
					Thread.sleep(sleepTimeTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (RfCommMethodFlag2 == 0)// 5 try,RFCommMethod=2
				{
					BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=2--sleep 3s ");
					try {
						BluetoothLog.w("BluetoothCommManager", "RfCommMethod=2 ");
						mmSocket = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
						RfCommMethodFlag2 = 1;

						try {
							if (mmSocket == null) {
								BluetoothLog.e("BluetoothCommManager", "mmSocket == null--4--");
							} else {
								if (TestMode_notDelay) {
									BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--5");
								} else {
									Thread.sleep(3 * sleepTimeTime);
								}
								BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---2 ");
								mmSocket.connect();
								connected = true;

								if ((RfCommMethodFlag2 == 1))
									TestMode_RfCommMethodNum = 2;

								rfCommMethod = 2;

								if (mBluetoothCommParameter.XCP_getSleepTime() == 3000) {
									BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
									sleepTime = 3000;
								} else {
									sleepTime = 1000;
								}

								if (needPair_adjust == 0) {
									needPair = needPair_adjust;
								}

								BluetoothCommParam m_Para = new BluetoothCommParam(
												rfCommMethod,
												sleepTime,
												needPair);
								if (saveBluetoothCommParameterToFileSystem(mContext,m_Para) == false) {
									BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
								}
							}
						} catch (IOException e) {
							BluetoothLog.e("BluetoothCommManager", "connect failed--3--IOException--message=" + e.getMessage());
							try {
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								if (e.getMessage().contains("Host is down") ||
										e.getMessage().contains("socket might closed")) {
									mSetupConnectionThread = null;
									mSetupConnectionSuccess = false;
									mSetupConnectionCondition.open();
									return;
								}
							} catch (NullPointerException npe) {
								npe.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--3--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--7--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							connected = false;
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						connected = false;
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}

			// All attempts failed; clear the thread reference and wake the waiter with failure.
			if (!connected)
			{
				BluetoothLog.e("BluetoothCommManager", "connect failed");

				mSetupConnectionThread = null;
				mSetupConnectionSuccess = false;
				mSetupConnectionCondition.open();
				return;
			}
			BluetoothLog.w("BluetoothCommManager", "connect ok");

			// Only one exchange thread may own a socket, so any previous one is cancelled before
			// the new one starts.
			if (mExchangeThread != null) {
				mExchangeThread.cancel();
				mExchangeThread = null;
			}

			mExchangeThread = new ExchangeThread(mmSocket);
			mExchangeThread.start();

			try {
				// Give the exchange thread a moment to start before the first frame is sent.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Parameter frame, command byte 80: [method][sleep high][sleep low][model bytes]. For
			// example, 3000 = 0x0BB8 gives high 0x0B and low 0xB8, and method 1 with model "MX4"
			// gives 01 0B B8 4D 58 34.
			if(!isreconnectOpen) {
				BluetoothLog.w("BluetoothCommManager", "send PARAMATER");
				List<Byte> data = new ArrayList<>();
				byte rfCommMethodr = (byte) rfCommMethod;
				byte sleepTemeHi = (byte) ((sleepTime >> 8) & 0xFF);
				byte sleepTemeLow = (byte) ((sleepTime) & 0xFF);
				String phoneModel = Build.MODEL;

				BluetoothLog.w("BluetoothCommManager", "phoneModel =" + phoneModel + ",rfCommMethod = "
						+ rfCommMethodr + ",sleepTemeHi=" + (sleepTemeHi & 0xFF)
						+ ",sleepTemeLow=" + (sleepTemeLow & 0xFF));

				data.add(rfCommMethodr);
				data.add(sleepTemeHi);
				data.add(sleepTemeLow);

				// getBytes() uses the platform default charset and is called again on every pass
				// of this loop.
				for (int i = 0; i < phoneModel.getBytes().length; i++) {
					data.add(phoneModel.getBytes()[i]);
				}

				CommData cData = new CommData((byte) 80,
						data);
				exchangeData(cData);
			}
			// Success is signalled only after the parameter frame has been handed to exchangeData.
			mSetupConnectionSuccess = true;
			mSetupConnectionCondition.open();
		}

	}

}
