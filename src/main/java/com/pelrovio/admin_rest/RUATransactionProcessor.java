/*
 * Runs one card-payment transaction on a reader through the SDK's EMV commands. It starts with
 * EMVStartTransaction and lets the inner handler's onResponse choose the next command (Complete,
 * TransactionData, FinalApplicationSelection or Stop) from each response's code and type. Every
 * response is staged per command and later sent as JSON to the hosting MainActivity's card-data JS
 * callback; contactless can instead get an early delivery followed by a separate cleanup callback.
 * A main-thread watchdog and the guarded finishTransaction make the caller's done fire at most
 * once, whether the flow ends normally, on error, on a failed send or on timeout.
 * processTransaction must come first, because it resets the per-transaction flags, stores the
 * settings used to build later commands and arms the watchdog.
 */
package com.pelrovio.admin_rest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.utils.EMVTagHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One instance can serve several transactions in turn: the handler and its staged map persist, and
 * each processTransaction call resets the per-transaction flags.
 */
public class RUATransactionProcessor {

    private final DeviceManager mDeviceManager;
    private final Context mContext;
    /**
     * The one handler given to every command, so responses from all steps of a transaction collect
     * in its mDataToSend map.
     */
    private TestEMVCommandResponseHandler mTestEMVCommandResponseHandler = new TestEMVCommandResponseHandler();
    /**
     * Set by select() just before EMVFinalApplicationSelection is sent, and read only when that
     * command's input map is built.
     */
    private ApplicationIdentifier mSelectedApplicationIdentifier;
    private boolean enableQuickChip;
    private boolean enablePinOnGlass;
    private boolean enableTLV;
    /**
     * Added as "Serial" to every JSON payload sent to JS when non-null.
     */
    private String mInterfaceDeviceSerialNumber; // Serial number of the card reader
    /**
     * Replaced on each processTransaction; onResponse and onProgress call it directly, so it must
     * be set before any response arrives.
     */
    private TransactionCallback mTransactionCallback;
    /**
     * Amount, interface and type are captured per transaction and read only when the
     * EMVStartTransaction input map is built.
     */
    private long mTransactionAmount;
    private int cardInterface;
    private TransactionType transactionType;

    // Watchdog: force-fails a transaction that gets no terminal response in time.
    private static final long TXN_WATCHDOG_MS = 150_000L;
    /**
     * Created lazily on the main looper, so the timeout runnable always runs on the main thread.
     */
    private Handler mWatchdogHandler;
    /**
     * The currently posted timeout; replaced on every arm so only the latest transaction's timeout
     * is pending.
     */
    private Runnable mWatchdogRunnable;
    // Contactless fast return: when requested, the card data from the Start response
    // is handed to JS early (_worldPayCardData_callback) while Complete and Stop still
    // run. The cleanup result is then delivered via a second JS call
    // (_worldPayCardCleanup_callback) once the transaction finishes.
    private boolean mContactlessFastRequested = false;
    /**
     * Set by sendFastStartToJS; while true, the Error and Stop paths skip the full flush and
     * finishTransaction sends the cleanup callback instead, then clears it.
     */
    private boolean mContactlessFastDelivered = false;
    /**
     * Starts true per transaction, is cleared by any Error response after the fast return, and is
     * ANDed with the finish result for the cleanup callback.
     */
    private boolean mFastCleanupSuccess = true;

    // finishTransaction() is the single terminal point; this flag makes it
    // idempotent against late or duplicate callbacks (e.g. the watchdog firing
    // after onResponse already finished the transaction).
    private volatile boolean mTransactionFinished = false;
    // True once card data or an error has been delivered to the JS card-data
    // callback for this transaction, so no second generic error is reported.
    // Reset at the start of each transaction.
    private boolean mSentToJs = false;

    /**
     * Only stores its dependencies; nothing is sent to the reader until processTransaction.
     */
    public RUATransactionProcessor(Context context, DeviceManager deviceManager, String deviceSerialNumber) {
        mDeviceManager = deviceManager;
        mContext = context;
        mInterfaceDeviceSerialNumber = deviceSerialNumber;
    }

    /** Whether this transaction's terminal callback has already fired. */
    boolean isTransactionFinished() {
        // Reads the volatile flag, so another thread sees a finish or abandon done on the main
        // thread.
        return mTransactionFinished;
    }

    /**
     * Shortest overload: uses card interface 0 and delegates.
     */
    public void processTransaction(long transactionAmount, boolean enableQuickChip, boolean enablePinOnGlass, boolean enableTLV, TransactionCallback transactionCallback) {
        processTransaction(transactionAmount, enableQuickChip, enablePinOnGlass, enableTLV, 0, transactionCallback);
    }

    /**
     * Defaults to a SALE with no contactless fast return.
     */
    public void processTransaction(long transactionAmount, boolean enableQuickChip, boolean enablePinOnGlass, boolean enableTLV, int cardInterface, TransactionCallback transactionCallback) {
        processTransaction(transactionAmount, enableQuickChip, enablePinOnGlass, enableTLV, cardInterface, TransactionType.SALE, false, transactionCallback);
    }

    /**
     * The fields are assigned before executeCommand because the Start input map is built inside
     * that call from them. The watchdog is armed first, so even a Start that never answers ends in
     * done(false) after the timeout.
     */
    public void processTransaction(long transactionAmount, boolean enableQuickChip, boolean enablePinOnGlass, boolean enableTLV, int cardInterface, TransactionType transactionType, boolean contactlessFastRequested, TransactionCallback transactionCallback) {
        // Drop response data left over from a prior transaction.
        mTestEMVCommandResponseHandler.mDataToSend.clear();

        // Reset per-transaction terminal state and arm the watchdog.
        mTransactionFinished = false;
        mSentToJs = false;
        mContactlessFastRequested = contactlessFastRequested;
        mContactlessFastDelivered = false;
        mFastCleanupSuccess = true;
        armWatchdog();

        this.enableQuickChip = enableQuickChip;
        this.enablePinOnGlass = enablePinOnGlass;
        this.enableTLV = enableTLV;
        this.mTransactionCallback = transactionCallback;
        this.mTransactionAmount = transactionAmount;
        this.cardInterface = cardInterface;
        this.transactionType = transactionType;
        // If sendCommand throws here, executeCommand reports it and finishes with false before
        // this method returns; otherwise the Start response arrives in onResponse.
        executeCommand(Command.EMVStartTransaction, mTestEMVCommandResponseHandler);
    }

    /**
     * (Re)start the stalled-transaction watchdog. If no terminal callback fires
     * within TXN_WATCHDOG_MS, the transaction is force-failed.
     */
    private void armWatchdog() {
        // One Handler is kept for the life of the processor so removeCallbacks can reach a
        // runnable posted by an earlier arm.
        if (mWatchdogHandler == null) {
            mWatchdogHandler = new Handler(Looper.getMainLooper());
        }
        // Cancelling the old runnable matters because mTransactionFinished was just reset, so a
        // leftover timeout from a prior transaction would otherwise fail this one.
        if (mWatchdogRunnable != null) {
            mWatchdogHandler.removeCallbacks(mWatchdogRunnable);
        }
        // Fires TXN_WATCHDOG_MS = 150000 ms after arming; the log prints 150000 / 1000 = 150 s.
        mWatchdogRunnable = () -> {
            if (mTransactionFinished) return;
            Log.w("WorldPay", "transaction watchdog fired — no terminal response in " + (TXN_WATCHDOG_MS / 1000) + "s");
            // Only surface the generic watchdog error if no specific cause was already
            // reported; otherwise we'd fire a second JS callback over the first.
            if (!mSentToJs) {
                notifyJsError("CardReaderError");
            }
            // Passes false, so the caller's done receives a failure; if something finished in the
            // meantime, the early return above stops this.
            finishTransaction(false);
        };
        mWatchdogHandler.postDelayed(mWatchdogRunnable, TXN_WATCHDOG_MS);
    }

    /**
     * Push an error payload ({"ErrorCode":...}) to the web card-data callback so
     * the web layer receives a real error when a transaction is force-finished or
     * aborted.
     */
    private void notifyJsError(String errorCode) {
        // The code sits inside a JS template literal as a JSON string, e.g. "CardReaderError"
        // gives {"ErrorCode":"CardReaderError"}; the JS try/catch keeps a missing callback from
        // raising in the page.
        try {
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).runJS("try{_worldPayCardData_callback(`{\"ErrorCode\":\"" + errorCode + "\"}`)}catch(e){}");
                // Set only when the JS call was issued; with a non-MainActivity context nothing is
                // sent and the flag stays false.
                mSentToJs = true;
            }
        } catch (Exception e) {
            Log.w("WorldPay", "notifyJsError failed: " + e.getMessage());
        }
    }

    /**
     * Single terminal point for the transaction. Fires the caller's callback exactly
     * once (later/duplicate calls are no-ops), shuts down the watchdog, and after a
     * contactless fast return reports the cleanup result to JS.
     */
    private void finishTransaction(boolean success) {
        // Check-then-set on the volatile flag; a second call from the watchdog, an error path or a
        // late Stop returns here.
        if (mTransactionFinished) return;
        mTransactionFinished = true;

        // Cancels the pending timeout so it cannot fire after the transaction ends.
        if (mWatchdogHandler != null && mWatchdogRunnable != null) {
            mWatchdogHandler.removeCallbacks(mWatchdogRunnable);
        }

        // Card data was already handed back by the fast return, so now deliver the
        // Complete+Stop result via a second JS call. This also runs on failure paths.
        if (mContactlessFastDelivered) {
            // The Complete and Stop responses staged after the fast return were never flushed, so
            // they are dropped here, not carried into the next transaction.
            mTestEMVCommandResponseHandler.mDataToSend.clear();
            // Example: Complete returns Error, which clears mFastCleanupSuccess and sends Stop;
            // Stop succeeds and finishes with true, so true && false reports Success:false.
            boolean cleanupSuccess = success && mFastCleanupSuccess;
            ((MainActivity) mContext).runJS("try{_worldPayCardCleanup_callback({\"Success\":" + cleanupSuccess + "})}catch(e){}");
            // Reset so the cleanup callback is sent at most once per fast return.
            mContactlessFastDelivered = false;
        }

        // done runs after any cleanup callback, so JS hears the cleanup result before the caller
        // learns the outcome.
        if (mTransactionCallback != null) {
            mTransactionCallback.done(success);
        }
    }

    /**
     * Marks the transaction terminal and cancels the watchdog, so neither the
     * watchdog nor any later response finishes it. Deliberately does NOT invoke
     * mTransactionCallback.
     */
    public void abandon() {
        // Shares finishTransaction's guard, so abandoning after a finish, or finishing after an
        // abandon, does nothing; no cleanup callback is sent either.
        if (mTransactionFinished) return;
        mTransactionFinished = true;
        if (mWatchdogHandler != null && mWatchdogRunnable != null) {
            mWatchdogHandler.removeCallbacks(mWatchdogRunnable);
        }
    }

    /**
     * Uses the shared handler, so the response goes through the EMVResumeTransaction case, which
     * reads the PIN block. The watchdog is not re-armed here.
     */
    public void resumeTransaction() {
        executeCommand(Command.EMVResumeTransaction, mTestEMVCommandResponseHandler);
    }

    /**
     * Report reader activity to the host MainActivity. Called from every SDK
     * response and progress callback in this class. No-op if the context isn't
     * a MainActivity.
     */
    private void noteReaderActivity() {
        // Any exception from the activity is logged and swallowed so a response callback is never
        // cut short by it.
        try {
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).noteMobyTxnActivity();
            }
        } catch (Exception e) {
            Log.w("WorldPay", "noteReaderActivity failed: " + e.getMessage());
        }
    }

    /**
     * Every command goes through here, so a synchronous SDK exception always ends the transaction
     * instead of reaching the SDK callback or processTransaction's caller.
     */
    private void executeCommand(final Command command, final DeviceResponseHandler responseHandler){
        try {
            executeCommandInner(command, responseHandler);
        } catch (RuntimeException e) {
            // The SDK may throw synchronously while building or sending a command.
            // Report the failure to the web layer instead of letting it propagate.
            Log.e("WorldPay", "sendCommand(" + command + ") threw: " + e.getMessage());
            // onCardinputAborted carries the exact message and marks delivery, so the watchdog
            // will not add a generic error; otherwise the generic notifyJsError path is tried
            // unless something was already sent.
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).onCardinputAborted("sendCommand(" + command + ") threw: " + e.getMessage());
                mSentToJs = true;
            } else if (!mSentToJs) {
                notifyJsError("CardReaderError");
            }
            // No-op if the transaction has already finished.
            finishTransaction(false);
        }
    }

    /**
     * Each case builds its input map through the helper. Start, TransactionData and Complete
     * re-read the parameters asset on every send. Commands without a case send nothing, so no
     * response follows.
     */
    private void executeCommandInner(final Command command, final DeviceResponseHandler responseHandler){
        switch (command){
            case EMVStartTransaction:
                // The Start map combines the device type, the parameters JSON and every setting
                // stored by processTransaction.
                mDeviceManager.getTransactionManager().sendCommand(RUAParameterHelper.getStartTransactionInputMap(mDeviceManager.getType(), loadTransactionJSONFromAsset(), enableQuickChip, enablePinOnGlass, mTransactionAmount, enableTLV, cardInterface, transactionType), responseHandler);
                break;
            case EMVResumeTransaction:
                mDeviceManager.getTransactionManager().sendCommand(RUAParameterHelper.getTransactionResumeInputMap(), responseHandler);
                break;
            case EMVTransactionData:
                mDeviceManager.getTransactionManager().sendCommand(RUAParameterHelper.getTransactionDataInputMap(mDeviceManager.getType(), loadTransactionJSONFromAsset(), enablePinOnGlass), responseHandler);
                break;
            case EMVCompleteTransaction:
                mDeviceManager.getTransactionManager().sendCommand(RUAParameterHelper.getCompleteTransactionInputMap(mDeviceManager.getType(), loadTransactionJSONFromAsset()), responseHandler);
                break;
            case EMVFinalApplicationSelection:
                // Needs select() to have run first, since that sets the chosen identifier.
                mDeviceManager.getTransactionManager().sendCommand(RUAParameterHelper.getFinalApplicationSelectionInputMap(mSelectedApplicationIdentifier), responseHandler);
                break;
            case EMVTransactionStop:
                mDeviceManager.getTransactionManager().sendCommand(RUAParameterHelper.getTransactionStopInputMap(), responseHandler);
                break;
            default:
                break;
        }
    }

    /**
     * Used only for debug logs: one "Key:value" line per entry, skipping null values, e.g. Command
     * and ResponseCode entries give "Command:EMVStartTransaction\nResponseCode:Success\n" in the
     * map's iteration order.
     */
    private String responseMapToString(Map<Parameter, Object> responseFromEMVStartTransaction){
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Parameter, Object> entry : responseFromEMVStartTransaction.entrySet()) {
            if ( entry.getValue() != null ){
                sb.append(entry.getKey().toString()).append(":").append(entry.getValue().toString()).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Picks the provisioning asset by device type: the "8500" file for the four listed types, the
     * "5500" file for any other; returns null on IOException.
     */
    private String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is;

            if ( Arrays.asList(DeviceType.MOBY9500, DeviceType.MOBY8500, DeviceType.MOBY6500, DeviceType.RP750x).contains(mDeviceManager.getType()) ){
                is  = mContext.getAssets().open("provisioning_8500.json");
            }else{
                is  = mContext.getAssets().open("provisioning_5500.json");
            }

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Reads the EMV transaction parameters asset as UTF-8 and returns null on IOException; the
     * result is passed straight to the input-map helper.
     */
    private String loadTransactionJSONFromAsset() {
        String json = null;
        try {
            InputStream is  = mContext.getAssets().open("EMVTransactionParameters.json");

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * A non-static inner class, so it reads and writes the outer per-transaction flags; one
     * instance is both the SDK response handler and the application-selection callback.
     */
    class TestEMVCommandResponseHandler implements DeviceResponseHandler, ApplicationSelectionCallback {

        /**
         * Keyed by Command.toString(); a second response for the same command overwrites the
         * first, so a Start→Complete→Stop path stages three entries, each serialized as a nested
         * JSON object.
         */
        Map<String, Map<String,Object>> mDataToSend = new HashMap<>();

        /**
         * RawTags keeps its object value for JSON conversion, while every other value is flattened
         * with toString.
         */
        private HashMap<String, Object> enumMapToStringMap(Map<Parameter, Object> enumMap) {

            HashMap<String, Object> stringMap = new HashMap<>();

            for (Map.Entry<Parameter, Object> entry : enumMap.entrySet()) {
                if (entry.getKey() == Parameter.RawTags) {
                    stringMap.put(entry.getKey().toString(), entry.getValue());
                } else {
                    stringMap.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }

            return stringMap;
        }

        /**
         * Builds the payload from the whole staged map plus Serial, clears the map, marks
         * delivery, then calls the card-data JS callback with the JSON inside a template literal.
         */
        private void sendToJSAndClear() {
            JSONObject jsonObj_ = new JSONObject(mDataToSend);

            try {
                if ( mInterfaceDeviceSerialNumber != null ){
                    jsonObj_.put("Serial", mInterfaceDeviceSerialNumber);
                }
            }catch(Exception e){
                Log.e("WorldPay", "Error adding device info to JSON", e);
            }

            String jsonObjStr = jsonObj_.toString();
            // mDataToSend is keyed per command; the staged data is consumed once it
            // has been delivered.
            mDataToSend.clear();
            // Marks delivery before the JS call so the watchdog and send-failure paths will not
            // add a generic error on top.
            mSentToJs = true;
            ((MainActivity) mContext).runJS("_worldPayCardData_callback(`" + jsonObjStr + "`);");
        }

        /** True when the staged Start response carries TLV data, a KSN and encrypted card data. */
        private boolean hasUsableContactlessStartData() {
            // Looks up the string keys made by enumMapToStringMap. Example: non-empty TLV and KSN
            // plus only RoamEncryptedEMVdata gives true; an empty KSN gives false.
            Map<String, Object> startCommand = mDataToSend.get(Command.EMVStartTransaction.toString());
            if (startCommand == null) return false;
            Object tlv = startCommand.get("EMVTLVData");
            Object ksn = startCommand.get("KSN");
            Object encPan = startCommand.get("EncryptedTrack");
            Object encData = startCommand.get("RoamEncryptedEMVdata");
            boolean hasTlv = tlv != null && !tlv.toString().isEmpty();
            boolean hasKsn = ksn != null && !ksn.toString().isEmpty();
            boolean hasPanOrData = (encPan != null && !encPan.toString().isEmpty())
                    || (encData != null && !encData.toString().isEmpty());
            return hasTlv && hasKsn && hasPanOrData;
        }

        /**
         * Early contactless return. Hands the card data gathered so far (Start
         * response) to the JS card-data callback, marked with ContactlessFastReturn,
         * while the transaction continues.
         */
        private void sendFastStartToJS() {
            // Sends everything staged so far, which at this point holds the Start response, tagged
            // so JS can tell it apart from a final delivery.
            JSONObject jsonObj_ = new JSONObject(mDataToSend);
            try {
                jsonObj_.put("ContactlessFastReturn", true);
                if ( mInterfaceDeviceSerialNumber != null ){
                    jsonObj_.put("Serial", mInterfaceDeviceSerialNumber);
                }
            }catch(Exception e){
                Log.e("WorldPay", "Error building contactless fast payload", e);
                // On a JSON failure, neither flag is set, so the flow continues as a normal
                // transaction and delivers the data at Stop.
                return;
            }
            mSentToJs = true;
            // The staged map is left in place here; Complete and Stop entries pile up until
            // finishTransaction clears them.
            mContactlessFastDelivered = true;
            ((MainActivity) mContext).runJS("_worldPayCardData_callback(`" + jsonObj_.toString() + "`);");
        }

        @Override
        public void onResponse(Map<Parameter, Object> responseFromEMVStartTransaction) {

            // Recorded first for every response, including errors and Suspended.
            noteReaderActivity();

            StringBuilder sb = new StringBuilder("Response of Command: ");

            // Staged under its command name before any branching, so an error response is part of
            // the flush that follows.
            Command command = (Command) responseFromEMVStartTransaction.get(Parameter.Command);
            mDataToSend.put(command.toString(), enumMapToStringMap(responseFromEMVStartTransaction));

            sb.append(command.toString());
            sb.append("\nResponseCode : ");
            ResponseCode responseCode = (ResponseCode) responseFromEMVStartTransaction.get(Parameter.ResponseCode);
            ResponseType responseType = (ResponseType) responseFromEMVStartTransaction.get(Parameter.ResponseType);
            sb.append(responseCode.toString()).append("\n");
            // Success, or one of the tolerated errors below, continues the transaction flow.
            boolean continueTransaction = responseCode == ResponseCode.Success;
            boolean transactionStoppedOnError = false;
            boolean transactionAbortedDueToLostReader = false;
            if ( responseCode == ResponseCode.Error){
                // An error after the fast return makes the cleanup callback report Success:false.
                if (mContactlessFastDelivered) {
                    mFastCleanupSuccess = false;
                }
                ErrorCode errorCode = (ErrorCode) responseFromEMVStartTransaction.get(Parameter.ErrorCode);
                if ( errorCode != null ) {
                    sb.append("ErrorCode : ").append(errorCode.toString()).append("\n");
                }
                if ( responseFromEMVStartTransaction.get(Parameter.ErrorDetails) != null ) {
                    sb.append("ErrorDetails : ").append(responseFromEMVStartTransaction.get(Parameter.ErrorDetails).toString()).append("\n");
                }
                // These five error codes are tolerated: continueTransaction is true, so the Stop
                // branch below is skipped and the response takes the normal per-command switch,
                // after this branch has already flushed the staged data.
                if ( (errorCode == ErrorCode.RSAKeyNotFound) || (errorCode == ErrorCode.DuplicateAID) || (errorCode == ErrorCode.DuplicateRSAKey) || (errorCode == ErrorCode.CardExpired) || (errorCode == ErrorCode.NonCertifiedEMVKernelConfiguration) ) {
                    continueTransaction = true;
                }
                // A lost reader skips Stop, since no command can reach it, and ends the
                // transaction with false after telling MainActivity.
                if (errorCode == ErrorCode.CardReaderNotConnected){
                    transactionAbortedDueToLostReader = true;
                } else {
                    transactionStoppedOnError = true;
                }
                Log.d("WorldPay",  sb.toString());
                // After the fast return the card data was already delivered; flushing
                // here would fire the card-data callback a second time.
                if (!mContactlessFastDelivered) {
                    // Without a fast return, the error response and everything staged before it go
                    // to JS at once and the map is cleared.
                    sendToJSAndClear();
                }
            }

            // The caller is told, and neither Stop nor finish runs, so the transaction waits for
            // resumeTransaction while the watchdog keeps running.
            if ( responseCode == ResponseCode.Suspended ){
                transactionStoppedOnError = false;
                sb.append("Transaction Suspended\n").append(responseMapToString(responseFromEMVStartTransaction));
                Log.d("WorldPay",  sb.toString());
                mTransactionCallback.suspended();
            }

            if ( !continueTransaction ) {
                // An error on any command but Stop sends Stop, whose response then takes the
                // normal Stop path; an error on Stop itself finishes directly.
                if ( transactionStoppedOnError && command != Command.EMVTransactionStop ){
                    executeCommand(Command.EMVTransactionStop, mTestEMVCommandResponseHandler);
                } else if ( responseCode != ResponseCode.Suspended ) {
                    if ( transactionAbortedDueToLostReader && mContext instanceof MainActivity ){
                        ((MainActivity) mContext).onReaderLostDuringTransaction("transaction returned CardReaderNotConnected");
                    }
                    finishTransaction(false);
                }
            } else {
                switch (command) {
                    case EMVStartTransaction:
                        Log.d("WorldPay", sb.append(responseMapToString(responseFromEMVStartTransaction)).toString());

                        // These Start response types need no more steps, so Stop follows and its
                        // response delivers the data.
                        if (responseType == ResponseType.MAGNETIC_CARD_DATA || responseType == ResponseType.APPLE_VAS_RESPONSE || responseType == ResponseType.CONTACTLESS_RESPONSE_DOL || responseType == ResponseType.CONTACT_RESPONSE_DOL) {
                            executeCommand(Command.EMVTransactionStop, mTestEMVCommandResponseHandler);
                        } else if (responseType == ResponseType.CONTACTLESS_ONLINE_DOL) {
                            // Complete and then stop the transaction; when a fast return was
                            // requested, hand the Start data to JS first.
                            if (mContactlessFastRequested && hasUsableContactlessStartData()) {
                                Log.d("WorldPay", "contactless fast return: Start data delivered; Complete/Stop continue");
                                sendFastStartToJS();
                                // Complete runs in both branches; they differ only in the early JS
                                // delivery.
                                executeCommand(Command.EMVCompleteTransaction, mTestEMVCommandResponseHandler);
                            } else {
                                if (mContactlessFastRequested) {
                                    Log.w("WorldPay", "contactless fast return skipped: Start data incomplete");
                                }
                                executeCommand(Command.EMVCompleteTransaction, mTestEMVCommandResponseHandler);
                            }
                        } else if (responseType == ResponseType.CONTACT_AMOUNT_DOL) {
                            // A contact card that asks for the amount continues with
                            // TransactionData.
                            executeCommand(Command.EMVTransactionData, mTestEMVCommandResponseHandler);
                        } else if (responseType == ResponseType.LIST_OF_AIDS) {
                            // The caller gets the list and this handler; its select() choice
                            // triggers FinalApplicationSelection.
                            mTransactionCallback.selectApplication(getApplicationIdentifierList(responseFromEMVStartTransaction), this);
                        } else if (responseType == ResponseType.CONTACT_QUICK_CHIP_RESPONSE_DOL){
                            // Quick Chip returns the card data during Start.
                            sendToJSAndClear();
                            // Quick Chip finishes straight from the Start response with no Stop
                            // command sent.
                            finishTransaction(true);
                        }
                        break;
                    case EMVCompleteTransaction:
                        Log.d("WorldPay", sb.append(responseMapToString(responseFromEMVStartTransaction)).toString());
                        // Complete is always followed by Stop, whatever its response type.
                        executeCommand(Command.EMVTransactionStop, mTestEMVCommandResponseHandler);
                        break;
                    case EMVTransactionStop:
                        Log.d("WorldPay", sb.append(responseMapToString(responseFromEMVStartTransaction)).toString());
                        // Deliver the accumulated responses unless the fast return already
                        // delivered the card data.
                        if (!mContactlessFastDelivered) {
                            sendToJSAndClear();
                        }
                        // The success path: finish with true after the optional flush.
                        finishTransaction(true);
                        break;
                    case EMVTransactionData:
                    case EMVResumeTransaction:
                        Log.d("WorldPay", sb.append(responseMapToString(responseFromEMVStartTransaction)).toString());
                        // The PIN block and its KSN are read as strings and passed on even when
                        // absent, i.e. null.
                        String pinBlock = (String) responseFromEMVStartTransaction.get(Parameter.OnlinePINBlock);
                        String ksn = (String) responseFromEMVStartTransaction.get(Parameter.OnlinePINSMID);
                        mTransactionCallback.pinBlockCaptured(pinBlock, ksn);
                        // For a contact response, the cryptogram information data decides: AAC
                        // (declined) and TC (approved) both send Stop, and any other value sends
                        // no further command here.
                        if (responseFromEMVStartTransaction.get(Parameter.ResponseType).equals(ResponseType.CONTACT_RESPONSE_DOL)) {
                            EMVTagHelper.CryptogramInformationData cid = EMVTagHelper.getCryptogramInformationDataEnum((String) responseFromEMVStartTransaction.get(Parameter.CryptogramInformationData));
                            switch (cid) {
                                case AAC:
                                    Log.d("WorldPay", "*** Transaction Offline Declined.");
                                    executeCommand(Command.EMVTransactionStop, mTestEMVCommandResponseHandler);
                                    break;
                                case TC:
                                    Log.d("WorldPay", "*** Transaction Offline Approved.");
                                    executeCommand(Command.EMVTransactionStop, mTestEMVCommandResponseHandler);
                                    break;
                            }
                        }
                        if (responseFromEMVStartTransaction.get(Parameter.ResponseType).equals(ResponseType.CONTACT_ONLINE_DOL)) {
                            Log.d("WorldPay", "*** CONTACT_ONLINE_DOL - Online Authorization Requried. ");
                            // Online authorization goes through Complete, which then leads to
                            // Stop.
                            executeCommand(Command.EMVCompleteTransaction, mTestEMVCommandResponseHandler);
                        }
                        break;
                    case EMVFinalApplicationSelection:
                        Log.d("WorldPay", sb.append(responseMapToString(responseFromEMVStartTransaction)).toString());
                        // After the application is chosen, the same amount and Quick Chip handling
                        // as after Start applies; any other type ends with Stop.
                        if (responseType == ResponseType.CONTACT_AMOUNT_DOL) {
                            executeCommand(Command.EMVTransactionData, mTestEMVCommandResponseHandler);
                        } else if (responseType == ResponseType.CONTACT_QUICK_CHIP_RESPONSE_DOL) {
                            sendToJSAndClear();
                            finishTransaction(true);
                        } else {
                            Log.e("WorldPay", "Unsupported response after application selection: " + responseType);
                            executeCommand(Command.EMVTransactionStop, mTestEMVCommandResponseHandler);
                        }
                        break;

                    default:
                        Log.d("WorldPay", sb.toString());
                        break;
                }
            }
        }

        /**
         * Returns null when the value is not a List; the element type is not checked.
         */
        private List<ApplicationIdentifier> getApplicationIdentifierList(Map<Parameter, Object> responseFromEMVStartTransaction){
            try {
                return (List<ApplicationIdentifier>) responseFromEMVStartTransaction.get(Parameter.ListOfApplicationIdentifiers);
            }catch(Exception e){
                return null;
            }
        }

        @Override
        public void onProgress(ProgressMessage progressMessage, String message) {
            // Every progress message marks reader activity and is forwarded to the caller.
            noteReaderActivity();
            Log.d("WorldPay", "\n Progress Message :" + progressMessage.toString() + " " + message + "\n");
            mTransactionCallback.progress(progressMessage);
        }

        @Override
        public void select(ApplicationIdentifier applicationIdentifierSelected) {
            mSelectedApplicationIdentifier = applicationIdentifierSelected;
            executeCommand(Command.EMVFinalApplicationSelection, this);
        }
    }

    /**
     * done is reached only through finishTransaction, so it fires at most once per transaction and
     * never after abandon.
     */
    interface TransactionCallback {
        void progress(ProgressMessage progressMessage);
        void pinBlockCaptured(String encryptedPinBlock, String KSN);
        void selectApplication(List<ApplicationIdentifier> applicationIdentifierList, ApplicationSelectionCallback callback);

        void done(boolean isSuccessful);
        void suspended();
    }
    /**
     * Implemented by the response handler, so a choice sent back here continues the same
     * transaction.
     */
    interface ApplicationSelectionCallback {
        void select(ApplicationIdentifier applicationIdentifierSelected);
    }
}
