package com.alnolix.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.alnolix.btprotocol.comm.api.BluetoothCommParam;
import com.alnolix.btprotocol.comm.api.BluetoothLog;
import com.alnolix.btprotocol.comm.api.ClsUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class BluetoothManager extends CommunicationManagerBase {

    private enum DownLoadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }

    private Lock msocketLock = null;
    private boolean readBlockFlag = false;
    private short rfCommMethod = -1; // reflect commmethod
    private short sleepTime = -1; // reflect sleeptime;
    private short needPair = -1; // default reflect whether need pair
    private Handler mCtrlHandler = null;
    private Handler mUnpackDataHandler = null;

    private BluetoothCommParam mBluetoothCommParameter = null;
    private boolean userCloseDevice = false;
    private boolean isreconnectOpen = false;

    // UUID for SerialPortService
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // TestMode-------------------------------------------
    private static boolean isTestMode = false;
    private static short TestMode_RfCommMethodNum = -1; // reflect commmethod
    private static short TestMode_needPair = -1;
    private static short TestMode_SleepTime = -1;

    private static Context mContext;

    private BluetoothAdapter mBluetoothAdapter = null;

    // connect to BLUETOOTH device
    private class SetupConnectionThread extends Thread {

        private BluetoothSocket mmSocket;
        private final BluetoothDevice btdevice;
        private int RfCommMethodFlag1;
        private int RfCommMethodFlag2;
        private int RfCommMethodFlag3;

        public SetupConnectionThread(BluetoothDevice device) {
            btdevice = device;
            BluetoothCommParam mbtPar = null;
            RfCommMethodFlag1 = 0;
            RfCommMethodFlag2 = 0;
            RfCommMethodFlag3 = 0;

            // 1.get bluetooth parameters
            mbtPar = loadBluetoothCommParameterFromFileSystem(mContext);

            // Parameters come from the file system first; the base table in
            // mBluetoothCommParameter is used only when that load returns null, so
            // mBluetoothCommParameter must be set before this thread is built.
            if (null == mbtPar) {
                // load p/c paramters from file system failed, use paramter from
                // database for bluetooth application
                BluetoothLog.w("BluetoothCommManager", "load par from FileSystem failed, load it from base table");
                rfCommMethod = mBluetoothCommParameter.XCP_getRfCommMethod();
                sleepTime = mBluetoothCommParameter.XCP_getSleepTime();
                needPair = mBluetoothCommParameter.XCP_getNeedPair();
                BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL + ",RfCommMethod=" + rfCommMethod + ",sleepTime="
                        + sleepTime + ",needPair=" + needPair);

            }
            else {
                BluetoothLog.w("BluetoothCommManager", "load par from FileSystem successful");
                rfCommMethod = mbtPar.XCP_getRfCommMethod();
                sleepTime = mbtPar.XCP_getSleepTime();
                needPair = mbtPar.XCP_getNeedPair();
                BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL + ",RfCommMethod=" + rfCommMethod + ",sleepTime="
                        + sleepTime + ",needPair=" + needPair);
            }

            // Test mode values replace whatever was loaded above, whichever source it came from.
            if (isTestMode == true) {
                BluetoothLog.w("BluetoothCommManager", "isTestMode-user parameter:needPair=" + TestMode_needPair + ",rfCommMethod="
                        + TestMode_RfCommMethodNum + ",sleepTime=" + TestMode_SleepTime);
                needPair = TestMode_needPair;
                rfCommMethod = TestMode_RfCommMethodNum;
                sleepTime = TestMode_SleepTime;
            }
            else {
                BluetoothLog.w("BluetoothCommManager", "is not in TestMode");
            }

            // Test mode applies to one setup only: the flag is cleared here, and the resolved
            // values are copied back into the TestMode fields so they show the parameters this
            // connection actually used.
            isTestMode = false;
            TestMode_needPair = needPair;
            TestMode_SleepTime = sleepTime;
            TestMode_RfCommMethodNum = rfCommMethod;

            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice

            BluetoothLog.w("BluetoothCommManager", "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);

            try {
                if (rfCommMethod == 1) {
                    RfCommMethodFlag1 = 1;
                    BluetoothLog.w("BluetoothCommManager", "RfCommMethod=1,phone model=" + Build.MODEL);
                    mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(),
                        btdevice, SPP_UUID);
                }
                else if (rfCommMethod == 2) {
                    RfCommMethodFlag2 = 1;
                    BluetoothLog.w("BluetoothCommManager", "RfCommMethod=2,phone model=" + Build.MODEL);
                    mmSocket = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
                }
                else if (rfCommMethod == 3) {
                    RfCommMethodFlag3 = 1;
                    BluetoothLog.w("BluetoothCommManager", "RfCommMethod=3,phone model=" + Build.MODEL);
                    mmSocket = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
                }
                else {
                    // Any rfCommMethod other than 1, 2 or 3, including the -1 default, falls back
                    // to the method-3 socket, and rfCommMethod is rewritten to 3 to match.
                    RfCommMethodFlag3 = 1;
                    rfCommMethod = 3;
                    BluetoothLog.w("BluetoothCommManager", "RfCommMethod is default,phone model=" + Build.MODEL);
                    mmSocket = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
                }
            }
            catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "create() failed", e);
                if (isreconnectOpen == true) {
                }

                mmSocket = null;
            }
            catch (IllegalArgumentException e) {
                BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
                e.printStackTrace();
                mmSocket = null;
            }
            catch (NoSuchMethodException e) {
                BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-", e);
                e.printStackTrace();
                mmSocket = null;
            }
            catch (IllegalAccessException e) {
                BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-", e);
                e.printStackTrace();
                mmSocket = null;
            }
            catch (InvocationTargetException e) {
                BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-", e);
                e.printStackTrace();
                mmSocket = null;
            }
        }
    }

    // Read
    private class ExchangeThread extends Thread {

        private BluetoothSocket mmSocket = null;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ExchangeThread(BluetoothSocket socket) {
            BluetoothLog.w("BluetoothCommManager", "create ExchangeThread");

            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            }
            catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "temp sockets not created", e);
            }
            catch (NullPointerException e) {
                BluetoothLog.e("BluetoothCommManager", "ExchangeThread--socket=null,return now", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Polls the input stream every 10 ms while holding msocketLock for each pass, so cancel()
         * can wait for a pass to end before closing the socket. Each chunk read is posted to
         * mUnpackDataHandler as what 2, arg1 the length, arg2 -1, obj the bytes.
         */
        public void run() {

            byte[] buffer = new byte[4096];
            try {
                while (userCloseDevice == false) {
                    // Lock is taken before the adapter and socket checks; every exit from this
                    // loop, including the early returns below, must release it.
                    msocketLock.lock();

                    // Turning Bluetooth off ends the thread; arg1 20 tells mCtrlHandler the link
                    // is lost, unless the user closed the device.
                    if (mBluetoothAdapter.isEnabled() == false) {
                        BluetoothLog.w("BluetoothCommManager", "BluetoothAdapter is disabled");
                        if (msocketLock != null) {
                            try {
                                msocketLock.unlock();
                            }
                            catch (IllegalMonitorStateException e) {
                                BluetoothLog.e("BluetoothCommManager",
                                    "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                            }

                        }
                        
                        if (userCloseDevice == false) {                            
                            if (mCtrlHandler != null) {
                                Message msg = mCtrlHandler.obtainMessage();
                                msg.arg1 = 20;
                                msg.obj = null;
                                msg.sendToTarget();
                            }
                        }
                        
                        return;
                    }

                    if (mmSocket != null) {
                        // read() is only called once available() reports data, so the loop
                        // normally does not block and the lock is released each pass.
                        int len = mmInStream.available();
                        if (len != 0) {
                            BluetoothLog.w("BluetoothCommManager", "begin read");
                            // readBlockFlag tells cancel() that this thread may be blocked in
                            // read() while holding the lock.
                            readBlockFlag = true;
                            BluetoothLog.w("BluetoothCommManager", "begin read------22222");
                            // The buffer is zeroed before each read; only the first len bytes are
                            // copied out, so the rest is never sent on.
                            for (int i = 0; i < 4096; i++) {
                                buffer[i] = 0;
                            }
                            len = mmInStream.read(buffer);
                            readBlockFlag = false;

                            if (len > 0) {
                                // A fresh array per message, because the 4096-byte buffer is
                                // reused on the next pass while the handler may still hold the
                                // data.
                                byte[] data = new byte[len];

                                System.arraycopy(buffer, 0, data, 0, len);
                                BluetoothLog.e("BluetoothCommManager", "read thread readLen=" + len);

                                if (mUnpackDataHandler != null) {
                                    Message msg = mUnpackDataHandler.obtainMessage(2, len,
                                        -1, data);
                                    msg.sendToTarget();
                                }
                            }                                                
                        }
                        
                        // The lock is released before sleeping so cancel() and writers can get it
                        // during the 10 ms pause.
                        msocketLock.unlock();
                        // sleep for 10 ms
                        try {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e) {
                            // An interrupt during the 10 ms pause is swallowed and the loop goes
                            // on, so interrupting this thread does not stop it; only
                            // userCloseDevice, a disabled adapter, a null socket or an exception
                            // ends it.
                            e.printStackTrace();
                        }
                    }
                    else{
                        BluetoothLog.w("BluetoothCommManager", "socket null");
                        msocketLock.unlock();
                        return;
                    }
                }

                BluetoothLog.w("BluetoothCommManager", "user close device, so exit ExchangeThread");
            }
            catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "IOException in ExchangeThread run()");
                // The lock may or may not be held when the exception is thrown; an unlock without
                // holding it raises IllegalMonitorStateException, which is only logged.
                if (msocketLock != null) {
                    try {
                        msocketLock.unlock();
                    }
                    catch (IllegalMonitorStateException e2) {
                        BluetoothLog.e("BluetoothCommManager",
                            "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                    }
                }

                // A read failure is reported as link loss (arg1 20) unless the user closed the
                // device, so a deliberate close does not raise a disconnect.
                if (userCloseDevice == false) {
                    
                    if (mCtrlHandler != null) {
                        Message msg = mCtrlHandler.obtainMessage();
                        msg.arg1 = 20;
                        msg.obj = null;
                        msg.sendToTarget();
                    }
                }
            }
            catch (NullPointerException e1) {
                e1.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "NullPointerException in ExchangeThread run()");
                if (msocketLock != null) {
                    try {
                        msocketLock.unlock();
                    }
                    catch (IllegalMonitorStateException e2) {
                        BluetoothLog.e("BluetoothCommManager",
                            "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                    }
                }
            }
            catch (Exception e1) {
                e1.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "unknown Exception in ExchangeThread run()");
                if (msocketLock != null) {
                    try {
                        msocketLock.unlock();
                    }
                    catch (IllegalMonitorStateException e2) {
                        BluetoothLog.e("BluetoothCommManager",
                            "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                    }
                }
            }
        }

        /*
         * write to outstream of BluetoothDevice
         */
        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            }
            catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "Exception during write", e);

                if (mCtrlHandler != null) {
                    Message msg = mCtrlHandler.obtainMessage();
                    msg.arg1 = 20;
                    msg.obj = null;
                    msg.sendToTarget();
                }
            }
        }

        /*
         * close current connet socket
         */
        public void cancel() {
            try {
                BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()");
                // While a read is blocked inside read(), the loop still holds msocketLock, so
                // waiting for the lock would stall; closing the socket directly is what unblocks
                // the reader, which then leaves through the IOException path.
                if (readBlockFlag == true) {
                    BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()--readBlockFlag=" + readBlockFlag);
                    if (mmSocket != null) {
                        mmSocket.close();
                        // mmSocket is cleared so the reader's null check ends its loop on the next
                        // pass.
                        mmSocket = null;
                        mmInStream.close();
                        mmOutStream.close();
                    }
                }
                else {
                    boolean bAcquired = false;
                    try {
                        // Waits at most one second for the reader to finish its current pass; if
                        // the lock is not obtained the socket is closed anyway, and only a lock
                        // actually acquired here is released.
                        bAcquired = msocketLock.tryLock(1, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                        bAcquired = false;
                    }
                    BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()--get socketObjectLock");
                    if (mmSocket != null) {
                        mmSocket.close();
                        mmSocket = null;
                        mmInStream.close();
                        mmOutStream.close();
                    }
                    if (bAcquired == true) {
                        msocketLock.unlock();
                    }
                }
            }
            catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "close() of connect socket failed", e);
            }
        }
    }
}
