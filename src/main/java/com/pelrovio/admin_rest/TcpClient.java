package com.pelrovio.admin_rest;

import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

class TcpClient {

    public String SERVER_IP="0.0.0.0"; //server IP address
    public int SERVER_PORT=10009;
    // message received from the server
    private String mServerMessage;
    public String cid;
    public WebView wv;
    public int base64out;
    // sends message received notifications
    private OnMessageReceived mMessageListener = null;
    // while this is true, the client keeps reading
    private boolean mRun = false;
    // used to send messages
    private PrintWriter mBufferOut;
    // used to send raw bytes
    private OutputStream mStreamOut;
    // used to read messages from the server
    private BufferedReader mBufferIn;

    /**
     * Constructor of the class. OnMessagedReceived listens for the messages received from server
     */
    public TcpClient(OnMessageReceived listener) {
        mMessageListener = listener;
    }

    /**
     * Sends the message entered by client to the server
     *
     * @param message text entered by client
     */
    public void sendMessage(final String message) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mBufferOut != null) {
                    Log.d("TCP Client", "sending: " + message);
                    mBufferOut.println(message);
                    mBufferOut.flush();
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public void sendMessage(byte message[]) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mBufferOut != null) {
                    Log.d("TCP Client", "sending: " + message);
                    try {
                        mBufferOut.flush();
                        mStreamOut.write(message);
                        mStreamOut.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Close the connection and release the members
     */
    public void stopClient() {
        mRun = false;
        if (mBufferOut != null) {
            mBufferOut.flush();
            mBufferOut.close();
        }
        mMessageListener = null;
        mBufferIn = null;
        mBufferOut = null;
        mServerMessage = null;
    }

    public void run(final String host, final String port, final String ncid, final String msg, byte msgbytes[], final int out64, final WebView nwv) {
        mRun = true;
        SERVER_IP=host;
        SERVER_PORT=Integer.parseInt(port);
        cid = ncid;
        wv = nwv;
        base64out = out64;

        try {
            InetAddress serverAddr = InetAddress.getByName(SERVER_IP);

            Log.d("TCP Client", "C: Connecting...");

            //create a socket to make the connection with the server
            Socket socket = new Socket(serverAddr, SERVER_PORT);

            Log.d("TCP Client", "C: Connected");

            try {

                mStreamOut = socket.getOutputStream();
                mBufferOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mStreamOut)), true);
                //sends the message to the server
                if (msgbytes != null && msgbytes.length > 0) sendMessage(msgbytes);
                else sendMessage(msg);

                Log.d("TCP Client", "C: mBufferOut done");
                //receives the message which the server sends back
                // base64 replies are read one char per byte, so their bytes reach the page unchanged
                mBufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream(), base64out == 1 ? StandardCharsets.ISO_8859_1 : Charset.defaultCharset()));
                Log.d("TCP Client", "C: mBufferIn done");

                //in this while the client listens for the messages sent by the server
                char[] buffer = new char[65535];
                int charsRead = 0;
                while (mRun) {
                    charsRead = mBufferIn.read(buffer);
                    mServerMessage  = new String(buffer).substring(0, charsRead);
                    // a lone ACK is skipped; the first other message ends the read loop
                    if (mServerMessage != null && !mServerMessage.contentEquals("\u0006") && mMessageListener != null) {
                        Log.d("TCP Client", "C: mServerMessage: " + mServerMessage);
                        mMessageListener.messageReceived(mServerMessage);
                        break;
                    }
                }

                Log.d("RESPONSE FROM SERVER", "S: Received Message: '" + mServerMessage + "'");

                wv.post(new Runnable() {
                    @Override
                    public void run() {
                        if (base64out==1) {
                            byte[] data ={};
                            try {
                                data = mServerMessage.getBytes("ISO-8859-1");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            String base64 = Base64.encodeToString(data, Base64.DEFAULT);
                            wv.evaluateJavascript("socketRcv(" + JSONObject.quote(cid) + "," + JSONObject.quote(base64) + ")", null);
                        } else {
                            wv.evaluateJavascript("socketRcv(" + JSONObject.quote(cid) + "," + JSONObject.quote(mServerMessage) + ")", null);
                        }
                        stopClient();
                    }
                });

            } catch (final Exception e) {
                Log.e("TCP", "S: Error", e);
                wv.post(new Runnable() {
                    @Override
                    public void run() {
                        wv.evaluateJavascript("socketRcv(" + JSONObject.quote(cid) + ",\"error\","+JSONObject.quote(String.valueOf(e.getMessage()))+")", null);
                        stopClient();
                    }
                });
            } finally {
                //the socket must be closed. It is not possible to reconnect to this socket
                // after it is closed, which means a new socket instance has to be created.
                socket.close();
            }

        } catch (final Exception e) {
            Log.e("TCP", "C: Error", e);
            wv.post(new Runnable() {
                @Override
                public void run() {
                    wv.evaluateJavascript("socketRcv(" + JSONObject.quote(cid) + ",\"error\","+JSONObject.quote(String.valueOf(e.getMessage()))+")", null);
                    stopClient();
                }
            });
        }

    }

    // Callback for a message received from the server
    public interface OnMessageReceived {
        void messageReceived(String message);
    }
}
