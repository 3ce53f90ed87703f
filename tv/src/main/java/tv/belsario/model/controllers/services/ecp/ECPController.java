/*
 * Drives a device over ECP by turning each request into an HTTP call against the control URL of
 * the SSDPServiceInstance it was built with. Device-info, app-list, app-launch and store-launch
 * requests are wrapped in Command subclasses configured with retry and timeout values, while key
 * presses are posted directly through AsyncHttp. Every result reaches the caller through an
 * ICommandCallback<Boolean>. App-install polling is handed to a PollAppInstallDelegate that is
 * created with this controller as its delegator, and cmdIsAppAvailable and getAppID are this
 * class's implementations of that delegator interface.
 */
package tv.belsario.model.controllers.services.ecp;

import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.model.controllers.KeyCode;
import tv.belsario.model.controllers.services.common.pollappinstall.IPollAppInstallDelegator;
import tv.belsario.model.controllers.services.common.pollappinstall.PollAppInstallDelegate;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Controller for implementing ECP (External Control Protocol) commands
 */
public class ECPController implements IPollAppInstallDelegator{

    public static final String LOG_TAG = "ECPController";

    // ECP commands
    public static final String CMD_QUERY_APPS = "query/apps";
    public static final String CMD_LAUNCH_APP = "launch/";
    public static final String CMD_LAUNCH_CHANNEL_STORE = "launch/11?contentID=";

    public static final String CMD_KEY_PRESS = "keypress/";
    public static final String CMD_KEY_PRESS_HOME = CMD_KEY_PRESS + "home";
    public static final String CMD_KEY_PRESS_SELECT = CMD_KEY_PRESS + "select";
    public static final String CMD_KEY_PRESS_KEYBOARD_KEY = CMD_KEY_PRESS + "Lit_z";

    /**
     * Shared with the commands built here; ECPDeviceInfoCommand hands it to a parser that writes
     * MAC, serial, network-name and advertising-id values into its fields.
     */
    public SSDPServiceInstance mECPServiceInstance;
    public String mECPAppId;
    public PollAppInstallDelegate mDelegate;

    /**
     * Translates KeyCode values into ECP key names for cmdSendKey; a KeyCode absent from this map
     * sends nothing.
     */
    public @VisibleForTesting
    HashMap<KeyCode, String> code2StringMap;

    public ECPController(String appId, SSDPServiceInstance ecpServiceInstance) {
        mECPAppId = appId;
        mECPServiceInstance = ecpServiceInstance;
        mDelegate = new PollAppInstallDelegate(this);
        //Initialize
        code2StringMap = new HashMap<KeyCode, String>();
        code2StringMap.put(KeyCode.KEY_CODE_HOME, "Home");
        code2StringMap.put(KeyCode.KEY_CODE_REV, "Rev");
        code2StringMap.put(KeyCode.KEY_CODE_FWD, "Fwd");
        code2StringMap.put(KeyCode.KEY_CODE_PLAY, "Play");
        code2StringMap.put(KeyCode.KEY_CODE_SELECT, "Select");
        code2StringMap.put(KeyCode.KEY_CODE_LEFT, "Left");
        code2StringMap.put(KeyCode.KEY_CODE_RIGHT, "Right");
        code2StringMap.put(KeyCode.KEY_CODE_DOWN, "Down");
        code2StringMap.put(KeyCode.KEY_CODE_UP, "Up");
        code2StringMap.put(KeyCode.KEY_CODE_BACK, "Back");
        code2StringMap.put(KeyCode.KEY_CODE_INSTANT_REPLAY, "InstantReplay");
        code2StringMap.put(KeyCode.KEY_CODE_INFO, "Info");
        code2StringMap.put(KeyCode.KEY_CODE_BACKSPACE, "Backspace");
        code2StringMap.put(KeyCode.KEY_CODE_SEARCH, "Search");
        code2StringMap.put(KeyCode.KEY_CODE_ENTER, "Enter");
        // The literal key maps to "Lit_*" as it stands, while digits use "Lit_" followed by the
        // digit.
        code2StringMap.put(KeyCode.KEY_CODE_LITERAL, "Lit_*");
        code2StringMap.put(KeyCode.KEY_CODE_0, "Lit_0");
        code2StringMap.put(KeyCode.KEY_CODE_1, "Lit_1");
        code2StringMap.put(KeyCode.KEY_CODE_2, "Lit_2");
        code2StringMap.put(KeyCode.KEY_CODE_3, "Lit_3");
        code2StringMap.put(KeyCode.KEY_CODE_4, "Lit_4");
        code2StringMap.put(KeyCode.KEY_CODE_5, "Lit_5");
        code2StringMap.put(KeyCode.KEY_CODE_6, "Lit_6");
        code2StringMap.put(KeyCode.KEY_CODE_7, "Lit_7");
        code2StringMap.put(KeyCode.KEY_CODE_8, "Lit_8");
        code2StringMap.put(KeyCode.KEY_CODE_9, "Lit_9");
    }

    // Command to get the Device Info for the Service
    public void queryDeviceInfo(ICommandCallback<Boolean> commandCallback) {

        ECPDeviceInfoCommand deviceInfoCmd = new ECPDeviceInfoCommand(mECPServiceInstance);
        // Two retries and no explicit timeout; the callback only learns success or failure, and
        // the parsed values land in mECPServiceInstance.
        deviceInfoCmd.setRetries(2).execute(commandCallback);
    }


    // Command to check if the application is installed on the Roku
    @Override
    public void cmdIsAppAvailable(ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdIsAppAvailable invoked");

        ECPQueryAppsCommand queryAppsCmd = new ECPQueryAppsCommand(mECPServiceInstance, mECPAppId);
        // Answers true or false from the app list rather than failing when the app is missing; six
        // retries and a 60000 timeout are set.
        queryAppsCmd.setRetries(6).setTimeout(60000).execute(commandCallback);
    }

    @Override
    public String getAppID() {
        return mECPAppId;
    }

    public void cmdPollAppInstalled(ICommandCallback<Boolean> commandCallback) {
        mDelegate.cmdPollAppInstalled(commandCallback);
    }

    // Command to launch the application on to the Roku
    public void cmdLaunchApp(Map<String, String> cmdParams, ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdLaunchApp invoked");

        String launchAppUrl = mECPServiceInstance.mControlURL;

        ECPLaunchAppCommand launchAppCmd = new ECPLaunchAppCommand(mECPAppId, launchAppUrl, cmdParams);
        // The control URL is passed as the location, so ECPLaunchAppCommand formats it into
        // "<control URL>launch/<app id>" and posts cmdParams with it; twenty retries and a 60000
        // timeout are set.
        launchAppCmd.setRetries(20).setTimeout(60000).execute(commandCallback);
    }

    public void cmdLaunchAppStore(ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdLaunchAppStore invoked");

        String launchAppUrl = mECPServiceInstance.mControlURL;
        ECPLaunchAppStoreCommand launchAppStoreCommand = new ECPLaunchAppStoreCommand(mECPAppId, launchAppUrl);
        // Six retries and a 60000 timeout; the store URL is built inside the command from the
        // control URL and mECPAppId.
        launchAppStoreCommand.setRetries(6).setTimeout(60000).execute(commandCallback);
    }

    public void cmdSendKey(KeyCode keyCode, ICommandCallback<Boolean> commandCallback) {
        String keyString = code2StringMap.get(keyCode);
        // Unmapped key codes return without a request and without invoking the callback, so a
        // caller waiting on it gets no answer.
        if (keyString != null)
            cmdSendKey(keyString,commandCallback);
    }

    // Command to send a key press to the Roku
    public void cmdSendKey(String keyString, final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "sendKey with key = " + keyString);

        String sendKeyUrl = mECPServiceInstance.mControlURL + CMD_KEY_PRESS + keyString;

        AsyncHttp.getInstance().post(sendKeyUrl, null, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

                // Only an exact 200 reports true; any other status still arrives through
                // onSuccess, as false, unlike the launch commands that treat the whole 2xx range
                // as success and other codes as failure.
                if (statusCode == 200) {
                    if (commandCallback != null) commandCallback.onSuccess(true);
                } else {
                    if (commandCallback != null) commandCallback.onSuccess(false);
                }

            }
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                if (commandCallback != null) {
                    // A transport failure becomes a GENERIC_ERROR carrying the throwable's
                    // localized message, or a fixed text when no throwable is given; a null
                    // callback is skipped in both branches.
                    String msg = (error != null) ? error.getLocalizedMessage() : "Unknown ECP error launching app store";
                    commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", msg));
                }
            }
        });
    }

    // Command to wake up Roku (Send it  a keypress command. Use keyboard key since
    // it is least likely to do something not desired
    public void cmdWakeUp(ICommandCallback<Boolean> commandCallback) {

        // Send the WakeUp command
        // Send keyboard press 'z'
        cmdSendKey("Lit_z", commandCallback);

    }


}
