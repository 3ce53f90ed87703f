/*
 * Drives a webOS TV over its WebSocket service. Most requests become command objects queued on one
 * shared WSProcessor, which connects to the device's internal IP by secure wss on port 3001 and
 * falls back to plain ws on port 3000. Results come back through ICommandCallback, and the
 * multi-step flows nest callbacks. Launching the app store is followed by polling until it is in
 * the foreground, then a configured delay. Sending a key first fetches a mouse socket path, then
 * opens a separate WebOSMouseController on that path. Pairing reuses a client key kept in
 * BelsarioStorage under the device's unique ID. App-install polling goes through
 * PollAppInstallDelegate, which calls back into this class.
 */
package tv.belsario.model.controllers.services.webos;

import androidx.annotation.NonNull;

import java.net.URI;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.services.common.pollappinstall.IPollAppInstallDelegator;
import tv.belsario.model.controllers.services.common.pollappinstall.PollAppInstallDelegate;
import tv.belsario.model.controllers.services.common.wsprocessor.WSProcessor;
import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener;
import tv.belsario.model.controllers.services.webos.commands.CheckPairingCommand;
import tv.belsario.model.controllers.services.webos.commands.ConfirmPairingCommand;
import tv.belsario.model.controllers.services.webos.commands.GetAppAvailabilityCommand;
import tv.belsario.model.controllers.services.webos.commands.GetDeviceInfoCommand;
import tv.belsario.model.controllers.services.webos.commands.GetForegroundAppCommand;
import tv.belsario.model.controllers.services.webos.commands.LaunchAppCommand;
import tv.belsario.model.controllers.services.webos.commands.LaunchWebAppCommand;
import tv.belsario.model.controllers.services.webos.commands.MouseSocketCommand;
import tv.belsario.model.controllers.services.webos.commands.ReconfirmPairingWithoutPromptCommand;
import tv.belsario.model.controllers.services.webos.commands.nonws.CheckAppStoreInForegroundCommand;
import tv.belsario.model.controllers.services.webos.commands.nonws.LaunchAppStoreCommand;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.sdkutils.CertificateUtils;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Command;
import tv.belsario.utils.ExponentialRetriesCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class WebOSController implements IPollAppInstallDelegator {

    public static final String LOG_TAG = "WebOSController";

    public static final String SCHEME_WS = "ws";
    public static final String SCHEME_WSS = "wss";

    public static final String WEBOS_SERVICE_PORT = "3000";
    public static final String WEBOS_SSL_SERVICE_PORT = "3001";
    /**
     * Matches a dotted IPv4 address with four parts in 0-255. Each alternative covers 250-255,
     * 200-249 and 0-199 in turn.
     */
    public static String IPADDRESS_PATTERN =
            "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}"+
                    "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

    // ------------------------------------------------------------------------
    // Instance variables
    // ------------------------------------------------------------------------

    public ScreenDeviceConfig mScreenDeviceConfig;
    public String mWebOSAppID;

    public SSDPServiceInstance mWebOSServiceInstance;
    /**
     * The single command queue that every WebSocket command of this controller goes through. The
     * app store commands also receive it to issue their own requests.
     */
    public WSProcessor mWSProcessor;

    /**
     * Fixed in the constructor as wss/3001 preferred and ws/3000 fallback. The mouse socket URIs
     * are built from the same pairs, so both connections follow one scheme order.
     */
    public final String preferredScheme, preferredPort, fallbackScheme, fallbackPort;

    public PollAppInstallDelegate mDelegate;

    /**
     * Stays null until setListener is called. Mouse controllers created before then get null as
     * their listener.
     */
    public WebSocketMetricsListener wsMetricsListener;

    /**
     * Both arguments must be non-null: the config supplies the app ID, and the service instance
     * supplies the internal IP for the URIs and is logged at the end.
     */
    public WebOSController(ScreenDeviceConfig screenDeviceConfig, SSDPServiceInstance ssdpServiceInstance)
    {
        mScreenDeviceConfig = screenDeviceConfig;
        mWebOSAppID = screenDeviceConfig.mAppStoreId;
        mWebOSServiceInstance = ssdpServiceInstance;

        preferredScheme = SCHEME_WSS;
        preferredPort = WEBOS_SSL_SERVICE_PORT;
        fallbackScheme = SCHEME_WS;
        fallbackPort = WEBOS_SERVICE_PORT;

        mWSProcessor = new WSProcessor(buildWebSocketUri(preferredScheme, preferredPort),
                buildWebSocketUri(fallbackScheme, fallbackPort));
        // The trust managers are set before any command is queued, so the first wss connection
        // attempt already uses them.
        mWSProcessor.setTrustManagers(CertificateUtils.INSTANCE.getDefaultTrustManagers());

        // The delegate gets this instance as its IPollAppInstallDelegator, so its polling uses
        // getAppID and cmdIsAppAvailable defined here.
        mDelegate = new PollAppInstallDelegate(this);

        Logger.v(LOG_TAG, "WebOsServiceInstance = " + mWebOSServiceInstance.toLongString());
    }

    public static String addWebSocketPort(String url, String webosServicePort) {
        Pattern ipAddressPattern = Pattern.compile(IPADDRESS_PATTERN);
        Matcher matcher = ipAddressPattern.matcher(url);
        if (matcher.find()) {
            String ip = matcher.group();
            Logger.v(LOG_TAG, "Given URL = " + url + ", matched ip = " + ip);
            url = url.replaceAll(ip, ip + ":" + webosServicePort);
        }
        Logger.v(LOG_TAG, "Final URL = " + url);
        return url;
    }

    //-------------------------------------------------------------------------
    // Command methods
    //-------------------------------------------------------------------------

    public void getDeviceInfo(ICommandCallback<JSONObject> cb) {

        GetDeviceInfoCommand cmd = new GetDeviceInfoCommand(cb);
        this.mWSProcessor.addCommand(cmd);

    }

    public void reconfirmPairingWithoutPrompt(ICommandCallback<Boolean> cb) {

        // Get the pin / client key we stored during successful pairing
        String clientKey = BelsarioStorage.getWebOSPinKey(mWebOSServiceInstance.mBelsarioUniqueID);
        Logger.v(LOG_TAG, "Reconfirm pairing - client key " + clientKey);
        // With no stored key, an empty key, or the literal "NONE" (in any case), no reconfirm
        // command is queued.
        if (clientKey == null || clientKey.isEmpty() || clientKey.equalsIgnoreCase("NONE")) {
            return;
        }

        ReconfirmPairingWithoutPromptCommand cmd = new ReconfirmPairingWithoutPromptCommand(cb);
        cmd.clientKey = clientKey;
        this.mWSProcessor.addCommand(cmd);
    }

    public void cmdCheckPairingKey(ICommandCallback<Boolean> cb) {

        CheckPairingCommand cmd = new CheckPairingCommand(cb);
        // The service ID is mBelsarioUniqueID, the same ID the pin key is stored under.
        cmd.setServiceID(mWebOSServiceInstance.mBelsarioUniqueID);
        this.mWSProcessor.addCommand(cmd);

    }

    /**
     * The pairing PIN and the device's unique ID travel with the command. The storage key under
     * the same ID is the one reconfirmPairingWithoutPrompt later reads.
     */
    public void cmdConfirmPairingKey(String pin, ICommandCallback<Boolean> cb) {
        ConfirmPairingCommand cmd = new ConfirmPairingCommand(pin, cb);
        cmd.setServiceID(mWebOSServiceInstance.mBelsarioUniqueID);
        this.mWSProcessor.addCommand(cmd);
    }

    /**
     * Runs three steps in a chain: launch the app store, poll until it is in the foreground, then
     * wait on the UI thread before reporting success. A failure at the launch or poll step is
     * passed to cb at once, and the later steps are skipped.
     */
    public void cmdLaunchAppStoreAndWaitForRunning(final ICommandCallback<Boolean> cb) {

        this.cmdLaunchAppStore(
                new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        WebOSController.this.cmdPollAppStoreRunning(
                                new ICommandCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(final Boolean aBoolean) {
                                        // The delay is read from the device config at
                                        // controllerInfo.postAppStoreLaunchWaitTimeInMilliseconds,
                                        // with 4000 given as the fallback value.
                                        long waitTime = JSONReader.getInteger(
                                                mScreenDeviceConfig.mJson,
                                                "controllerInfo.postAppStoreLaunchWaitTimeInMilliseconds", 4000);
                                        Logger.v(LOG_TAG, "Delaying success for time (msecs) = " + waitTime);
                                        AsyncManager.runOnUIDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Logger.v(LOG_TAG, "Calling launch app store success");
                                                cb.onSuccess(aBoolean);
                                            }
                                        }, waitTime);
                                    }

                                    @Override
                                    public void onFailure(BelsarioError error) {
                                        cb.onFailure(error);
                                    }
                                });
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        cb.onFailure(error);
                    }
                });
    }

    /**
     * Unlike most commands here, this one is executed directly with its own retry count (3) and
     * timeout (30 s). It gets the processor so it can send its requests through it.
     */
    public void cmdLaunchAppStore(ICommandCallback<Boolean> cb) {
        Logger.v(LOG_TAG, "Launching app store");
        Command cmd = new LaunchAppStoreCommand(this.mWSProcessor, mWebOSAppID);
        cmd.setRetries(3).setTimeout(30000L);
        cmd.execute(cb);
    }

    /**
     * An install is confirmed by waking the screen with the default key and then pressing ENTER,
     * so the result is that of cmdWakeUp.
     */
    public void cmdConfirmAppInstall(ICommandCallback<Boolean> cb) {
        Logger.v(LOG_TAG, "Confirming app install");
        this.cmdWakeUp(true, cb);
    }

    // Check if app is installed
    @Override
    public void cmdIsAppAvailable(ICommandCallback<Boolean> cb) {

        GetAppAvailabilityCommand cmd = new GetAppAvailabilityCommand(mWebOSAppID, cb);
        this.mWSProcessor.addCommand(cmd);

    }

    //---------------------------------------------------------------
    // IPollAppInstallDelegator methods
    //---------------------------------------------------------------

    @Override
    public String getAppID() {
        return mWebOSAppID;
    }

    public void cmdPollAppInstalled(ICommandCallback<Boolean> cb) {
        Logger.v(LOG_TAG, "Polling for app install success");
        this.mDelegate.cmdPollAppInstalled(cb);
    }

    //-------------------------------------------------------------------------
    // LaunchApp
    //-------------------------------------------------------------------------
    public void cmdLaunchApp(
            HashMap<String, String> launchParams,
            ICommandCallback<Boolean> cb) {

        Logger.v(LOG_TAG, "Invoking CommandLaunchApp ...");

        LaunchAppCommand cmd = new LaunchAppCommand(this.mWebOSAppID, launchParams, cb);

        this.mWSProcessor.addCommand(cmd);

    }

    public void cmdLaunchWebApp(
            HashMap<String, String> launchParams,
            ICommandCallback<Boolean> cb) {

        Logger.v(LOG_TAG, "Invoking CommandLaunchWebApp ...");

        LaunchWebAppCommand cmd = new LaunchWebAppCommand(this.mWebOSAppID, launchParams, cb);

        this.mWSProcessor.addCommand(cmd);

    }

    /**
     * Checks the foreground app against a fixed app ID instead of mWebOSAppID.
     */
    public void cmdIsWebAppRunning(ICommandCallback<Boolean> cb) {
        cmdIsAppRunning("com.lgsmartplatform.redirect.clasptvlg", cb);
    }

    public void cmdIsThisAppRunning(ICommandCallback<Boolean> cb) {
        cmdIsAppRunning(mWebOSAppID, cb);
    }

    /**
     * Reports true only when the foreground app ID is non-null, is not "NONE", and equals appID
     * ignoring case. Any other answer reports false rather than a failure.
     */
    public void cmdIsAppRunning(final String appID, final ICommandCallback<Boolean> cb) {

        GetForegroundAppCommand cmd = new GetForegroundAppCommand(new ICommandCallback<String>() {
            @Override
            public void onSuccess(String foregroundAppID) {
                if (foregroundAppID != null && !foregroundAppID.equalsIgnoreCase("NONE")
                        && foregroundAppID.equalsIgnoreCase(appID)) {
                    Logger.d(LOG_TAG, "App is running with id = " + appID);
                    cb.onSuccess(true);
                } else {
                    Logger.d(LOG_TAG, "App is not running with id = " + appID);
                    cb.onSuccess(false);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                // The error may be null. The fallback text is only for the log, and the original
                // error, possibly null, is still forwarded.
                String errMsg = "Unknown error";
                if (error != null) {
                    errMsg = error.getLocalizedMessage();
                }
                Logger.e(LOG_TAG, "Failed to verify running state of the app = " + appID
                        + " error = " + errMsg);
                cb.onFailure(error);
            }
        });

        this.mWSProcessor.addCommand(cmd);

    }

    //---------------------------------------------------------------
    // Wake up
    //---------------------------------------------------------------

    public final void cmdWakeUp(boolean sendEnter, ICommandCallback<Boolean> cb) {
        // "0" is the default wake-up key.
        cmdWakeUp("0", sendEnter, cb);
    }

    /**
     * Sends wakeUpKey, then optionally ENTER. When sendEnter is true, ENTER is sent whether the
     * wake-up key succeeded or failed, and cb gets ENTER's outcome. When sendEnter is false, cb
     * gets the key's own outcome. cb may be null.
     */
    public void cmdWakeUp(final String wakeUpKey,
                          final boolean sendEnter,
                          final ICommandCallback<Boolean> cb) {

        Logger.v(LOG_TAG, "Invoking WAKEUP ...");

        cmdSendKeyWithMouseController(wakeUpKey, new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {

                if (sendEnter) {
                    Logger.v(LOG_TAG, "WAKEUP onSuccess()");

                    Logger.v(LOG_TAG, "Invoking ENTER ...");
                    cmdSendKeyWithMouseController("ENTER", new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            Logger.v(LOG_TAG, "ENTER onSuccess()");
                            if (cb != null) {
                                cb.onSuccess(result);
                            }
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            Logger.v(LOG_TAG, "ENTER onFailure()");
                            if (cb != null) {
                                cb.onFailure(error);
                            }
                        }
                    });
                } else {
                    if (cb != null) {
                        cb.onSuccess(result);
                    }
                }

            }

            @Override
            public void onFailure(BelsarioError error) {
                // A failed wake-up key is not final here: ENTER is still tried, and its result
                // replaces the wake-up error.
                if (sendEnter) {
                    Logger.v(LOG_TAG, "WAKEUP onFailure()");

                    Logger.v(LOG_TAG, "Invoking ENTER ...");
                    cmdSendKeyWithMouseController("ENTER", new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            Logger.v(LOG_TAG, "ENTER onSuccess()");
                            if (cb != null) {
                                cb.onSuccess(result);
                            }
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            Logger.v(LOG_TAG, "ENTER onFailure()");
                            if (cb != null) {
                                cb.onFailure(error);
                            }
                        }
                    });
                } else {
                    if (cb != null) {
                        cb.onFailure(error);
                    }
                }
            }
        });
    }

    //---------------------------------------------------------------
    // SendKey
    //---------------------------------------------------------------

    public final void cmdSendKeyWithMouseController(final String key, final ICommandCallback<Boolean> callback) {

        cmdGetMouseSocket(new ICommandCallback<String>() {
            @Override
            public void onSuccess(final String mouseSocketPath) {
                if (mouseSocketPath != null) {
                    Logger.v(LOG_TAG, "Successfully got mouse socket path " + mouseSocketPath);
                    // The returned path is rewritten into a preferred and a fallback URI, so the
                    // mouse connection tries the same wss-then-ws order as the main processor.
                    WebOSMouseController mouseController = new WebOSMouseController(
                            buildWebSocketUri(mouseSocketPath, preferredScheme, preferredPort),
                            buildWebSocketUri(mouseSocketPath, fallbackScheme, fallbackPort));
                    mouseController.setTrustManagers(CertificateUtils.INSTANCE.getDefaultTrustManagers());
                    mouseController.setListener(wsMetricsListener);

                    Logger.v(LOG_TAG, "Sending key=" + key);
                    mouseController.cmdSendKey(key, new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            Logger.v(LOG_TAG, "cmdSendKeyWithMouseController:sendKey onSuccess() " + aBoolean);
                            if (callback != null) {
                                callback.onSuccess(aBoolean);
                            }
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            Logger.v(LOG_TAG, "cmdSendKeyWithMouseController:sendKey onFailure()");
                            if (callback != null) {
                                callback.onFailure(error);
                            }
                        }
                    });
                } else {
                    Logger.v(LOG_TAG, "cmdSendKeyWithMouseController:cmdGetMouseSocket null socket");
                    if (callback != null) {
                        // A successful lookup that returns a null path is turned into a
                        // GENERIC_ERROR failure, so callers see a failure rather than a success
                        // with no key sent.
                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Null mouse socket"));
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "cmdSendKeyWithMouseController:cmdGetMouseSocket onFailure()");
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    //---------------------------------------------------------------
    // Mouse socket commands
    //---------------------------------------------------------------

    public void cmdGetMouseSocket(ICommandCallback<String> cb) {
        MouseSocketCommand cmd = new MouseSocketCommand(cb);
        this.mWSProcessor.addCommand(cmd);
    }

    /**
     * Stores the listener for mouse controllers created later and passes it to the main processor
     * at once.
     */
    public void setListener(@NonNull WebSocketMetricsListener listener) {
        this.wsMetricsListener = listener;
        mWSProcessor.setListener(listener);
    }

    public boolean isConnected() {
        return mWSProcessor.isConnected();
    }

    //=============================
    // Polling commands
    //=============================

    public final void cmdPollAppStoreRunning(ICommandCallback<Boolean> cb) {
        Logger.v(LOG_TAG, "Polling for app store in foreground");

        // Each poll asks, through the shared processor, whether the app store is in the
        // foreground. The retry wrapper repeats the check until it succeeds or stops.
        final CheckAppStoreInForegroundCommand cmd = new CheckAppStoreInForegroundCommand(WebOSController.this.mWSProcessor);
        ExponentialRetriesCommand cmdExponentialRetry = new ExponentialRetriesCommand(cmd);
        // A multiplier of 1 is passed to keep the delay between polls from growing. The overall
        // timeout is 30 s.
        cmdExponentialRetry.setRetryDelayMultiplier(1);
        cmdExponentialRetry.setTimeout(30000L);
        // Poll up to 45 times for the app store to come to the foreground
        cmdExponentialRetry.setRetries(45);
        cmdExponentialRetry.execute(cb);
    }

    //=============================
    // URI helpers
    //=============================

    public final URI buildWebSocketUri(@NonNull String scheme, @NonNull String port) {
        return URI.create(scheme + "://" + mWebOSServiceInstance.mInternalIP + ":" + port);
    }

    // Adapts the given socket URL to the requested scheme and port
    public final URI buildWebSocketUri(@NonNull String socketPath, @NonNull String scheme, @NonNull String port) {
        // Switches the scheme in socketPath to the requested one, then forces the port. For
        // example, a wss path on 3001 asked for as ws/3000 has "wss" replaced by "ws" and "3001"
        // by "3000". The "!contains(wss)" test stops an existing "wss" from becoming "wsss".
        String url = socketPath;
        if (url.contains(SCHEME_WSS) && SCHEME_WS.equals(scheme)) {
            url = url.replace(SCHEME_WSS, SCHEME_WS);
        } else if (!url.contains(SCHEME_WSS) && url.contains(SCHEME_WS) && SCHEME_WSS.equals(scheme)) {
            url = url.replace(SCHEME_WS, SCHEME_WSS);
        }
        // Either known port is replaced by the requested one, so the result holds that port if the
        // path had any port.
        url = url.replace(WEBOS_SSL_SERVICE_PORT, port).replace(WEBOS_SERVICE_PORT, port);
        // Reached only when the path had neither known port. The port is then inserted after the
        // IPv4 address, if there is one.
        if (!url.contains(WEBOS_SERVICE_PORT) && !url.contains(WEBOS_SSL_SERVICE_PORT)) {
            url = addWebSocketPort(url, port);
        }
        Logger.v(LOG_TAG, "Built URL = " + url);
        return URI.create(url);
    }
}
