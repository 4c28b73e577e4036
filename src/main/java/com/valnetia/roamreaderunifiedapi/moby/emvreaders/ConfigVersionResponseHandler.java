/*
 * Handles the reader's reply to the dynamic configuration version query. It reads the version
 * string from the first entry of processor_profile_config_list in the supplied JSON and compares
 * it with the reported firmware version. A mismatch starts a JSON provisioning push whose result
 * goes to ProvisioningPushHandler. A match, a missing reader version or unparsable JSON reports
 * the connection straight away and clears the busy flag.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfigVersionResponseHandler implements DeviceResponseHandler {
    final ConfigVersionCheckHandler checkHandler;

    ConfigVersionResponseHandler(final ConfigVersionCheckHandler checkHandler) {
        this.checkHandler = checkHandler;
    }

    @Override
    public void onResponse(Map response) {
        try {
            JSONObject jsonObject = new JSONObject(checkHandler.configJson);
            JSONArray profileConfigArray = jsonObject.getJSONArray("processor_profile_config_list");
            // Only the first profile is consulted; an empty list makes getJSONObject throw
            // JSONException, which is handled below.
            JSONObject profile = profileConfigArray.getJSONObject(0);
            String configVersion = profile.getString("dynamic_conf_cust_str_ver");
            String readerVersion = (String) response.get(Parameter.FirmwareVersion);
            LogUtils.write(MobyReader.TAG,"Reader version = " + readerVersion + " <> Json version = " + configVersion);

            //Any difference means we push new config even if reader version is higher that config version
            if (readerVersion != null && !readerVersion.equals(configVersion)) {
                LogUtils.write(MobyReader.TAG,"Dynamic configuration versions are different, pushing provisioning" );
                checkHandler.reader.performJsonProvisioningString(checkHandler.configJson,new ProvisioningPushHandler(this));
            } else {
                LogUtils.write(MobyReader.TAG,"No provisioning update needed" );
                checkHandler.statusHandler.onConnected();
                checkHandler.reader.busy = false;
            }
        } catch (JSONException e) {
            // Bad config JSON does not fail the connection: the caller is still told it is
            // connected, just without provisioning.
            LogUtils.write(MobyReader.TAG,"JSON parsing of config version failed" );
            checkHandler.statusHandler.onConnected();
            checkHandler.reader.busy = false;
        }
    }

    /**
     * Progress reports from the version query are ignored.
     */
    @Override
    public void onProgress(ProgressMessage progress, String report) {

    }
}
