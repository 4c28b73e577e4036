/*
 * Forwards raw reports from a HID scale into a WebView as a JavaScript call. The constructor hands
 * itself to HidBridge as the data callback; openDevice opens the device and starts its reading
 * thread, and release or onpause tear it down. Each report becomes six space-separated unsigned
 * decimals passed to the page's readScale function.
 */
package com.pelrovio.admin_rest;

import android.content.Context;
import android.webkit.WebView;

public class DYMOScale implements DataReceivedCallbackInterface {

    private WebView    webView       = null;
    private JavaScriptExecutor jsExecutor = null;

    HidBridge   hidBridge;

    public DYMOScale(Context context, WebView web_view, JavaScriptExecutor executor)
    {
        webView = web_view;
        jsExecutor = executor;
        // The two numbers are passed to HidBridge unchanged.
        hidBridge = new HidBridge(context, this,2338, 32771);
    }

    void startReadingThread()
    {
        hidBridge.StartReadingThread();
    }

    void openDevice()
    {
        hidBridge.OpenDevice();
        hidBridge.StartReadingThread();
    }

    void closeDevice()
    {
    }

    void release()
    {
        hidBridge.release();
    }

    void onpause()
    {
        release();
    }

    void reconnect()
    {
        hidBridge.StartReadingThread();
    }

    @Override
    public void dataReceivedCallback(byte[] dataReceivedEvent) {

        // Reads indexes 0 to 5, so each report must hold at least six bytes. Example: bytes 3, 2,
        // 11, -1, 16, 0 become "3 2 11 255 16 0".
        String javaStr = new String();

        javaStr += (dataReceivedEvent[0] & 0xFF);
        javaStr += " "; javaStr += (dataReceivedEvent[1] & 0xFF);
        javaStr += " "; javaStr += (dataReceivedEvent[2] & 0xFF);
        javaStr += " "; javaStr += (dataReceivedEvent[3] & 0xFF);
        javaStr += " "; javaStr += (dataReceivedEvent[4] & 0xFF);
        javaStr += " "; javaStr += (dataReceivedEvent[5] & 0xFF);

        final String scaleStr = javaStr;
        // post runs the script on the view's UI thread rather than the thread that delivered the
        // data.
        webView.post(new Runnable() {
            @Override
            public void run() {
                jsExecutor.executeJavaScript("readScale('" + scaleStr + "');");                      //push status to the webpage
            }
        });

    }

    public interface JavaScriptExecutor {
        void executeJavaScript(String script);
    }
}
