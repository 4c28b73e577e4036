/*
 * Receives the result of the provisioning push, clears the reader's busy flag and reports the
 * connection to the original status handler whether the push succeeded or failed. The outcome is
 * only logged.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.Map;

class ProvisioningPushHandler implements DeviceResponseHandler {
    final ConfigVersionResponseHandler responseHandler;

    ProvisioningPushHandler(final ConfigVersionResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    @Override
    public void onResponse(Map response) {
        // Cleared before the callback, so the reader is no longer marked busy when the caller
        // reacts to onConnected.
        responseHandler.checkHandler.reader.busy = false;
        // This is a reference comparison, so only the ResponseCode.Success constant itself counts
        // as success.
        if (response.get(Parameter.ResponseCode) == ResponseCode.Success) {
            LogUtils.write(MobyReader.TAG,"Provisioning pushing success");
            responseHandler.checkHandler.statusHandler.onConnected();
        } else {
            LogUtils.write(MobyReader.TAG,"Provisioning pushing failed");
            responseHandler.checkHandler.statusHandler.onConnected();
        }
    }

    /**
     * Progress reports from the push are ignored.
     */
    @Override
    public void onProgress(ProgressMessage progress, String report) {

    }
}
