package tv.belsario.repackaged;

import android.net.Uri;

import java.util.HashMap;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Sends pairing commands over the device channel. Every command uses 3 retries and an 8000 ms
 * timeout.
 */
public class PairingManager {
    // Debugging
    public static final String TAG = "qd";

    private static final String DEFAULT_PIN = "7345";
    private ScreenDeviceConfig config;
    private DeviceService channel;
    // token from the last successful start pairing, sent with pair with code
    int lastToken;
    // time the last token was obtained; a zero token is still accepted
    // if a valid older token was obtained within the last 60 seconds
    long lastTokenTime;

    public PairingManager(ScreenDeviceConfig config, DeviceService channel) {
        this.config = config;
        this.channel = channel;
        // Zero means no token. Only positive tokens are ever stored.
        lastToken = 0;
        lastTokenTime = 0;
    }


    /**
     * Checks if device is currently paired
     *
     * @param callback Receives true if the device is paired,
     *                 false if not paired.
     */
    public void checkPaired(ICommandCallback<Boolean> callback) {
        Logger.v(TAG, "Check pairing");

        (new PairingCheckCommand(config, channel, DEFAULT_PIN)).setRetries(3).setTimeout(8000).execute(callback);

    }

    /**
     * Start pairing
     *
     * @param callback Receives the token to be used when pairing with a code
     */
    public void startPairing(ICommandCallback<Integer> callback) {

        // trace
        Logger.v(TAG, "Start pairing");

        (new StartPairingCommand(config, channel, DEFAULT_PIN)).setRetries(3).setTimeout(8000).execute(callback);
    }

    /**
     * Checks if the device is paired and tries to
     * start pairing if it is not.
     * Callback receives true if paired, false if
     * pairing was started.
     *
     * @param callback
     */
    public void checkAndStartPairing(ICommandCallback<Boolean> callback) {
        // Chains check then start. The callback gets true if already paired, false once pairing
        // has started, or a failure.
        CheckPairingCallback handler = new CheckPairingCallback(this, callback);
        checkPaired(handler);
    }

    /**
     * Complete pairing with the code provided by user
     *
     * @param callback
     */
    public void pairWithCode(String code, ICommandCallback<Boolean> callback) {
        PairWithCodeCommand command = new PairWithCodeCommand(config, channel, DEFAULT_PIN, code);
        // This is 0 if start pairing has not yet returned a positive token.
        command.token = lastToken;
        command.setRetries(3).setTimeout(8000).execute(callback);
    }

    /**
     * Complete pairing with pairing params provided by user
     *
     * @param callback
     */
    public void pairWithParams(HashMap<String,String> pairingParams, Boolean autoPair, ICommandCallback<Boolean> callback) {
        PairWithParamsCommand command = new PairWithParamsCommand(config, channel, DEFAULT_PIN, autoPair);

        // Stays empty when pairingParams is null.
        String query = "";
        if(pairingParams != null) {
            final Uri.Builder builder = new Uri.Builder();
            for (HashMap.Entry<String, String> item : pairingParams.entrySet()) {
                String name = item.getKey();
                String value = item.getValue();
                // Names and values are percent-encoded; for example {"a": "x y"} gives "a=x%20y".
                // HashMap order is unspecified, so the parameter order is not fixed.
                builder.appendQueryParameter(name, value);
            }
            Uri uri = builder.build();

            if(uri != null) {
                query = uri.getEncodedQuery();
            }
        }

        command.query = query;
        command.setRetries(3).setTimeout(8000).execute(callback);
    }
}
