/*
 * Runs the receive side. A RecordThread created here supplies blocks of recorded samples, this
 * thread passes each block to the Decode object from the settings, and each decoded byte array
 * goes into decodeQueue for callers of GetDataFromDecodeQueue. start launches the record thread
 * before this one, and both StopThread and the finally block of run stop it. Reset, SuspendDecode
 * and ResumeDecode act on the record thread, the queue and the decoder together, so stale samples
 * and results are dropped. Raw blocks and decode results are written to log files as they pass.
 */
package com.alnolix.audiodriver.comm.link;

import com.alnolix.audiodriver.comm.decode.Decode;
import com.alnolix.audiodriver.comm.setting.CSetting;
import com.alnolix.util.LogFile;
import com.alnolix.util.Logger;
import com.alnolix.util.StringUtil;

import java.util.LinkedList;
import java.util.Queue;

public class DecodeThread extends Thread {
    private final static String LOG_FILENAME = "I-DecodeThread.txt";

    private CSetting setting = null;
    private RecordThread recordThread = null;
    /**
     * Set by StopThread and checked once per pass of the loop in run.
     */
    private boolean bExit = false;
    
    /**
     * Hands decoded frames from the decode loop to consumer threads.
     */
    private SyncQueue<byte[]> decodeQueue = new SyncQueue<byte[]>();
    
    private Decode decode = null;  
    

    /**
     * Holds recent raw blocks for debug dumps; it is filled by cacheDebugRecordData.
     */
    private Queue<short[]> debugQueue = new LinkedList<short[]>();    
    
    public DecodeThread(CSetting s) {
        super();
        setting = s;
        decode = setting.getDecode();
    }

    /**
     * Returns the oldest decoded frame. How long it waits is up to SyncQueue, and the timeOut
     * variant passes its limit on.
     */
    public byte[] GetDataFromDecodeQueue() {
        return decodeQueue.decrease();
    }
    public byte[] GetDataFromDecodeQueue(Long timeOut) {
        return decodeQueue.decrease(timeOut);
    }    
        
    /**
     * Drops buffered records and decoded results and reinitialises the decoder from the settings,
     * so decoding restarts from a clean state.
     */
    public void Reset() {
        if (recordThread != null)
            recordThread.reset();
        if (decodeQueue != null)
            decodeQueue.clear();
        if (decode != null) {
            decode.InitDecoder(setting); 
        }            
    }
    /**
     * Resets only when the record thread exists and reports that the suspend succeeded; otherwise
     * it returns false and leaves state alone.
     */
    public boolean SuspendDecode() {
        if (recordThread == null || !recordThread.SuspendRecord()) {
            return false;
        }
        Reset();
        return true;
    }
    public boolean ResumeDecode() {
        if (recordThread != null) {
            return recordThread.ResumeRecord();
        }
        return false;
    }
    /**
     * release stops the record thread again when run exits, so the repeated stop is expected.
     */
    public void StopThread() {
        if (recordThread != null) {
            recordThread.StopThread();
        }        
        bExit = true;
        interrupt();
    }

    private void init() {
        Reset();
    }
    private void release() {
        if (recordThread != null) {
            recordThread.StopThread();
        }
        if (decodeQueue != null)
            decodeQueue.clear();
    }
    
    @Override
    public synchronized void start() {
        // Clearing the exit flag lets a fresh start run the loop. The record thread is created
        // once, as a daemon, and started before this thread.
        bExit = false;        
        if (recordThread == null) {
            recordThread = new RecordThread(setting);
            recordThread.setDaemon(true);
        }
        recordThread.start();
        
        super.start();
    }

    @Override
    public void run() {
        // The monitor on this is held for the whole run, so a synchronized start call waits until
        // the loop exits. super.run does nothing here because the thread was built without a
        // Runnable.
        synchronized (this) {
            super.run();
            try {
                init();
                short[] records = null;
                while (!bExit) {
                    records = recordThread.GetDataFromRecordQueue();
                    
                    // A null block means no data on this pass, and the loop tries again.
                    if (records == null) {
                        continue;
                    }
                    Logger.shareInstance().writeLog("DecodeThread_RecordFile.pcm", StringUtil.shortArrayToByteArray(records));
                    // A positive return means results may be ready; the inner loop drains
                    // GetDecodeResult until it returns null.
                    int nRet = decode.DecodeDataStream(records);
                    byte[] cpResult = null;                    
                    if (nRet > 0) {
                        while (true) {
                            cpResult = decode.GetDecodeResult();
                            if (cpResult != null) {
                                decodeQueue.increase(cpResult);
                                
                                // Build the result info.
                                StringBuilder sb = new StringBuilder();
                                sb.append("Decode complete,length:");
                                sb.append(cpResult.length);
                                Logger.shareInstance().writeLog(LOG_FILENAME, sb.toString());

                                sb = new StringBuilder();
                                sb.append("Decode Stream:");
                                sb.append(StringUtil.byte2HexStr(cpResult, true));

                                Logger.shareInstance().writeLog(LOG_FILENAME, sb.toString());

                                writeDebugRecordFile(debugQueue, "SUCCESS");
                            } else
                                break;
                        }   
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop, and finally still stops the record thread and
                // clears pending results.
                e.printStackTrace();
            } finally {
                release();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    
    /**
     * Cache debug record data.
     * @param records Record data.
     */
    protected void cacheDebugRecordData(short records[]) {
        
        // Mask 6 tests debug level bits 1 and 2. With neither set the cache is emptied instead of
        // grown.
        int nDebugLevel = Logger.shareInstance().getCurrentDebugLevel();
        if ((nDebugLevel & 6) != 0) {
            debugQueue.offer(records);            
        } else {
            debugQueue.clear();            
        }
        
    }
    
    
    /**
     * Write debug record file.
     * @param queue Debug data queue.
     * @param suffix File suffix.
     */
    protected void writeDebugRecordFile(Queue<short[]> queue, String suffix) {
        
        int nDebugLevel = Logger.shareInstance().getCurrentDebugLevel();
        // With debugging off, the member queue is cleared and nothing is written.
        if ((nDebugLevel & 6) == 0) {
            debugQueue.clear();
            return;
        }
        
        // Each call writes to a new file named by suffix and the current time in milliseconds, and
        // empties the queue as it goes.
        String fileName = "DecodeThread_RecordFile_" + suffix + "_" + System.currentTimeMillis() + ".pcm";
        while (queue.size() > 0) {
            LogFile.writeLog(fileName, StringUtil.shortArrayToByteArray(queue.poll()));
        }
        
    }
}
