/*
 * Runs a blocking receive loop on one USB endpoint and forwards each non-empty transfer to the
 * parser thread's handler as message 105. The constructor binds a UsbRequest to the connection and
 * endpoint. run queues the request, waits for it and repeats until cancel stops the loop.
 */
package com.alnolix.usb.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Message;
import android.util.Log;

import com.alnolix.usb.parser.ParserThread;

import java.nio.ByteBuffer;
import java.util.TimerTask;

public class ReadThread extends Thread {
	private static final String TAG = "UsbManager_ReadThread";
	UsbRequest readUsbRequest = null;
	UsbDeviceConnection connection = null;
	boolean running = false;
	ParserThread mParserThread = null;
	boolean mParser = true;
	boolean mInParser = false;

	public ReadThread(UsbDeviceConnection connection, UsbEndpoint endpoint, ParserThread mParserThread) {
		Log.d(TAG, "ReadThread create");
		readUsbRequest = new UsbRequest();
		readUsbRequest.initialize(connection, endpoint);
		this.connection = connection;
		this.mParserThread = mParserThread;
	}

	@Override
	public void run() {
		running = true;
		int len = 0;
		// The 96-byte buffer is larger than the 64 bytes queued per request, so a full transfer
		// fits.
		ByteBuffer buffer = ByteBuffer.allocate(96);
		Log.d(TAG, "ReadThread start ...");
		while (running) {
			buffer.clear();
			len = -1;
			if (readUsbRequest != null) {
				if (!readUsbRequest.queue(buffer, 64)) { // 缓冲
					Log.e(TAG, "queue failed");
					return;
				}
			}
			
			// Blocks until any request on this connection completes, which is why the endpoint is
			// compared before the buffer is read.
			UsbRequest request = connection.requestWait();
			if (request == null || readUsbRequest == null) {
				Log.e(TAG, "request is null");
				return;
			}
			if (request.getEndpoint() == readUsbRequest.getEndpoint()) {
				Log.d(TAG, "is right UsbRequest");
				// The buffer position counts the bytes that arrived; for a 20-byte transfer, data
				// holds 20 bytes and the message carries arg1 20 and arg2 -1.
				len = buffer.position();
				Log.d(TAG, "len = " + len);
				if (len > 0) {
					Log.d(TAG, "receive " + len + " bytes data, deal it");
					byte[] data = new byte[len];
					System.arraycopy(buffer.array(), 0, data, 0, len);

					// hand the received bytes to the parser thread
					mParserThread.getHandler().obtainMessage(105, len, -1, data).
					sendToTarget();
				}
			}
		}
		Log.d(TAG, "ReadThread exit ...");
		if (readUsbRequest != null) {
			readUsbRequest.close();
		}
	}

	/**
	 * Cancelling the queued request lets requestWait return, so the loop sees that running is
	 * false.
	 */
	public void cancel() {
		Log.d(TAG, "ReadThread-cancel");
		running = false;
		readUsbRequest.cancel();
	}

	public void setParserFlag(boolean parser) {
		this.mParser = parser;
	}

	public void setInParserFlag(boolean parser) {
		this.mInParser = parser;
	}

	private class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			mParser = true;
		}
	}

	/**
	 * Acts only while mInParser is set: it then sets mParser again and sends message 107.
	 */
	private class NoDataTimeoutTask extends TimerTask {
		@Override
		public void run() {
			if (mInParser) {
				mParser = true;

				Message.obtain(mParserThread.getHandler(), 107).sendToTarget();
			}
		}
	}
}
