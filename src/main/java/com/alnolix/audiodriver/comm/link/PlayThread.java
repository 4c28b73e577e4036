/*
 * Encodes byte messages into 16-bit PCM through the configured Encode and plays them on a mono
 * AudioTrack from its own thread. Producers call Play, which prepends 0.1 s of silence and queues
 * a PlayData. run takes items off the queue and writes them in chunks, writing a prepared silence
 * buffer whenever the queue is empty. run holds this object's monitor for its whole life and
 * releases it only while waiting in the suspended state; SuspendPlay, ResumePlay and StopThread
 * rely on this to hand over control. Full or failed writes of tagged items are reported to the
 * routine Handler as messages 0 and -1.
 */
package com.alnolix.audiodriver.comm.link;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import com.alnolix.audiodriver.comm.encode.Encode;
import com.alnolix.audiodriver.comm.setting.CSetting;
import com.alnolix.util.Logger;

/** 播放线程</br>
 *  具体数据发送处，即主数据流输出处
 *
 */
public class PlayThread extends Thread 
{	
	/**
	 * 方便进行播放数据控制
	 *
	 */
	public class PlayData
	{
		public PlayData(short[] data)
		{
			this.data = data;
		}
		public short[] data;
		
		/**
		 * tag1 and tag2 go out as arg1 and arg2 of the Handler message, and bCallBack decides
		 * whether any message is sent at all.
		 */
		public int tag1 = TAG_NONE;
		public int tag2 = TAG_NONE;
		public boolean bCallBack = false;
	}

	public static final String LOG_FILENAME         ="I-PlayThread.txt";
	
	public static final int TAG_NONE = -1;
	
	/** 采样率 默认值，后续通过构造函数参数控制*/
	protected int m_sampleRate=44100;  //44K
	protected int m_playBufRate=2;
	protected int m_playBaudRate=3675; // 44100 / 3675 = 12
	
	
	/** 音轨控制类 */
	protected AudioTrack audioTrack=null;
	/** 播放的音频缓冲区大小 */
	protected int playBufSize=0;
	/** 是否停止*/
	protected boolean bExit=false;
	/**线程安全队列控制类*/
	protected SyncQueue<PlayThread.PlayData> playQueue = new SyncQueue<PlayThread.PlayData>();

	/**左通道音量*/
	protected float m_leftVolumn=AudioTrack.getMaxVolume();
	/**右通道音量*/
	protected float m_rightVolumn=AudioTrack.getMaxVolume();
	/**最小音量*/
	protected float m_minVolumn=AudioTrack.getMinVolume();
	/**最大音量*/
	protected float m_maxVolumn=AudioTrack.getMaxVolume();
	/**编码算法处理类*/
	protected Encode encode=null;
	/** 主体消息处理部分 */
	protected Handler mRoutineHandler=null;
	
	
	/**无待播放数据时播放的静默数据*/
	protected short[] mMuteData=null;
	/** 挂起标志*/
	protected boolean bSuspend=true;
	
	/** 挂起、恢复锁*/
	protected Object lockObject=new Object();
	
	/** 0.1秒预留缓冲，发送数据前使用*/
	protected final static float	MUTE_TIME			= 0.1f;
	
	/**
	 * 构造函数播放线程初始化函数
	 * @param setting 音频设置类
	 */
	public PlayThread(CSetting setting)
	{
		// The track is created here, before start, but it is set playing only once ResumePlay
		// succeeds. m_maxVolumn takes the configured volume, so SetSoftPower restores that value
		// rather than the platform maximum.
		m_sampleRate=setting.getPlaySampleRate();
		m_playBaudRate=setting.getPlayBaudRate();
		m_playBufRate=setting.getPlayBufRate();
		m_leftVolumn=setting.getPlayVolume();
		m_rightVolumn=setting.getPlayVolume();
		m_maxVolumn=setting.getPlayVolume();
		encode = setting.getEncode();
		mRoutineHandler=setting.getRoutineHandler();
		initForAudioTrack();
		
	}

	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
	}
	
	/**模拟AudioTrack建立数据流加入静默数据*/
	protected void init()
	{
		// Runs on the play thread inside run's try block, so the exception below ends the thread
		// instead of reaching a caller. The silence buffer is one full write chunk long and is
		// queued first, so playback opens with silence.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO );
		
		int bufLen = playBufSize * m_playBufRate;
		
		if(bufLen==0)
		{
			throw new IllegalArgumentException("Arguments Error: PlayThread init() EncodeMuteData throw Exception");
		}
		mMuteData=EncodeMuteData(bufLen);
		
		Play(mMuteData);
	}

	/**
	 * 启动Audio 设备不进入阻塞状态后即可进行正常的音频数据控制
	 * @return true 启动成功  false 启动失败
	 */
	protected boolean tryForStartAudioTrack()
	{
		// Makes one retry: if starting fails, the track is released, rebuilt with the same
		// parameters and started once more.
		boolean rst= startForAudioTrack();
		
		if(!rst)
		{
			releaseAudioTrack();
			initForAudioTrack();
			return startForAudioTrack();
		}
		return rst;
	}

	/**初始化Audio设备
	 * @return true 初始化OK  否则false
	 */
	protected boolean initForAudioTrack(){
		try
		{
			// getMinBufferSize gives a byte count for mono 16-bit output, and the track buffer is
			// that count times m_playBufRate. State 1 is AudioTrack.STATE_INITIALIZED; any other
			// state leaves audioTrack set but returns false.
			playBufSize=AudioTrack.getMinBufferSize(m_sampleRate, 
					AudioFormat.CHANNEL_OUT_MONO,
	    			AudioFormat.ENCODING_PCM_16BIT);
			

			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					m_sampleRate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					playBufSize * m_playBufRate,
					AudioTrack.MODE_STREAM);
			
			if(1==audioTrack.getState()){
				return true;
			}
		}
		catch(Exception e)
		{
			Log.e("PlayThread", "PlayThread : initForAudioTrack exception...");
			e.printStackTrace();
		}
		return false;
	}
	
	/** 启动播放线程  
	 * 注意：该方法必须在调用play前调用 
	 * @return true 开始成功  false 开始失败
	 */
	protected boolean startForAudioTrack()
	{
		try
		{
			// Success means the track reports PLAYSTATE_PLAYING after play(). The stored volumes
			// are reapplied on each start, and a failure to set them is only logged.
			if(audioTrack!=null && 1==audioTrack.getState()){
				audioTrack.play();
				
				if(audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING)
				{
					if(AudioTrack.SUCCESS!=audioTrack.setStereoVolume(m_leftVolumn, m_rightVolumn)){
						Log.e("AudioTrack","setStereoVolume fail...");
					}
					
					return true;
				}
			}
		}
		catch(IllegalStateException e)
		{
			Log.e("PlayThread", "audioTrack play() fail...throw exception(1)");
			e.printStackTrace();
		}
		return false;
	}

	/** 停止播放线程 
	 */
	protected void stopAudioTrack()
	{
		
		try 
		{
			// Stops without releasing, so the same track can be restarted on resume.
			if (audioTrack!=null && audioTrack.getPlayState() !=  AudioTrack.PLAYSTATE_STOPPED) 
			{
				try
				{
					audioTrack.stop();
				}catch (IllegalStateException e) 
				{
					e.printStackTrace();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 停止并释放音轨
	 */
	protected void releaseAudioTrack()
	{
		try
		{
			// The field is set to null after release, and startForAudioTrack checks for that
			// before use.
			if(audioTrack!=null){
				if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED){
					audioTrack.stop();
				}
				audioTrack.release();	
				audioTrack=null;
			}
		}
		catch(Exception e)
		{
			Log.e("PlayThread", "PlayThread : releaseAudioTrack exception...");
			e.printStackTrace();
		}
	}

	/** 释放所有资源 
	 */
	protected void release()
	{
		// Called from run's finally, so queued items are discarded when the thread ends.
		releaseAudioTrack();

		if(playQueue!=null){
			playQueue.clear();
		}
	}


	/**
	 *挂起播放处理、即停止音轨
	 */
	public boolean SuspendPlay()
	{
		// Sets the flag under lockObject, then briefly takes this object's monitor. Because run
		// keeps that monitor except while in wait, this call returns only once the loop has
		// finished its current item and is parked in its suspended wait, or when the thread is not
		// running.
		synchronized (lockObject) 
		{
			if(bSuspend==false)
			{
				bSuspend=true;
			}
			//等待播放线程释放锁（进入等待状态）
			synchronized (this) 
			{
			}
			return true;
		}
	}
	
	/**恢复播放线程,即启动原Audio处理对象进行数据发送*/
	public boolean ResumePlay()
	{
		// Taking this object's monitor succeeds only while run is waiting or not running, so the
		// track is started before notify wakes the loop. If the start fails, the thread stays
		// suspended and the Handler gets message -4; if the thread is already running, the call
		// returns true at once.
		synchronized (lockObject) 
		{
			if(bSuspend==true)
			{
				synchronized (this) 
				{
					boolean b=tryForStartAudioTrack();
					if(b==true )
					{
						bSuspend=false;
					
						this.notify();
						
						return true;
					}
					else
					{
						if(null!=mRoutineHandler)
						{
							mRoutineHandler.obtainMessage(-4, 0,0,null).sendToTarget();
						}
						
						return false;
					}
				}
			}
			return true;
		}
	}
	
	/**设置音轨左右声道音量
	 * @param leftVolumn 左声道音量
	 * @param rightVolumn 右声道音量
	 */
	protected void SetSoftVolumn(float leftVolumn,float rightVolumn)
	{
		// startForAudioTrack reapplies these stored values on each start, so a change made while
		// suspended still takes effect.
		synchronized (lockObject) 
		{
			try
			{
				m_leftVolumn=leftVolumn;
				m_rightVolumn=rightVolumn;
				if(audioTrack!=null)
				{
					audioTrack.setStereoVolume(m_leftVolumn,m_rightVolumn);	
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**进行当音量置为0*/
	public void SetSoftMute()
	{
		SetSoftVolumn(m_minVolumn,m_minVolumn);
	}
	/**音量启动、置为原有音量*/
	public void SetSoftPower()
	{
		SetSoftVolumn(m_maxVolumn,m_maxVolumn);
	}
	
	/** 把待发送数据插入到发送队列中
	 * @param data 辅助对外开放接口
	 */
	public void Play(byte[] data) 
	{
		// Encodes on the caller's thread; the item carries no tags, so no completion message is
		// sent for it.
		Logger.shareInstance().writeLog(LOG_FILENAME,"call play data [1]..." + data.length);
		
		short[] encodeData = EncodeData(data);
		
		playQueue.increase(new PlayData(encodeData));
	}
	
	/** 把待发送编码后数据插入到发送队列中
	 * @param data 辅助对外开放接口
	 */
	public void Play(short[] data)
	{
		Logger.shareInstance().writeLog(LOG_FILENAME,"call play encoded data [2]..." + data.length);
		
		playQueue.increase(new PlayData(data));
	}

	
	/** 发送待发送数据 
	 * @param sendData 待发送数据
	 * @param tag1 标识ID1
	 * @param tag2 标识ID2
	 * 
	 */
	public void Play(byte[] sendData, int tag1, int tag2) 
		throws IllegalArgumentException 
	{
		// Tagged items set bCallBack, so run sends message 0 after a full write or -1 after a
		// failed one, with tag1 and tag2 as its arguments.
		short[] encodeData = EncodeData(sendData);
		PlayData newData = new PlayData(encodeData);
		
		newData.tag1 = tag1;
		newData.tag2 = tag2;
		
		newData.bCallBack = true;
		
		playQueue.increase(newData);
	}

	
	/**发送待发送编码后的数据 
	 * @param sendData 待发送编码后的数据 
	 * @param tag1  标识ID1
	 * @param tag2  标识ID2
	 * @throws IllegalArgumentException
	 */
	public void Play(short[] sendData, int tag1, int tag2 ) 
		throws IllegalArgumentException
	{
		PlayData newData = new PlayData(sendData);
		newData.tag1 = tag1;
		newData.tag2 = tag2;
		
		newData.bCallBack = true;
		playQueue.increase(newData);
	}
	
	
	
	/**
	 * 计算发送数据播放时长
	 * @param data 待发送的原始数据
	 * @return 播放时长(毫秒)
	 */
	public int PlayTime(byte[] data)
	{
		if(data != null)
		{
			if(m_sampleRate > 0)
			{
				int len = lengthOfEncodeData(data);
				if(len > 0)
				{
					// The leading silence is counted too: at 44100 Hz its 4410 samples alone add
					// 100 ms.
					return (int)((len) / (double)m_sampleRate * 1000);
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * 计算发送数据播放时长
	 * @param data 编码后的数据
	 * @return 播放时长(毫秒)
	 */
	public int PlayTime(short[] data)
	{
		if(data != null)
		{
			if(m_sampleRate > 0)
			{
				return (int)((data.length) / (double)m_sampleRate * 1000);
			}
		}
		
		return 0;
	}
	
	/**
	 * 向发送队列插入指定长度的静默数据
	 * @param ms 静默数据长度(采样点数)
	 */
	public void PlayMuteStream(int ms)
	{
		// The argument is a sample count: 44100 samples last one second at 44100 Hz.
		int  iMuteSize = ms;
		short[] encodeData = EncodeMuteData(iMuteSize);
		
		playQueue.increase(new PlayData(encodeData));
	}
	
	/**
	 * 停止播放线程
	 */
	public void StopThread()
	{
		Logger.shareInstance().writeLog(LOG_FILENAME,"Stop...");
		// Suspends first so the loop is parked in wait, then sets bExit and interrupts. The
		// interrupted wait returns, the loop sees bExit and breaks, and run's finally releases the
		// track.
		SuspendPlay();
		bExit=true;
		
		//为避免wait，需要打断Sleep状态，为退出做准备
		interrupt();
		
		synchronized (this) 
		{
		}
	}

	/**
	 * 冲洗播放线程中的缓存队列、阻塞方法直到没有数据发送才进行返回
	 * 以此来保证发送完成（主要用于正常、强制结束前进行使用）
	 * 
	 */
	public void Flush()
	{
		// Returns at once when suspended or exiting, because the queue does not drain then.
		// Otherwise each pass suspends and resumes the loop, so SuspendPlay waits for the current
		// item to finish; it then sleeps 10 ms before checking the queue count again.
		Logger.shareInstance().writeLog(LOG_FILENAME,"Call Flush...");

		//都可能进入阻塞状态，直接退出
		if(bSuspend || bExit)
		{
			return;
		}
		
		Logger.shareInstance().writeLog(LOG_FILENAME,"Flushing...");
		while(playQueue.getCurrentCount()>0)
		{
			SuspendPlay();
			ResumePlay();
			try 
			{
				Thread.sleep(10);
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 重置广播队列中的数据
	 */
	public void Reset()
	{
		Logger.shareInstance().writeLog(LOG_FILENAME,"Reset...");
		// Drops queued items without sending a message for them; the item being written at that
		// moment still plays.
		if(playQueue!=null){
			playQueue.clear();
		}
	}
	
	/**
	 * 计算MUTE_TIME时长的静默数据的长度
	 * 
	 * @return 静默数据长度
	 */
	protected int lengthOfMuteData()
	{
		float MuteTime = MUTE_TIME;
		// At the default 44100 Hz and a MUTE_TIME of 0.1, this gives 4410 samples.
		return (int) (m_sampleRate * MuteTime);
	}

	/**
	 * 计算待发送数据+静默数据 编码后的数据总长度
	 * @param data 待发送的原始数据
	 * @return 编码后的总数据长度(包括静默数据)
	 */
	protected int lengthOfEncodeData(byte[] data)
	{
		return encode.LengthOfEncodeData(data)  + lengthOfMuteData();
	}
	
	
	/**
	 * 编码待发送的原始数据
	 * @param data 待发送的原始数据
	 * @return 编码后的数据
	 */
	public short[] EncodeData(byte[] data)
	{
		// The buffer holds silence first, then the encoded message starting at the position
		// EncodeMuteStream returns.
		short[] encodeData = new short[lengthOfEncodeData(data)];
		int pos=0;
		
		//报文前加上静默数据
		pos=encode.EncodeMuteStream(encodeData, pos, lengthOfMuteData());
        encode.EncodeData(encodeData, pos, data, data.length);

		Logger.shareInstance().writeLog("playQueue.pcm", encodeData);

		return encodeData;
	}
	
	/**
	 * 获取指定长度的静默编码数据
	 * @param iMuteLength 静默数据长度
	 * @return 短类型静默数据
	 */
	protected short[] EncodeMuteData(int iMuteLength)
	{
		short[] muteDataSave = null;
		
		muteDataSave = new short[iMuteLength];
		encode.EncodeMuteStream(muteDataSave,0,muteDataSave.length);

		return muteDataSave;
	}

	@Override
	public synchronized void start() 
	{
		// Resetting both flags means a started thread begins suspended: run stops the track and
		// waits until ResumePlay is called.
		bExit=false;
		bSuspend=true;
		super.start();
	}
	
	/** 播放处理及主循环、可自行进行重写获得数据播放方式 */
	@Override
	public void run() 
	{
		synchronized (this) 
		{
			// No Runnable was passed to the Thread constructor, so super.run() does nothing.
			super.run();
			
			short[] playData=null;
			
			int minLength = 0;
			int tag1 = TAG_NONE;
			int tag2 = TAG_NONE;
			boolean bCallBack = false;
			
			try                                            
			{
				init();
				
				int sendOk=0;
				// Each write hands the track at most this many samples, the same length as the
				// silence buffer.
				int sendSize = playBufSize * m_playBufRate;
				
				while(bExit==false)
				{
					// After waking, a set bExit ends the loop. A bSuspend that is still set, as
					// after an interrupt, loops back to stop the track and wait again.
					if(bSuspend)
					{
						stopAudioTrack();
					
						try 
						{
							//挂起时等待恢复
							this.wait();
						} catch (InterruptedException e) 
						{

						}
						
						if(bExit)
						{
							break;
						}
						//睡眠进入、忽略本次循环，后续使用
						if(bSuspend)
						{
							continue;
						}
						
						startForAudioTrack();
					}
					
					PlayData playDataC = getPlayData();
					if(playDataC != null)
					{
						playData = playDataC.data;
						tag1 = playDataC.tag1;
						tag2 = playDataC.tag2;
						bCallBack = playDataC.bCallBack;
						
						Logger.shareInstance().writeLog(LOG_FILENAME, "Play data...");
					}
					else
					{
						// With nothing queued, the silence buffer is written instead to keep the
						// track fed, and bCallBack is cleared so no message goes out for it.
						playData=mMuteData;
						bCallBack = false;
					}
					if(playData!=null)
					{	
						if(playData.length>0)
						{
							int dataIndex=0;
							minLength = playData.length;
							
							do
							{   
								//每次最多写入sendSize长度
								int writeSize = minLength > sendSize ? sendSize : minLength;
								
								// write returns the number of samples taken or a negative error,
								// and 0 or less abandons the item. For example, 10000 samples with
								// a chunk size of 7000 are written as 7000 and then 3000.
								sendOk=audioTrack.write(playData, dataIndex, writeSize);

								if(sendOk<=0)
								{
									break;
								}
								
								minLength = (minLength - sendOk);
								dataIndex += sendOk;
								
							}while(minLength > 0);
							
							if(minLength <= 0)
							{
								//发送成功
								if(mRoutineHandler!=null)
								{
									if(bCallBack)
									{
										mRoutineHandler.obtainMessage(0
												,tag1
												,tag2
												,playData).sendToTarget();
									}
								}
							}
							else
							{
								//发送失败
								releaseAudioTrack();
								
								// After a failed write the track is rebuilt and started again, and
								// the unwritten rest of the item is dropped.
								tryForStartAudioTrack();
								
								if(mRoutineHandler != null)
								{
									if(bCallBack)
									{
										mRoutineHandler.obtainMessage(-1
											,tag1
											,tag2
											,playData).sendToTarget();
									}
								}
							}
						}
					}
				}	
			}
			catch(Exception e)
			{
				// Any exception inside the loop ends the thread; finally still releases the track
				// and clears the queue.
				Log.e("PlayThread", "PlayThread-Exception...");
				e.printStackTrace();
			}
			finally
			{
				release();
			}
		}
	}

	/**
	 * 获取当前待播放数据
	 * @return 当前待播放的数据 如果没有数据则返回null
	 */
	protected PlayData getPlayData() 
	{
		PlayData rstData = null;

		// Checks the count first, so an empty queue yields null and run falls back to silence.
		if (playQueue.getCurrentCount() > 0)
		{
			rstData = playQueue.decrease(1);
		}

		return rstData;
	}
}
