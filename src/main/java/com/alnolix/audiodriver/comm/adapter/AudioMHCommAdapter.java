/*
 * Runs an automatic search for working audio link settings. Each of fourteen fixed parameter sets
 * is tried in list order: the controller is opened at a sample rate from a candidate list, then
 * the device is opened, then a fixed-size test frame is exchanged and a reply is awaited.
 * overallTestTask drives the loop and reports progress after each stage, tryOpen walks the sample
 * rates, and tryExchangeDataOverallTest sends the frame and reports the outcome. onData is reached
 * through the listener passed to mController.Open; under mWaitLock it sets mDataFlag and wakes the
 * waiting exchange. initTestEnvironment must run first, because it builds the frame, the rate list
 * and the parameter list that the loop reads.
 */
package com.alnolix.audiodriver.comm.adapter;

import android.content.Context;

import com.alnolix.audiodriver.comm.control.CCommController;
import com.alnolix.audiodriver.comm.setting.AudioCommParam;
import com.alnolix.util.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class AudioMHCommAdapter extends AudioCommAdapter
{
	private static final String LOG_FILENAME = "W-AudioMHCommAdapter.txt";
	
	/**
	 * Parameter sets are tried in list order, and overallTestTask stops at the first whose
	 * exchange returns 0.
	 */
	protected List<MHCommTestParam> mMHCommTestParamList;
	/**
	 * The outgoing test frame has TEST_SEND_SIZE_MAX bytes, is built once in initTestEnvironment
	 * and is reused for every parameter set.
	 */
	protected byte[] mTestSendData;
	
	/**
	 * One candidate link setting. Its fields start at the PARAM_1 values, and initTestEnvironment
	 * overrides only the ones it varies; for example mh13 keeps send baud 3675, volume 1.0 and
	 * receive baud 3675 and changes only the voltage to 3. The int fields are cast to short when
	 * copied into mCommParam, and every constant fits.
	 */
	protected class MHCommTestParam
	{
		public static final int PARAM_1_SEND_BAUDRATE = 3675;
		public static final int PARAM_2_SEND_BAUDRATE = 2500;
		public static final int PARAM_1_RECV_BAUDRATE = 3675;
		public static final int PARAM_2_RECV_BAUDRATE = 2500;
		public static final int PARAM_3_RECV_BAUDRATE = 1800;
		public static final float PARAM_1_SEND_VOLUME = 1.0f;
		public static final float PARAM_2_SEND_VOLUME = 0.4f;
		public static final int PARAM_1_OUTPUT_VOLTAGE = 0;
		public static final int PARAM_2_OUTPUT_VOLTAGE = 1;
		public static final int PARAM_3_OUTPUT_VOLTAGE = 2;
		public static final int PARAM_4_OUTPUT_VOLTAGE = 3;
		
		public float SendVolume = PARAM_1_SEND_VOLUME;
		public int SendBaud = PARAM_1_SEND_BAUDRATE;
		public int Voltage = PARAM_1_OUTPUT_VOLTAGE;
		public int RecvBaud = PARAM_1_RECV_BAUDRATE;
		/**
		 * Always TEST_RECV_SIZE_MAX (236), the same for every set.
		 */
		public final int FrameLength;
		
		protected MHCommTestParam()
		{
			FrameLength = AudioMHCommAdapter.this.TEST_RECV_SIZE_MAX;
		}
	}
	
	protected static final short TEST_SEND_SIZE_MAX = 100;
	protected static final short TEST_RECV_SIZE_MAX = 236;
	protected static final short TEST_SUPPORT_SIZE_MAX = 236;
	
	public AudioMHCommAdapter(CCommController controller, Context context)
	{
		super(controller, context);
	}
	
	@Override
	protected void initTestEnvironment()
	{
		// The frame body is random and only the first three bytes are fixed, so the header stays
		// constant while the rest differs on each run.
		mTestSendData = new byte[TEST_SEND_SIZE_MAX];
		new SecureRandom().nextBytes(mTestSendData);
		mTestSendData[0] = (byte)0xE5;
		mTestSendData[1] = 0x03;
		mTestSendData[2] = 0x61;
		
		// tryOpen tries these rates in this order, and the first rate that opens replaces the
		// whole list.
		mSampleFrequencyList.add(44100);
		mSampleFrequencyList.add(48000);
		mSampleFrequencyList.add(22050);
		mSampleFrequencyList.add(96000);
		mSampleFrequencyList.add(50000);
		mSampleFrequencyList.add(32000);
		mSampleFrequencyList.add(47250);
		mSampleFrequencyList.add(50400);
		
		mMHCommTestParamList = new ArrayList<MHCommTestParam>();
		
		// Sets mh1 to mh6 and mh14 vary send baud, send volume and voltage while keeping the
		// default receive baud. Sets mh7 to mh12 pair receive baud 2500 or 1800 with voltage 0, 1
		// or 2, keeping the default send settings.
		MHCommTestParam mh1 = new MHCommTestParam();
		mh1.SendBaud = MHCommTestParam.PARAM_2_SEND_BAUDRATE;
		mh1.SendVolume = MHCommTestParam.PARAM_2_SEND_VOLUME;
		mh1.Voltage = MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mh1);
		
		MHCommTestParam mh2 = new MHCommTestParam();
		mh2.SendBaud = MHCommTestParam.PARAM_1_SEND_BAUDRATE;
		mh2.SendVolume = MHCommTestParam.PARAM_1_SEND_VOLUME;
		mh2.Voltage = MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mh2);
		
		MHCommTestParam mh3 = new MHCommTestParam();
		mh3.SendBaud = MHCommTestParam.PARAM_2_SEND_BAUDRATE;
		mh3.SendVolume = MHCommTestParam.PARAM_2_SEND_VOLUME;
		mh3.Voltage = MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mh3);
		
		MHCommTestParam mh4 = new MHCommTestParam();
		mh4.SendBaud = MHCommTestParam.PARAM_2_SEND_BAUDRATE;
		mh4.SendVolume = MHCommTestParam.PARAM_2_SEND_VOLUME;
		mh4.Voltage = MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mh4);
		
		MHCommTestParam mh5 = new MHCommTestParam();
		mh5.SendBaud = MHCommTestParam.PARAM_1_SEND_BAUDRATE;
		mh5.SendVolume = MHCommTestParam.PARAM_1_SEND_VOLUME;
		mh5.Voltage = MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mh5);
		
		MHCommTestParam mh6 = new MHCommTestParam();
		mh6.SendBaud = MHCommTestParam.PARAM_1_SEND_BAUDRATE;
		mh6.SendVolume = MHCommTestParam.PARAM_1_SEND_VOLUME;
		mh6.Voltage = MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mh6);
		
		MHCommTestParam mh7 = new MHCommTestParam();
		mh7.Voltage = MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
		mh7.RecvBaud = MHCommTestParam.PARAM_2_RECV_BAUDRATE;
		mMHCommTestParamList.add(mh7);
		
		MHCommTestParam mh8 = new MHCommTestParam();
		mh8.Voltage = MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
		mh8.RecvBaud = MHCommTestParam.PARAM_3_RECV_BAUDRATE;
		mMHCommTestParamList.add(mh8);
		
		MHCommTestParam mh9 = new MHCommTestParam();
		mh9.Voltage = MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
		mh9.RecvBaud = MHCommTestParam.PARAM_2_RECV_BAUDRATE;
		mMHCommTestParamList.add(mh9);
		
		MHCommTestParam mh10 = new MHCommTestParam();
		mh10.Voltage = MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
		mh10.RecvBaud = MHCommTestParam.PARAM_3_RECV_BAUDRATE;
		mMHCommTestParamList.add(mh10);
		
		MHCommTestParam mh11 = new MHCommTestParam();
		mh11.Voltage = MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
		mh11.RecvBaud = MHCommTestParam.PARAM_2_RECV_BAUDRATE;
		mMHCommTestParamList.add(mh11);
		
		MHCommTestParam mh12 = new MHCommTestParam();
		mh12.Voltage = MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
		mh12.RecvBaud = MHCommTestParam.PARAM_3_RECV_BAUDRATE;
		mMHCommTestParamList.add(mh12);
		
		MHCommTestParam mh13 = new MHCommTestParam();
		mh13.Voltage = MHCommTestParam.PARAM_4_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(mh13);
		
		MHCommTestParam mh14 = new MHCommTestParam();
		mh14.Voltage = MHCommTestParam.PARAM_4_OUTPUT_VOLTAGE;
		mh14.SendBaud = MHCommTestParam.PARAM_2_SEND_BAUDRATE;
		mh14.SendVolume = MHCommTestParam.PARAM_2_SEND_VOLUME;
		mMHCommTestParamList.add(mh14);

		// Each set takes 22 progress units: +1 after tryOpen, +2 after tryOpenDevice, +20 after
		// the exchange, and then the base advances by 22. With 14 sets the total is 14 * 22 + 1 =
		// 309, and a loop that runs through every set ends at 308, one short.
		mCurrentTestProgress = 0;
		mOneTestProgress = 22;
		mTotalTestProgress = mMHCommTestParamList.size() * mOneTestProgress + 1;
	}
	
	@Override
	protected int overallTestTask()
	{
		int result = -1;
		
		// Stays true until a set reaches the exchange stage; it is cleared just before that
		// exchange and is not set back during the loop.
		mIsLaunchFlag = true;
		
		for (MHCommTestParam param : mMHCommTestParamList)
		{
			// The shared mCommParam is rewritten for each set before any open, so every stage sees
			// this set's values.
			mCommParam.XCP_setSendBaud((short)param.SendBaud);
			mCommParam.XCP_setVoltage((short)param.Voltage);
			mCommParam.XCP_setSendVolume(param.SendVolume);
			mCommParam.XCP_setRecvBaud((short)param.RecvBaud);
			mCommParam.XCP_setFrameLength((short)param.FrameLength);
			
			result = tryOpen(mCommParam);
			mCommAdaptListenHandler.SendMessageForProgress
			(
				mCurrentTestProgress + 1, 
				mTotalTestProgress
			);
			if(0 == result)
			{
				result = tryOpenDevice(mCommParam);
				mCommAdaptListenHandler.SendMessageForProgress
				(
					mCurrentTestProgress + 2, 
					mTotalTestProgress
				);
				if(0 == result)
				{
					mIsLaunchFlag = false;
					result = tryExchangeDataOverallTest(mCommParam);
					if(0 == result)
					{
						// Breaking here skips the progress advance below, so on success the
						// reported progress stops at this set's +20 mark.
						break;
					}
				}
			}
			mCurrentTestProgress += mOneTestProgress;
			mCommAdaptListenHandler.SendMessageForProgress
			(
				mCurrentTestProgress,
				mTotalTestProgress
			);
			// -2: test interrupted
			if(-2 == result)
			{
				break;
			}
		}
		
		return result;
	}
	
	@Override
	protected int tryExchangeDataOverallTest(AudioCommParam testParam)
	{
		int result = -1;
		
		TestParam param = new TestParam();
		byte[] frame = mTestSendData;
		Logger.shareInstance().writeLog(LOG_FILENAME,"tryExchangeDataOverallTest:test frame len = " + frame.length);
		// The info messages carry clone() results rather than the shared testParam, which the next
		// set rewrites.
		param.mAudioCommParam = testParam.clone();
		
		mCommAdaptListenHandler.SendMessageForInfo("Try test exchange data.", testParam.clone());
		result = tryExchangeDataTest(frame,param);
		
		mCommAdaptListenHandler.SendMessageForProgress
		(
			mCurrentTestProgress + 20, 
			mTotalTestProgress
		);
		
		// Only 0, -1 and -2 produce a listener message; any other code is only logged and is still
		// returned to the caller.
		switch(result)
		{
			case 0:
				mCommAdaptListenHandler.SendMessageForInfo("Test exchange data success," + param.toString(),param.mAudioCommParam.clone());
				break;
			case -1:
				mCommAdaptListenHandler.SendMessageForInfo("Test exchange data fail," + param.toString(),param.mAudioCommParam.clone());
				break;
			case -2:
				mCommAdaptListenHandler.SendMessageForInfo("Test exchange data interrupted," + param.toString(),param.mAudioCommParam.clone());
				break;
			default:
				Logger.shareInstance().writeLog(LOG_FILENAME,"tryExchangeDataOverallTest : tryExchangeDataTest return value error : " + result);
		}
		
		return result;
	}
	
	@Override
	protected int tryOpen(AudioCommParam param)
	{
		// Returns 0 on the first rate the controller opens, -2 if mInterrupted is set before a
		// try, and -1 after all rates fail.
		for (Integer sampleFrequency : mSampleFrequencyList)
		{
			if(mInterrupted)
			{
				return -2;
			}
			// skip sample rates below twice the send baud rate
			if(sampleFrequency / param.XCP_getSendBaud() < 2)
			{
				// This uses integer division, and with the listed rates and bauds no rate is
				// skipped; for example the lowest rate gives 22050 / 3675 = 6.
				continue;
			}
			
			// Play and record use the same rate.
			param.XCP_setPlaySampleFrequency(sampleFrequency);
			param.XCP_setRecordSampleFrequency(sampleFrequency);
			
			mCommAdaptListenHandler.SendMessageForInfo("Try open controller.", param.clone());
			
			int ret = mController.Open(param, mContext, this, CCommController.CommProject.PRJ_COMM_MH);
			
			if(ret == 0)
			{
				mCommAdaptListenHandler.SendMessageForInfo("Open controller success.", param.clone());
				
				Logger.shareInstance().writeLog(LOG_FILENAME,"try open success." + sampleFrequency);
				
				// Narrowing the list to the rate that worked means later calls, for later
				// parameter sets, try only that rate.
				mSampleFrequencyList.clear();
				mSampleFrequencyList.add(sampleFrequency);
				return 0;
			}
			else
			{
				continue;
			}
		}
		
		// Also reached when every rate was skipped or the list is empty.
		mCommAdaptListenHandler.SendMessageForInfo("Open controller failure.", param.clone());
		return -1;
	}

	@Override
	public void onData(byte[] paramArrayOfByte)
	{
		Logger.shareInstance().writeLog(LOG_FILENAME, "onData");
		synchronized (mWaitLock)
		{
			// A reply counts only while an exchange is waiting; data that arrives while mWaitFlag
			// is false is only logged.
			if(mWaitFlag)
			{
				Logger.shareInstance().writeLog(LOG_FILENAME, "onData len = " + (paramArrayOfByte == null ? 0 : paramArrayOfByte.length));
				// Cleared first, so a null, short or mismatched reply leaves the result false. A
				// reply passes only if it has at least three bytes and begins with 0x90 0x00.
				mDataFlag = false;
				
				if
				(
					paramArrayOfByte != null &&
					paramArrayOfByte.length > 2 && 
					paramArrayOfByte[0] == (byte)0x90 && 
					paramArrayOfByte[1] == (byte)0x00
				)
				{
					Logger.shareInstance().writeLog(LOG_FILENAME, "onData : response ok");
					mDataFlag = true;
				}
				
				// Called inside mWaitLock in both outcomes, so the waiter wakes and reads
				// mDataFlag.
				signalfor();
			}
		}
	}
}
