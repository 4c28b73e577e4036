/*
 * Gives readers that have a keypad and a screen working keypad and display controls. Each request
 * becomes a command string, built by MobyCommandHelper or inline, wrapped in a RuaCommand and run
 * on the shared communicationManager with the outer mTimeout. The caller's handler is wrapped in a
 * DeviceResponseCommandCallback. The inner control classes read and write outer-manager state:
 * mTimeout, communicationManager, canCallCancelWait, the PIN type and mOnGuardEncryptedPan. Bad
 * arguments are caught before sending: an error map is posted to the handler through
 * postResponseOnUiThread and no command is sent.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.MobyCommandHelper;

import java.util.EnumMap;
import java.util.List;

/**
 * Abstract base for managers whose reader has a keypad and a display. It overrides both control
 * getters of BaseDeviceManager so subclasses get the working inner controls below, and it adds the
 * application-selection flag command.
 */
abstract class BaseBluetoothDeviceManagerWithKeypadAndDisplay
    extends BaseDeviceManager
{

    /**
     * Embedded by MobyCommandHelper.getKeypadCollectCommand into the tip and ZIP prompts. It is a
     * separate value from mTimeout, which bounds the RuaCommand itself, so both limits apply to
     * those prompts.
     */
    private int collectTimeout = 60;


    @Override
    public DisplayControl getDisplayControl()
    {
        // Created on the first request and kept in the inherited field, so later calls return the
        // same object. The `this.new` form binds the inner instance to this manager, and its
        // commands use this manager's communicationManager and timeout.
        if (mDisplayControl == null)
        {
            mDisplayControl = this.new BaseDisplayControl(this);
        }
        return mDisplayControl;
    }


    @Override
    public KeyPadControl getKeypadControl()
    {
        // Lazily created and cached like the display control, so every caller shares one keypad
        // control per manager.
        if (mKeyPadControl == null)
        {
            mKeyPadControl = this.new BaseKeypadControl(this);
        }
        return mKeyPadControl;
    }


    /**
     * Keypad operations. Each method ends in one RuaCommand on the outer manager's
     * communicationManager. Only the TDES PIN prompts can instead post an InvalidParameters error
     * without sending anything.
     */
    protected class BaseKeypadControl
        extends KeyPadControl
    {

        /**
         * Reader handed in by getKeypadControl, which is the outer manager itself.
         */
        private final MobyReader reader;


        BaseKeypadControl(MobyReader reader)
        {
            this.reader = reader;
        }


        @Override
        public void captureKeyPress(Integer keyPressTimeout, DeviceResponseHandler response)
        {
            // Raised before execute so the flag is already set while the device waits for the key
            // press; the timeout argument is embedded in the command by the helper.
            canCallCancelWait = true;
            RuaCommand rCaptureKeyPress = new RuaCommand(Command.CaptureKeyPress,
                MobyCommandHelper.getCaptureKeyPressCommandWithTimeout(keyPressTimeout), mTimeout);
            rCaptureKeyPress.execute(communicationManager, new DeviceResponseCommandCallback(response));
        }


        @Override
        public void collectKeyedCardData(DeviceResponseHandler response)
        {
            canCallCancelWait = true;
            // Uses the helper's fixed payload. The overload taking KeyedData builds its payload
            // inline instead.
            RuaCommand mobyCollectKeyedCardData = new RuaCommand(Command.CollectKeyedCardData,
                MobyCommandHelper.getCollectKeyedCardDataCommand(), mTimeout);
            mobyCollectKeyedCardData.execute(communicationManager,
                new DeviceResponseCommandCallback(response));

        }


        @Override
        public void collectKeyedCardDataOnGuard(DeviceResponseHandler response)
        {
            canCallCancelWait = true;
            // Sends the same helper payload as collectKeyedCardData; only the Command id differs.
            RuaCommand mobyCollectKeyedCardDataOnGuard = new RuaCommand(Command.CollectKeyedCardDataOnGuard,
                MobyCommandHelper.getCollectKeyedCardDataCommand(), mTimeout);
            mobyCollectKeyedCardDataOnGuard.execute(communicationManager,
                new DeviceResponseCommandCallback(response));
        }


        @Override
        public void collectTipAmount(DeviceResponseHandler response)
        {
            canCallCancelWait = true;
            // The device-side limit comes from collectTimeout (60 unless changed), while mTimeout
            // bounds the wait for the RuaCommand response.
            RuaCommand mobyCollectTipAmount = new RuaCommand(Command.CollectTipAmount,
                MobyCommandHelper.getKeypadCollectCommand(Command.CollectTipAmount, collectTimeout), mTimeout);
            mobyCollectTipAmount.execute(communicationManager, new DeviceResponseCommandCallback(response));

        }


        @Override
        public void collectZipCode(DeviceResponseHandler response)
        {
            canCallCancelWait = true;
            // Mirrors collectTipAmount, changing only the Command passed both to the helper and to
            // RuaCommand.
            RuaCommand mobyCollectZipCode = new RuaCommand(Command.CollectZipCode,
                MobyCommandHelper.getKeypadCollectCommand(Command.CollectZipCode, collectTimeout), mTimeout);
            mobyCollectZipCode.execute(communicationManager, new DeviceResponseCommandCallback(response));
        }


        @Override
        public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormatCode,
            String provideNKIT, String maxNumberofPINDigits, Boolean piSAuthenticationRequired, Integer pinTimeout,
            DeviceResponseHandler response)
        {
            // No argument checks are done here, unlike the TDES prompts, so every value reaches
            // MobyCommandHelper exactly as passed.
            String promptPinMasterSessionKeyCmdString
                = MobyCommandHelper.getPromptPinMasterSessionKeyWithEncryptedPAN(languageCode, pinBlockFormatCode,
                    provideNKIT, maxNumberofPINDigits, piSAuthenticationRequired, pinTimeout);
            // Stores MASTER_SESSION_PIN on the outer manager before the command goes out.
            setPinType(PIN_TYPE.MASTER_SESSION_PIN);
            RuaCommand mobyPromptPinMasterSessionKey = new RuaCommand(Command.KeyPadControl,
                promptPinMasterSessionKeyCmdString, mTimeout);
            mobyPromptPinMasterSessionKey.execute(communicationManager,
                new DeviceResponseCommandCallback(response));
            canCallCancelWait = true;
        }


        @Override
        public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String provideNKIT,
            String pinTimeOutMin, String pinTimeOutSec, String maxNumberofPINDigits,
            Boolean piSAuthenticationRequired, Integer pinTimeout, DeviceResponseHandler response)
        {

            // Fixes the bypass choice to PinByPassOptionDefault and forwards, so validation and
            // sending happen only in the overload that takes a PinByPassOption.
            promptPinTDESBlockWithEncryptedPAN(languageCode, provideNKIT, pinTimeOutMin, pinTimeOutSec,
                maxNumberofPINDigits, piSAuthenticationRequired, pinTimeout, PinByPassOption.PinByPassOptionDefault,
                response);
        }


        @Override
        public void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageCode, String pinTimeOutMin,
            String pinTimeOutSec, String maxNumberofPINDigits, Boolean piSAuthenticationRequired, Integer pinTimeout,
            PinByPassOption pinByPass, DeviceResponseHandler response)
        {
            // Rejects the call before building a command. For example, pinTimeout 70000 exceeds
            // 65535, and an empty pinTimeOutSec also fails. Unlike the plain overload there is no
            // provideNKIT to check, because the encrypted PAN comes from the manager's
            // mOnGuardEncryptedPan instead.
            if (pinTimeout > 65535 || TextUtils.isEmpty(pinTimeOutMin) || TextUtils.isEmpty(pinTimeOutSec))
            {
                // The error map names KeyPadControl as the command, matching the id a successful
                // prompt would use.
                EnumMap<Parameter, Object> response1 = new EnumMap<Parameter, Object>(Parameter.class);
                response1.put(Parameter.Command, Command.KeyPadControl);
                response1.put(Parameter.ResponseCode, ResponseCode.Error);
                response1.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(response, response1);
            }
            else
            {
                // mOnGuardEncryptedPan is read from the outer manager when this method runs and
                // goes into the command string with the other arguments.
                String promptPinTDESBlockCmdString = MobyCommandHelper.getPromptPinTDESBlockWithOnGuardEncryptedPAN(
                    languageCode, pinTimeOutMin, pinTimeOutSec, maxNumberofPINDigits, piSAuthenticationRequired,
                    pinTimeout, pinByPass, mOnGuardEncryptedPan);
                // PIN type and cancel flag are set only on the valid path, so a rejected call
                // leaves the previous PIN type in place.
                setPinType(PIN_TYPE.TDES_BLOCK_PIN);
                canCallCancelWait = true;
                RuaCommand mobyPromptPinTDESBlockWithOnGuardEncryptedPAN = new RuaCommand(Command.KeyPadControl,
                    promptPinTDESBlockCmdString, mTimeout);
                mobyPromptPinTDESBlockWithOnGuardEncryptedPAN.execute(communicationManager,
                    new DeviceResponseCommandCallback(response));
            }
        }


        /**
         * Full TDES PIN prompt; the overload without a PinByPassOption funnels here with the
         * default bypass.
         */
        @Override
        public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String provideNKIT,
            String pinTimeOutMin, String pinTimeOutSec, String maxNumberofPINDigits,
            Boolean piSAuthenticationRequired, Integer pinTimeout, PinByPassOption pinByPass,
            DeviceResponseHandler response)
        {
            //check for invalid parameters - timeout must fit in 16 bits and the first three strings must be set
            if (pinTimeout > 65535 || TextUtils.isEmpty(provideNKIT) || TextUtils.isEmpty(pinTimeOutMin)
                || TextUtils.isEmpty(pinTimeOutSec))
            {
                // The reply is built locally and posted through postResponseOnUiThread. For
                // example, pinTimeout 60 with provideNKIT "" ends here because of the empty string
                // alone.
                EnumMap<Parameter, Object> response1 = new EnumMap<Parameter, Object>(Parameter.class);
                response1.put(Parameter.Command, Command.KeyPadControl);
                response1.put(Parameter.ResponseCode, ResponseCode.Error);
                response1.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(response, response1);
            }
            else
            {
                // Unlike the OnGuard variant, the PAN is not taken from manager state; provideNKIT
                // and the other strings go to the helper as given.
                String promptPinTDESBlockCmdString = MobyCommandHelper.getPromptPinTDESBlockWithEncryptedPAN(
                    languageCode, provideNKIT, pinTimeOutMin, pinTimeOutSec, maxNumberofPINDigits,
                    piSAuthenticationRequired, pinTimeout, pinByPass);
                setPinType(PIN_TYPE.TDES_BLOCK_PIN);
                canCallCancelWait = true;
                RuaCommand mobyPromptPinTDESBlock = new RuaCommand(Command.KeyPadControl, promptPinTDESBlockCmdString,
                    mTimeout);
                mobyPromptPinTDESBlock.execute(communicationManager,
                    new DeviceResponseCommandCallback(response));
            }
        }


        @Override
        public void collectKeyedCardData(KeyedData keyedData, DeviceResponseHandler response)
        {
            canCallCancelWait = true;
            // Two-digit uppercase hex of the key sits between fixed bytes. For example, key 10
            // gives "0A" and the payload "FF84010A00". MobyCommandHelper is bypassed on this path.
            String hexStr = String.format("%02X", keyedData.key);
            RuaCommand mobyCollectKeyedCardData
                = new RuaCommand(Command.CollectKeyedCardData, "FF8401" + hexStr + "00", mTimeout);
            mobyCollectKeyedCardData.execute(communicationManager,
                new DeviceResponseCommandCallback(response));
        }


        @Override
        public void collectKeyedCardDataOnGuard(KeyedData keyedData, DeviceResponseHandler response)
        {
            canCallCancelWait = true;
            // Builds the same payload as collectKeyedCardData(KeyedData, …); only the Command id
            // sent with it differs.
            String hexStr = String.format("%02X", keyedData.key);
            RuaCommand mobyCollectKeyedCardData
                = new RuaCommand(Command.CollectKeyedCardDataOnGuard, "FF8401" + hexStr + "00", mTimeout);
            mobyCollectKeyedCardData.execute(communicationManager,
                new DeviceResponseCommandCallback(response));
        }
    }

    /**
     * Display operations. Each is sent as one RuaCommand with the outer mTimeout, or is answered
     * locally with an InvalidParameters error when its argument checks fail.
     */
    protected class BaseDisplayControl
        implements DisplayControl
    {

        private MobyReader reader;


        public BaseDisplayControl(MobyReader reader)
        {
            this.reader = reader;
        }


        @Override
        public void changeBackgroundColor(int red, int green, int blue, DeviceResponseHandler response)
        {
            // Colour components are not range-checked here; they reach the helper as given.
            RuaCommand mobyChangeBckGroundCol = new RuaCommand(Command.ChangeBackgroundColor,
                MobyCommandHelper.getChangeBackgroundColorCommand(red, green, blue), mTimeout);
            mobyChangeBckGroundCol.execute(communicationManager,
                new DeviceResponseCommandCallback(response));

        }


        @Override
        public void changeBackgroundImage(String pngImageNameWithExtension, DeviceResponseHandler response)
        {
            // Only null is rejected; an empty name still passes to the helper and is sent.
            if (pngImageNameWithExtension == null)
            {
                EnumMap<Parameter, Object> resp1Details = new EnumMap<Parameter, Object>(Parameter.class);

                resp1Details.put(Parameter.Command, Command.ChangeBackgroundImage);
                resp1Details.put(Parameter.ResponseCode, ResponseCode.Error);
                resp1Details.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

                postResponseOnUiThread(response, resp1Details);
            }
            else
            {
                RuaCommand mobyChangeBckGroundImg = new RuaCommand(Command.ChangeBackgroundImage,
                    MobyCommandHelper.getChangeBackgroundImageCommand(pngImageNameWithExtension), mTimeout);
                mobyChangeBckGroundImg.execute(communicationManager,
                    new DeviceResponseCommandCallback(response));
            }
        }


        @Override
        public void clearDisplay(DeviceResponseHandler response)
        {
            // Unlike showMenuOptions, plain display commands such as this one leave
            // canCallCancelWait unchanged.
            RuaCommand clearDisplayCommand = new RuaCommand(Command.ClearDisplay,
                MobyCommandHelper.getClearDisplayCommand(), mTimeout);
            clearDisplayCommand.execute(communicationManager, new DeviceResponseCommandCallback(response));
        }


        @Override
        public void enableBackLight(boolean back_light_enable, DeviceResponseHandler response)
        {

            // On/off only; setBacklightControl is the variant that also carries a level.
            RuaCommand mobyEnableBacklight = new RuaCommand(Command.EnableBacklight,
                MobyCommandHelper.getEnableBacklightCommand(back_light_enable), mTimeout);
            mobyEnableBacklight.execute(communicationManager, new DeviceResponseCommandCallback(response));
        }


        @Override
        public void returnToHomeScreen(DeviceResponseHandler response)
        {

            RuaCommand mobyReturnToHomeScreen = new RuaCommand(Command.ReturnToHomeScreen,
                MobyCommandHelper.getReturnToHomeScreenCommand(), mTimeout);
            mobyReturnToHomeScreen.execute(communicationManager, new DeviceResponseCommandCallback(response));
        }


        @Override
        public void setBacklightControl(Boolean turnOn, Byte backLightLevel, DeviceResponseHandler response)
        {
            //check for invalid parameters - backlight level should be between 1 and 100
            if (backLightLevel >= 1 && backLightLevel <= 100)
            {
                // Byte is signed, so only 1 through 100 pass. A level of 0 or 101 takes the error
                // branch, and so does 200 cast to Byte, which wraps to -56.
                RuaCommand mobySetBacklightControl = new RuaCommand(Command.SetBacklightControl,
                    MobyCommandHelper.getSetBacklightControlCommand(turnOn, backLightLevel), mTimeout);
                mobySetBacklightControl.execute(communicationManager,
                    new DeviceResponseCommandCallback(response));
            }
            else
            {
                EnumMap<Parameter, Object> resp1Details = new EnumMap<Parameter, Object>(Parameter.class);

                resp1Details.put(Parameter.Command, Command.SetBacklightControl);
                resp1Details.put(Parameter.ResponseCode, ResponseCode.Error);
                resp1Details.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

                postResponseOnUiThread(response, resp1Details);
            }
        }


        @Override
        public void showMenuOptions(String promptText, List<String> menuOptions, DisplayTextCharset charSet,
            DeviceResponseHandler response)
        {
            // An empty list is answered with a CustomMenuSelection error. Prompt text and charset
            // are not checked.
            if (menuOptions.size() == 0)
            {
                EnumMap<Parameter, Object> resp1Details = new EnumMap<Parameter, Object>(Parameter.class);

                resp1Details.put(Parameter.Command, Command.CustomMenuSelection);
                resp1Details.put(Parameter.ResponseCode, ResponseCode.Error);
                resp1Details.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

                postResponseOnUiThread(response, resp1Details);
            }
            else
            {
                // This is the only display command that raises canCallCancelWait, and it does so
                // only after the list check passes.
                canCallCancelWait = true;
                RuaCommand mobyShowMenuOption = new RuaCommand(Command.CustomMenuSelection,
                    MobyCommandHelper.getCustomMenuSelectionCommand(promptText, menuOptions, charSet), mTimeout);
                mobyShowMenuOption.execute(communicationManager,
                    new DeviceResponseCommandCallback(response));
            }
        }


        @Override
        public void writeText(Integer screenRow, Integer screenColumn, DisplayTextCharset charSet, String stringToDisplay,
            DeviceResponseHandler response)
        {
            // A null row or column, or the EMVL9 charset, is rejected. The text itself is not
            // checked, so null or empty text reaches the helper.
            if (screenRow == null || screenColumn == null || charSet == DisplayTextCharset.EMVL9)
            {
                EnumMap<Parameter, Object> resp1Details = new EnumMap<Parameter, Object>(Parameter.class);

                resp1Details.put(Parameter.Command, Command.DisplayText);
                resp1Details.put(Parameter.ResponseCode, ResponseCode.Error);
                resp1Details.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

                postResponseOnUiThread(response, resp1Details);
            }
            else
            {
                RuaCommand mobyWriteText = new RuaCommand(Command.DisplayText,
                    MobyCommandHelper.getWriteTextCommand(screenRow, screenColumn, charSet, stringToDisplay), mTimeout);
                mobyWriteText.execute(communicationManager, new DeviceResponseCommandCallback(response));
            }
        }


        @Override
        public void writeTextUsingCodeTable(Integer screenRow, Integer screenColumn, DisplayTextCharset charSet,
            String stringToDisplay, DeviceResponseHandler response)
        {
            // Same checks and the same Command.DisplayText id as writeText; only the helper that
            // encodes the text differs.
            if (screenRow == null || screenColumn == null || charSet == DisplayTextCharset.EMVL9)
            {
                EnumMap<Parameter, Object> resp1Details = new EnumMap<Parameter, Object>(Parameter.class);

                resp1Details.put(Parameter.Command, Command.DisplayText);
                resp1Details.put(Parameter.ResponseCode, ResponseCode.Error);
                resp1Details.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

                postResponseOnUiThread(response, resp1Details);
            }
            else
            {
                RuaCommand mobyWriteText = new RuaCommand(Command.DisplayText,
                    MobyCommandHelper.getWriteTextUsingCodeTableCommand(screenRow, screenColumn, charSet,
                        stringToDisplay), mTimeout);
                mobyWriteText.execute(communicationManager, new DeviceResponseCommandCallback(response));
            }
        }
    }


    @Override
    public void setApplicationSelectionFlag(ApplicationSelectionOption applicationSelection, DeviceResponseHandler response) {
        // Sent by the manager itself rather than through either control. The helper encodes the
        // chosen option, and there is no argument check.
        RuaCommand mobyEnableBacklight = new RuaCommand(Command.SetApplicationSelectionFlag,
                MobyCommandHelper.getApplicationSelectionFlagCommand(applicationSelection), mTimeout);

        mobyEnableBacklight.execute(communicationManager, new DeviceResponseCommandCallback(response));

    }
}
