/*
 * Drives pairing and app launch against a screen device by building one command object per call,
 * each given the same device config, service instance and port, then running it with a callback.
 * Pairing takes two steps: cmdCheckAndStartPairing obtains a pairing request token and keeps it in
 * this controller, and cmdConfirmPairing later sends that token with the PIN. The token and its
 * timestamp are the only state shared between calls, so a confirm must follow a start that
 * produced a non-zero token.
 */
package tv.belsario.model.controllers.services.smartcast;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.services.smartcast.commands.AppLaunchCommand;
import tv.belsario.model.controllers.services.smartcast.commands.CheckPairingCommand;
import tv.belsario.model.controllers.services.smartcast.commands.ConfirmPairingCommand;
import tv.belsario.model.controllers.services.smartcast.commands.StartPairingCommand;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SmartcastController {

    public static final String LOG_TAG = "SmartcastController";

    /**
     * Port string handed to every command constructor in this class.
     */
    public static final String VIZIO_SMARTCAST_PORT = "7345";

    public ScreenDeviceConfig screenDeviceConfig;
    public ServiceInstance serviceInstance;

    // Request token from start pairing trial
    public int pairingRequestToken;
    /**
     * Wall-clock millis when pairingRequestToken was last stored or reused. A value of 0 means no
     * token yet, which makes the 60-second reuse check in cmdCheckAndStartPairing fail, because
     * the difference is then the whole current epoch time.
     */
    public long pairingRequestTokenTimestamp;

    public SmartcastController(ScreenDeviceConfig screenDeviceConfig, ServiceInstance serviceInstance) {
        this.screenDeviceConfig = screenDeviceConfig;
        this.serviceInstance = serviceInstance;
        this.pairingRequestToken = 0;
        this.pairingRequestTokenTimestamp = 0;
    }

    /**
     * Reports true through the callback when the device accepts the stored auth code, and false
     * when not paired. CheckPairingCommand decides how each HTTP outcome maps to these results.
     */
    public void cmdCheckPairing(final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "Check pairing");

        CheckPairingCommand checkPairingCommand = new CheckPairingCommand(screenDeviceConfig, serviceInstance, VIZIO_SMARTCAST_PORT);
        checkPairingCommand.setRetries(3).setTimeout(8000).execute(commandCallback);
    }

    /**
     * Delivers the pairing request token reported by StartPairingCommand; cmdCheckAndStartPairing
     * treats a value of 0 or less as no new token.
     */
    public void cmdStartPairing(final ICommandCallback<Integer> commandCallback) {
        Logger.v(LOG_TAG, "Start pairing");

        StartPairingCommand startPairingCommand = new StartPairingCommand(screenDeviceConfig, serviceInstance, VIZIO_SMARTCAST_PORT);
        startPairingCommand.setRetries(3).setTimeout(8000).execute(commandCallback);
    }

    /**
     * Callback result true means already paired and nothing else was done; false means pairing was
     * started and a PIN must now be confirmed with cmdConfirmPairing. A start request is sent only
     * when the check says unpaired, so the two network calls run strictly in sequence.
     */
    public void cmdCheckAndStartPairing(final ICommandCallback<Boolean> commandCallback) {

        cmdCheckPairing(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean paired) {
                if (paired) {
                    Logger.i(LOG_TAG, "Already paired");
                    commandCallback.onSuccess(paired);
                } else {
                    cmdStartPairing(new ICommandCallback<Integer>() {
                        @Override
                        public void onSuccess(Integer requestToken) {
                            Logger.v(LOG_TAG, "Start pairing success with token " + requestToken);
                            // A positive token replaces the stored one and restarts its 60-second
                            // age.
                            if (requestToken > 0) {
                                pairingRequestToken = requestToken;
                                pairingRequestTokenTimestamp = System.currentTimeMillis();
                                commandCallback.onSuccess(false);
                            } else {
                                // Example: token 1234 stored at t=0; a start at t=45000 returns 0,
                                // diff 45000 passes, and the timestamp moves to 45000, so a
                                // further 0 at t=100000 still passes (diff 55000). Each reuse
                                // slides the window forward. With no stored token, or after 60000
                                // ms with no refresh, the caller gets
                                // COMMAND_FAILED_PAIRING_IN_PROGRESS.
                                long diff = System.currentTimeMillis() - pairingRequestTokenTimestamp;
                                // reuse the old request token if its less than 60 seconds old
                                if (diff <= 60000 && pairingRequestToken > 0) {
                                    Logger.v(LOG_TAG, "Got token=0 but have valid older token = " + pairingRequestToken +
                                            " obtained " + diff + " milliseconds ago");
                                    pairingRequestTokenTimestamp = System.currentTimeMillis();
                                    commandCallback.onSuccess(false);
                                } else {
                                    Logger.w(LOG_TAG, "Start pairing failed perhaps because pairing is already in progress");
                                    commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED_PAIRING_IN_PROGRESS", "Pairing in progress"));
                                }
                            }
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            Logger.v(LOG_TAG, "Start pairing failure");
                            commandCallback.onFailure(error);
                        }
                    });

                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "CheckAndStart pairing failure");
                commandCallback.onFailure(error);
            }
        });

    }

    /**
     * Copies the token held from the last start into the command. If none was obtained it stays 0,
     * and the command fails with GENERIC_ERROR before any request. On success the command stores
     * the returned auth token for later check and launch calls.
     */
    public void cmdConfirmPairing(String pin, final ICommandCallback<Boolean> commandCallback) {

        ConfirmPairingCommand confirmPairingCommand = new ConfirmPairingCommand(screenDeviceConfig, serviceInstance, VIZIO_SMARTCAST_PORT, pin);
        confirmPairingCommand.pairingRequestToken = pairingRequestToken;

        confirmPairingCommand.setRetries(3).setTimeout(8000).execute(commandCallback);
    }

    /**
     * parameterMap may be null, giving no query string. shouldUseAuthCode decides whether a
     * missing stored auth code fails the launch or falls back to a fixed code inside
     * AppLaunchCommand.
     */
    public void cmdAppLaunch(HashMap<String, String> parameterMap, Boolean shouldUseAuthCode, final ICommandCallback<Boolean> commandCallback) {

        AppLaunchCommand appLaunchCommand = new AppLaunchCommand(screenDeviceConfig,
                serviceInstance, VIZIO_SMARTCAST_PORT, shouldUseAuthCode);

        String appLaunchQueryParams = "";
        if (parameterMap != null) {
            // Uri.Builder percent-encodes each entry, so {q=a b} becomes q=a%20b. HashMap
            // iteration order, not insertion order, decides the order of the pairs.
            Uri.Builder uriBuilder = new Uri.Builder();

            for (Map.Entry<String, String> param : parameterMap.entrySet()) {
                uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
            }

            Uri uri = uriBuilder.build();
            if (uri != null) {
                appLaunchQueryParams = uri.getEncodedQuery();
            }
        }

        // AppLaunchCommand tests this with TextUtils.isEmpty, so a null or empty result here means
        // no '?' is appended to the URL.
        appLaunchCommand.appLaunchQueryParams = appLaunchQueryParams;
        appLaunchCommand.setRetries(3).setTimeout(8000).execute(commandCallback);
    }

}
