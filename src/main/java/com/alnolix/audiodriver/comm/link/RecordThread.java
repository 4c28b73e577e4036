/*
 * Captures mono 16-bit PCM from an AudioRecord on its own thread and passes fixed-size blocks of
 * shorts to consumers through a SyncQueue. The thread starts suspended. ResumeRecord starts the
 * recorder, retrying release and re-init for up to blockTimeout ms, and then wakes the loop;
 * SuspendRecord parks the loop again and StopThread ends it. run holds this object's monitor for
 * its whole life and releases it only inside wait(), so the callers' synchronized(this) blocks go
 * ahead only while the loop is parked. Read failures are reported to the routine Handler and
 * trigger one re-init attempt, and the recorder and queue are released when run ends.
 */
package com.alnolix.audiodriver.comm.link;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;

import com.alnolix.audiodriver.comm.setting.CSetting;
import com.alnolix.util.Logger;

import java.util.Date;

public class RecordThread extends Thread {
	public final static String LOG_FILENAME = "I-RecordThread.txt";

	protected int m_sampleRate = 44100;
	/**
	 * Multiplier applied to the minimum buffer size to get the AudioRecord's internal buffer;
	 * readSize stays at the unmultiplied minimum.
	 */
	protected int m_recordBufRate = 4;

	protected int recordBufSize = 0;
	protected AudioRecord audioRecord = null;
	/**
	 * Number of shorts per queued block, taken from the byte count that getMinBufferSize returns;
	 * if that were 3584, each block would hold 3584 samples, about 81 ms at 44100 Hz.
	 */
	protected int readSize = 0;

	/**
	 * Built with SyncQueue's default capacity of Integer.MAX_VALUE, so the read loop's increase
	 * does not block on a full queue.
	 */
	protected SyncQueue<short[]> recordQueue = new SyncQueue<short[]>();
	protected boolean bExit = false;

	/**
	 * Starts true so the thread parks in wait() until ResumeRecord is called.
	 */
	protected boolean bSuspend = true;

	protected long blockTimeout = 3000;

	protected Handler mRoutineHandler = null;
	protected Object audioLockObject = new Object();

	protected Object lockObject = new Object();
	protected int audioSource = AudioSource.MIC;

	public RecordThread(CSetting setting) {
		m_sampleRate = setting.getRecordSampleRate();
		m_recordBufRate = setting.getRecordBufRate();
		this.mRoutineHandler = setting.getRoutineHandler();
		this.audioSource = checkAudioSource(setting.getRecordSource());
	}

	/**
	 * The empty synchronized(this) block waits until the loop has seen bSuspend, stopped the
	 * recorder, cleared the queue and released the monitor in wait(); if the thread is not
	 * running, it passes at once.
	 */
	public boolean SuspendRecord() {
		synchronized (lockObject) {
			if (!bSuspend) {
				bSuspend = true;
			}
			synchronized (this) {
			}
			return true;
		}

	}

	public boolean ResumeRecord() {
		synchronized (lockObject) {
			if (bSuspend) {
				synchronized (this) {
					// This block runs only while the loop is parked, because the loop holds the
					// monitor at all other times; the recorder is started here, so the loop's
					// first read after waking finds it recording.
					if (blockForStartAudioRecord(this.blockTimeout)) {

						bSuspend = false;
						// The loop is woken here, but it cannot leave wait() until this block,
						// including the 100 ms sleep, releases the monitor.
						notify();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						return true;
					} else {

						// Routine should not be blocked, just call method to
						// send the result out,
						// won't do Thread resume.
						if (mRoutineHandler != null) {
							// The failure is posted as a message with what -2, and the thread
							// stays suspended.
							mRoutineHandler.obtainMessage(
									-2,
									0, 0, null).sendToTarget();

						}

						return false;
					}
				}

			} else {
				return true;
			}

		}

	}

	public void StopThread() {
		SuspendRecord();
		bExit = true;
		// The interrupt takes the loop out of wait(). The InterruptedException branch sees bExit
		// and breaks, and the finally block releases the recorder.
		interrupt();
		synchronized (this) {
		}

	}

	public short[] GetDataFromRecordQueue() {
		// Blocks until a block is queued, and returns null if the calling thread is interrupted
		// while the queue is empty.
		return recordQueue.decrease();

	}

	public void reset() {
		if (recordQueue != null) {
			recordQueue.clear();
		}

	}

	@Override
	public synchronized void start() {

		// Both flags are set before super.start, so the new thread's first pass stops the recorder
		// and parks in wait().
		bExit = false;
		bSuspend = true;
		super.start();
	}

	@Override
	public void run() {
		synchronized (this) {
			super.run();
			int bufRead;
			short[] audData;
			try {
				init();
				while (true) {
					// when suspended
					if (bSuspend) {
						stopAudioRecord();

						if (recordQueue != null) {
							recordQueue.clear();
						}

						try {
							// Releases the monitor; ResumeRecord, SuspendRecord and StopThread can
							// enter their synchronized(this) blocks only while the loop is here.
							wait();
						} catch (InterruptedException e) {
							if (bExit) {
								break;
							}
						}
					}

					// when exit
					if (bExit) {
						break;
					}

					// when start recoding
					bufRead = 0;
					int nLeftRead = readSize;

					// A new array is made for each block because the queued array is handed to the
					// consumer and must not be overwritten.
					audData = new short[readSize];

					int nReadOff = 0;
					do {

						// read can return fewer shorts than requested, so the offset advances
						// until readSize shorts are filled; for example, a 3584 request might be
						// met by reads of 2048 and then 1536.
						bufRead = audioRecord.read(audData, nReadOff, nLeftRead);

						if ((bufRead == AudioRecord.ERROR_INVALID_OPERATION)
								|| (bufRead == AudioRecord.ERROR_BAD_VALUE)
								|| ((bufRead == 0))) {
							break;
						}

						nLeftRead -= bufRead;
						nReadOff += bufRead;
					} while (nLeftRead > 0);

					// bufRead holds the last read's result. It is positive only when the do-while
					// filled the whole block, and zero or an error code when the loop broke out
					// early.
					if (bufRead > 0) {
						recordQueue.increase(audData);
					} else {
						// A failure seen after a suspend or stop was requested is not reported;
						// the top of the loop handles those cases.
						if ((!bSuspend) && (!bExit)) {

							// send a failure message, then release and re-init
							if (mRoutineHandler != null) {
								// The failure is posted as a message with what -3 before the
								// recorder is torn down.
								mRoutineHandler.obtainMessage(
										-3, 0,
										0, null).sendToTarget();
							}
							releaseAudioRecord();
							// audioRecord is null after the release, so this call goes straight to
							// one re-init and one more start.
							if (!tryForStartAudioRecord()) {
								// Wait for a later ResumeRecord instead of reading from a
								// recorder that could not start.
								bSuspend = true;
							}
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on a normal exit and on any exception, releasing the recorder and dropping
				// any queued blocks.
				release();
			}
		}

	}

	@Override
	protected void finalize() throws Throwable {

		super.finalize();
	}

	protected void initForAudioRecord() {

		try {
			// Any exception here, such as the AudioRecord constructor rejecting an error result
			// from getMinBufferSize, is logged and leaves audioRecord unassigned, so the following
			// start attempt fails.
			recordBufSize = AudioRecord.getMinBufferSize(this.m_sampleRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			this.readSize = recordBufSize;

			audioRecord = new AudioRecord(this.audioSource, this.m_sampleRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, recordBufSize
					* this.m_recordBufRate);

		} catch (Exception e) {
			Logger.shareInstance().writeLog(LOG_FILENAME,
					"RecordThread : initForAudioRecord exception :"
							+ e.toString());

			e.printStackTrace();

		}
	}

	protected boolean startForAudioRecord() {

		boolean started = false;
		try {
			if (audioRecord != null) {
				if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					return true;
				}

				try {
					if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
						audioRecord.startRecording();
						// startRecording can return without recording, so the recording state is
						// read back to confirm that it started.
						if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
							started = true;
							return true;
						}
					}
				} catch (IllegalStateException e) {
					Logger.shareInstance().writeLog(LOG_FILENAME,
							"startForAudioRecord start Exception:"
									+ e.toString());

					e.printStackTrace();
				}

			}

		} catch (Exception e) {

			Logger.shareInstance().writeLog(LOG_FILENAME,
					"RecordThread : startForAudioRecord exception :"
							+ e.toString());

			e.printStackTrace();
		}
		return started;
	}

	/**
	 * Audio must be already inited; try to start it, and if start failed,
	 * release, re-init and re-start.
	 */
	protected boolean tryForStartAudioRecord() {

		if (!startForAudioRecord()) {

			// try to release and re-init
			releaseAudioRecord();
			initForAudioRecord();
			if (!startForAudioRecord()) {
				return false;
			}

			else {

				return true;
			}
		}

		else {
			return true;
		}

	}

	/**
	 * Unlike tryForStartAudioRecord, this keeps releasing, re-initializing and starting with no
	 * pause until a start succeeds, timeoutMilisec has passed since the first failure, or bExit is
	 * set; with 3000, it gives up at the first failed attempt that ends 3000 ms or more after
	 * startTime.
	 */
	protected boolean blockForStartAudioRecord(long timeoutMilisec) {

		if (!startForAudioRecord()) {

			releaseAudioRecord();
			Date startTime = new Date();
			while (true) {

				// try to release and re-init
				releaseAudioRecord();
				initForAudioRecord();
				if (startForAudioRecord()) {
					return true;
				}

				else {
					Date tmpDate = new Date();
					if ((tmpDate.getTime() - startTime.getTime()) >= timeoutMilisec) {
						Logger.shareInstance().writeLog(LOG_FILENAME,
								"blockForStartAudioRecord Timeout :"
										+ timeoutMilisec);
						return false;
					}

					if (bExit) {
						break;
					}
				}

			}
			return false;
		}

		else {
			return true;
		}
	}

	/**
	 * Do not undertake any error check, should be cautious when invoked it
	 */
	protected void stopAudioRecord() {

		try {
			// stop is called only on an initialized recorder because it throws
			// IllegalStateException otherwise.
			if ((audioRecord != null)
					&& (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)) {
				try {
					audioRecord.stop();
				} catch (IllegalStateException e) {
					Logger.shareInstance().writeLog(LOG_FILENAME,
							"audioRecord stop fail,state is wrong :"
									+ e.toString());

					e.printStackTrace();
				}
			}
		} catch (Exception e) {

			Logger.shareInstance().writeLog(LOG_FILENAME,
					"RecordThread : stopAudioRecord exception :"
							+ e.toString());
			e.printStackTrace();
		}
	}

	protected void releaseAudioRecord() {
		// Setting the field to null tells the start helpers that a new init is needed.
		synchronized (audioLockObject) {
			try {
				if (audioRecord != null) {
					stopAudioRecord();
					audioRecord.release();
					audioRecord = null;
				}
			} catch (Exception e) {

				Logger.shareInstance().writeLog(LOG_FILENAME,
						"RecordThread : releaseAudioRecord exception:"
								+ e.toString());

				e.printStackTrace();

			}
		}

	}

	/**
	 * Called from run, so the audio priority applies to the recording thread rather than to the
	 * caller of start.
	 */
	protected void init() {

		// Raise thread priority for audio
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		initForAudioRecord();

	}

	protected void release() {

		releaseAudioRecord();
		if (recordQueue != null) {
			recordQueue.clear();
		}

	}

	/**
	 * Any source other than these seven, such as 7 for VOICE_COMMUNICATION, is replaced by MIC.
	 */
	protected int checkAudioSource(int source) {
		switch (source) {
		case AudioSource.CAMCORDER:
		case AudioSource.DEFAULT:
		case AudioSource.MIC:
		case AudioSource.VOICE_CALL:
		case AudioSource.VOICE_DOWNLINK:
		case AudioSource.VOICE_RECOGNITION:
		case AudioSource.VOICE_UPLINK:

			return source;

		default:
			return AudioSource.MIC;

		}
	}

}
