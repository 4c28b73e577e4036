/*
 * Wraps the shared TemLibrary instance and turns its integer status codes into response maps for a
 * DeviceResponseHandler. Most methods pass straight through to the library and return its value.
 * initialize and the two TMS calls run on a background thread, through Runner or AsyncTask, so
 * their handler is called off the caller's thread. initializeReaderContext and saveStateJson run
 * on the caller's thread and call the handler before they return. buildResponseMap is the one
 * place where a raw status becomes Success or an error code.
 */
package com.valnetia.roamreaderunifiedapi.firmwaremanager;

import android.os.AsyncTask;

import com.alnolix.temlibrary.TemLibrary;
import com.alnolix.temlibrary.config.Ntpt3Config;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.util.HashMap;

public class TemCommunicationManager {
    private static TemCommunicationManager instance;
    private final TemLibrary temLibrary;
    private String initIdentifier;

    private TemCommunicationManager(TemLibrary temLibrary) {
        this.temLibrary = temLibrary;
    }

    /**
     * The first call fetches TemLibrary.getInstance() and wraps it, and later calls return that
     * same manager, so all callers share one library handle.
     */
    public static TemCommunicationManager getInstance() {
        if (instance == null) {
            TemLibrary temLibrary = TemLibrary.getInstance();
            instance = new TemCommunicationManager(temLibrary);
        }
        return instance;
    }

    public int exportReaderLog(String readerId) {
        return temLibrary.exportReaderLog(readerId);
    }

    public String getRkiFileName(String readerId) {
        return temLibrary.getRKIFileName(readerId);
    }

    public String getUpdateFilePath(String readerId) {
        return temLibrary.getUpdateFilePath(readerId);
    }

    /**
     * The url is stored before the background task starts, and the handler sees Success only when
     * init returns 0.
     */
    public void initialize(final DeviceResponseHandler handler,final String url,final String deviceName, final Ntpt3Config ntpt3Config) {
        initIdentifier =url;
        Runner.getInstance().run(() -> {
            HashMap<Parameter, Object> initResult = buildResponseMap(temLibrary.init(deviceName,url, ntpt3Config));
            handler.onResponse(initResult);
        });
    }

    /**
     * Runs synchronously, so the handler has already been called when this method returns.
     */
    public void initializeReaderContext(final DeviceResponseHandler handler,final String readerId)
    {
      int response = temLibrary.initReaderContext(readerId);
      HashMap<Parameter, Object> initResult = buildResponseMap(response);
      handler.onResponse(initResult);
    }

    public Boolean isUpdateAvailable(String readerId) {
        return temLibrary.isUpdateAvailable(readerId);
    }

    /**
     * The call runs on AsyncTask's shared executor, and the handler is called from that background
     * thread.
     */
    public void pollForUpdates(final DeviceResponseHandler handler) {
        AsyncTask.execute(() -> {
            // call type 0: poll for updates
            int tmsResponse = temLibrary.performCall(0);
            HashMap<Parameter, Object> tmsCheckinStatus = buildResponseMap(tmsResponse);
            handler.onResponse(tmsCheckinStatus);
        });
    }

    public void reportFirmwareStatus(final DeviceResponseHandler handler) {
        AsyncTask.execute(() -> {
            // call type 4: report firmware status
            int tmsResponse = temLibrary.performCall(4);
            HashMap<Parameter, Object> tmsCheckinStatus = buildResponseMap(tmsResponse);
            handler.onResponse(tmsCheckinStatus);
        });
    }

    public void saveStateJson(String deviceId,DeviceResponseHandler readResponseCallback) {
        HashMap<Parameter, Object> returnMap = buildResponseMap(temLibrary.saveStateJson(deviceId));
        readResponseCallback.onResponse(returnMap);
    }

    /**
     * A status of 0 gives only ResponseCode Success. A status of -122 gives
     * TemLibraryNotInitialized. Any other value, for example -5, gives InvalidParameters with the
     * details "TEM Error : -5".
     */
    private  HashMap<Parameter, Object> buildResponseMap(int tmsResponse) {
        HashMap<Parameter, Object> response = new HashMap<>();
        if(tmsResponse != 0)
        {
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            // -122: library not initialized
            if (tmsResponse == -122)
            {
                response.put(Parameter.ErrorCode,ErrorCode.TemLibraryNotInitialized);
                response.put(Parameter.ErrorDetails,"Tem lib not initialized");
            } else {
                response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                response.put(Parameter.ErrorDetails, "TEM Error : " +tmsResponse);
            }
        } else
        {
            response.put(Parameter.ResponseCode,ResponseCode.Success);
        }
        return  response;
    }
}
