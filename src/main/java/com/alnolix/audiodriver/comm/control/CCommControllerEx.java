/*
 * Extends the audio controller with audio-focus and headset handling that pauses and resumes the
 * play and decode threads. After a successful init, a dedicated handler thread receives
 * headset-plug and media-button broadcasts. Each Send first requests focus. Losing focus or
 * unplugging posts an error to mListenHandler, flushes pending sends and suspends both threads,
 * while replugging or regaining focus resumes them. Send, the focus listener and the receiver all
 * lock on the controller instance, so they run one at a time. release unregisters the receiver,
 * stops the thread and abandons focus before the base release runs.
 */
package com.alnolix.audiodriver.comm.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.alnolix.audiodriver.comm.setting.AudioCommParam;
import com.alnolix.util.Logger;

public class CCommControllerEx extends CCommController
{
	private static final String LOG_FILENAME = "I-CCommControllerEx.txt";
	private HeadsetPlugReceiver mHeadsetReceiver;
	private Handler mHeadsetHandler;
	private HandlerThread mHeadsetThread;
	/**
	 * Cached platform level; focus calls are skipped below 8, where the focus API does not exist.
	 */
	protected int mPlatformSdkVer = Build.VERSION.SDK_INT;
	/**
	 * The currently registered focus listener, held as Object and cast on use; null when none is
	 * registered.
	 */
	private Object mAudioFocus;
	
	public CCommControllerEx()
	{
		super();
		
		mHeadsetReceiver = null;
		mHeadsetHandler = null;
		mHeadsetThread = null;
		mAudioFocus = null;
	}
	
	@SuppressWarnings("deprecation")
	private boolean requestAudioFocus()
	{
		// Below level 8, focus is treated as always granted.
		if(mPlatformSdkVer < 8)
			return true;
		// The previous listener is dropped before a new one is made, so this class keeps at most
		// one listener registered.
		if(null != mAudioFocus)
			mAudioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) mAudioFocus);
		
		mAudioFocus = new AudioManager.OnAudioFocusChangeListener()
		{
			@Override
			public void onAudioFocusChange(int focusChange)
			{
				switch(focusChange)
				{
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS:
					// Takes the same lock as Send and the headset receiver, so a focus loss cannot
					// interleave with a Send in progress.
					synchronized(CCommControllerEx.this)
					{
						Logger.shareInstance().writeLog(LOG_FILENAME, "AudioFocus Loss.");
						if(mHaveOpened)
						{
							if(null != mListenHandler)
							{
								mListenHandler.obtainMessage
								(
									ListenHandler.LISTEN_CALLBACK_ONERROR, 
									ERROR_CTRL_LOSSAUDIOFOCUS, 
									0,
									"Can't keep holding the AudioFocus."
								).sendToTarget();
							}
							// Pending output is discarded before suspending. The listener then
							// abandons its own focus, so the next Send must request focus again.
							flushForSend();
							SuspendCommunication();
							if(null != mAudioManager)
								mAudioManager.abandonAudioFocus(this);
						}
					}
					break;
				default:
					break;
				}
			}
		};
		if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED == 
			mAudioManager.requestAudioFocus
			(
				(AudioManager.OnAudioFocusChangeListener) mAudioFocus, 
				AudioManager.STREAM_MUSIC, 
				AudioManager.AUDIOFOCUS_GAIN
			)
		)
		{
			// Focus is requested on every Send, so once focus is granted again a suspended link
			// resumes here, without a reset, unless the device is gone.
			if(checkDeviceExist())
				ResumeCommunication(false);
			return true;
		}
		else
			return false;
	}
	
	@SuppressWarnings("deprecation")
	private void abandonAudioFocus()
	{
		if(mPlatformSdkVer < 8)
			return;
		if(null != mAudioFocus)
		{
			// Clearing the field makes the next requestAudioFocus skip its own abandon step.
			mAudioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) mAudioFocus);
			mAudioFocus = null;
		}
	}
	
	private HeadsetPlugReceiver registerHeadsetPlugReceiver(Context context, Handler handler)
	{
		try
		{
			HeadsetPlugReceiver receiver = new HeadsetPlugReceiver();
			IntentFilter filter = new IntentFilter();
			
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			filter.addAction(Intent.ACTION_MEDIA_BUTTON);
			// Highest priority puts this receiver first for ordered broadcasts, which lets it
			// abort media-button events before lower-priority receivers see them.
			filter.setPriority(Integer.MAX_VALUE);
			// Passing the handler makes onReceive run on the headset thread rather than the main
			// thread.
			context.registerReceiver
			(
				receiver, 
				filter, 
				null, 
				handler
			);
			
			return receiver;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Null means registration failed; init still returns the base result.
			return null;
		}
	}
	
	private void unresisterHeadsetPlugReceiver(Context context, HeadsetPlugReceiver receiver)
	{
		try
		{
			context.unregisterReceiver(receiver);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected int init(AudioCommParam param, Context context, ICommControllerListener listener, CommProject prj)
	{
		int ret = super.init(param, context, listener, prj);
		
		if(0 == ret)
		{
			// Runs only after a successful base init, so a failed open starts no thread and
			// registers no receiver.
			mHeadsetThread = new HandlerThread("AudioDriver.CCommControllerEx.HeadsetThread");
			mHeadsetThread.start();
			mHeadsetHandler = new Handler(mHeadsetThread.getLooper());
			mHeadsetReceiver = registerHeadsetPlugReceiver(context, mHeadsetHandler);
		}
		
		return ret;
	}
	
	@Override
	protected void release()
	{
		if(null != mHeadsetReceiver)
		{
			// Unregistering comes before quitting the looper, so no broadcast is dispatched to a
			// stopped thread.
			unresisterHeadsetPlugReceiver(mContext, mHeadsetReceiver);
			if(null != mHeadsetThread)
			{
				mHeadsetThread.getLooper().quit();
				try
				{
					// Waits at most 10000 ms for the thread to end; an interrupt is only printed.
					mHeadsetThread.join(10000L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			mHeadsetHandler = null;
			mHeadsetThread = null;
			mHeadsetReceiver = null;
		}
		
		abandonAudioFocus();
		super.release();
	}
	
	@Override
	public synchronized int Send(byte type, byte[] content)
	{
		
		// Returns ERROR_CTRL_UNOPEN when not opened and ERROR_CTRL_LOSSAUDIOFOCUS when focus is
		// refused, both checked before any data is queued.
		if(!mHaveOpened)
		{
			return ERROR_CTRL_UNOPEN;
		}
		else if(!requestAudioFocus())
		{
			return ERROR_CTRL_LOSSAUDIOFOCUS;
		}
		
		return super.Send(type, content);
	}
	
	protected class HeadsetPlugReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
			{
				// Both extras must be present. A state of 1 is treated as plugged and any other
				// value as unplugged.
				if(intent.hasExtra("state")&&intent.hasExtra("microphone"))
				{
					synchronized(CCommControllerEx.this)
					{
						if(1 == intent.getIntExtra("state", 0))
						{
							if(mHaveOpened)
							{
								if(null != mListenHandler)
								{
									mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_DEVICEPLUGGED).sendToTarget();
								}
								// On replug, the play thread is reset before resuming, unlike the
								// focus-regain path.
								ResumeCommunication(true);
							}
							Logger.shareInstance().writeLog(LOG_FILENAME, "device plugged.");
						}
						else
						{
							// On unplug a notify is queued first, then the error
							// ERROR_CTRL_NODEVICEDETECTED and the unplug message are posted, and
							// only then is communication suspended.
							if(mHaveOpened)
							{
								if(null != mListenHandler)
								{
									mHandoutNotifyQueue.increase
									(
										new HandoutNotify
										(
											HandoutNotify.REQ_EXIT,
											HandoutNotify.PARAM_INVALID,
											HandoutNotify.PARAM_INVALID,
											null
										)
									);
									mListenHandler.obtainMessage
									(
										ListenHandler.LISTEN_CALLBACK_ONERROR, 
										ERROR_CTRL_NODEVICEDETECTED, 
										0,
										"No device detected."
									).sendToTarget();
									mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_DEVICEUNPLUGGED).sendToTarget();
								}
								flushForSend();
								SuspendCommunication();
							}
							Logger.shareInstance().writeLog(LOG_FILENAME, "device unplugged.");
						}
					}
				}
			}
			else if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
			{
				// Takes effect only for ordered broadcasts, where it stops lower-priority
				// receivers from getting the media button.
				abortBroadcast();
				Logger.shareInstance().writeLog(LOG_FILENAME, "media button.abortBroadcase.");
			}
		}
	}
	
	private void SuspendCommunication()
	{
		// Play is soft-muted before it is suspended and reset, then decode is suspended and reset.
		// Each thread is touched only if it exists.
		if(null != mPlayThread)
		{
			mPlayThread.SetSoftMute();
			mPlayThread.SuspendPlay();
			mPlayThread.Reset();
		}
		if(null != mDecodeThread)
		{
			mDecodeThread.SuspendDecode();
			mDecodeThread.Reset();
		}
	}
	
	private void ResumeCommunication(boolean doReset)
	{
		if(null != mPlayThread)
		{
			// doReset is true on headset replug and false when requestAudioFocus regains focus.
			if(doReset)
				mPlayThread.Reset();
			mPlayThread.SetSoftPower();
			mPlayThread.ResumePlay();
		}
		if(null != mDecodeThread)
		{
			mDecodeThread.ResumeDecode();
		}
	}
}
