/*
 * Sends a register message with a client key saved earlier and reports true when the TV answers
 * with a registered message, or false when it answers with a PIN prompt or says a registration is
 * already running. The caller sets clientKey before getRequest; without a usable key only the base
 * message is returned. The register payload carries the key and a fixed permission manifest.
 * handleJSONResponse asks the base check not to call onCommandFailure on errors, so it can sort
 * known error texts itself.
 */
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * A generic class for check pairing on LG TV
 */
public class ReconfirmPairingWithoutPromptCommand extends WSWebOSCommand<Boolean> {
    public static final String LOG_TAG = ReconfirmPairingWithoutPromptCommand.class.getCanonicalName();
    /**
     * Must be set before getRequest; null, empty or "NONE" in any case skips the register payload.
     */
    public String clientKey;

    public ReconfirmPairingWithoutPromptCommand(ICommandCallback<Boolean> callback) {
        super(callback);
    }

    @Override
    public JSONObject getRequest() {
        JSONObject jsonRequest = super.getRequest();

        // Without a key the returned message has no type, uri or payload, only what
        // super.getRequest built, including the id.
        if (clientKey == null || clientKey.isEmpty() || clientKey.equalsIgnoreCase("NONE")) {
            return jsonRequest;
        }

        try {
            // Unlike the other commands here, the type is register and no uri is set.
            jsonRequest.put(JSON_MSG_TYPE_KEY, "register");

            // add to payload
            JSONObject payloadObj = new JSONObject();
            payloadObj.put(JSON_MSG_PAYLOAD_CLIENT_KEY_KEY, this.clientKey);

            JSONObject objManifest = new JSONObject();
            objManifest.put("manifestVersion", "1");

            // The manifest is rebuilt on each call with the same ten permissions.
            JSONArray permissions = new JSONArray();
            permissions.put("LAUNCH");
            permissions.put("LAUNCH_WEBAPP");
            permissions.put("APP_TO_APP");
            permissions.put("READ_INSTALLED_APPS");
            permissions.put("READ_RUNNING_APPS");
            permissions.put("CONTROL_INPUT_TEXT");
            permissions.put("CONTROL_MOUSE_AND_KEYBOARD");
            permissions.put("CONTROL_DISPLAY");
            permissions.put("CONTROL_INPUT_JOYSTICK");
            permissions.put("CONTROL_INPUT_TV");

            objManifest.put("permissions", permissions);
            payloadObj.put("manifest", objManifest);

            jsonRequest.put(JSON_MSG_PAYLOAD_KEY, payloadObj);
            // the request carries the client key, so it is not logged
            Logger.i(LOG_TAG, "Check pairing request created");

        } catch (JSONException e) {
            // Reported as GENERIC_ERROR rather than the COMMAND_FAILED code the other commands
            // use, and null is returned so nothing is sent.
            onCommandFailure(BelsarioError.newError("GENERIC_ERROR", e.getLocalizedMessage()));
            return null;
        }

        return jsonRequest;
    }

    @Override
    public WSCommandResponse handleJSONResponse(JSONObject response) {
        // Passing false for doCommandFailureOnError keeps the base check from failing the command
        // on an error message, so the error text can be examined below.
        WSCommandResponse superResult = super.handleJSONResponse(false, false, response);
        if (superResult == WSCommandResponse.IGNORE) {
            return superResult;
        }

        if (superResult == WSCommandResponse.FAILURE) {
            // handle known registration errors
            String errorMessage = response.optString("error");
            // A registration already in progress is reported as a false result but returns SUCCESS
            // rather than FAILURE.
            if ("409 register already in progress".equals(errorMessage)) {
                Logger.i(LOG_TAG, "Registration already in progress!");
                onCommandSuccess(false, false);
                return WSCommandResponse.SUCCESS;
            } else if ("403 User denied access".equals(errorMessage)) {
                // A user denial gets IGNORE, so it neither delivers a result nor fails the
                // command.
                Logger.i(LOG_TAG, "Ignoring redundant message - " + errorMessage + "!");
                return WSCommandResponse.IGNORE;
            } else {
                Logger.w(LOG_TAG, "Got unknown error during check pairing");
                // Any other error, including the base check's missing-payload failure where the
                // error text is empty, is reported through onCommandFailure.
                onCommandFailure(BelsarioError.newError("COMMAND_FAILED", "Unknown error during confirm pairing"));
                return WSCommandResponse.FAILURE;
            }
        }

        // The base check has already confirmed a payload and a matching id, so the fields are
        // re-read here with opt calls that cannot throw.
        JSONObject payLoadOBJ = response.optJSONObject("payload");
        if (payLoadOBJ != null) {
            String type = response.optString(WSWebOSCommand.JSON_MSG_TYPE_KEY);
            String returnValue = payLoadOBJ.optString(WSWebOSCommand.JSON_MSG_PAYLOAD_RETURN_VALUE_KEY);
            String pairingType = payLoadOBJ.optString(WSWebOSCommand.JSON_MSG_PAYLOAD_PAIRING_TYPE_KEY);
            // pairingType is compared ignoring case, so both "pin" and "PIN" match; a response
            // with returnValue true and PIN pairing means the TV wants a code, so the result is
            // false.
            if (WSWebOSCommand.JSON_MSG_TYPE_VALUE_RESPONSE.equalsIgnoreCase(type) &&
                    returnValue.equalsIgnoreCase("true") &&
                    "pin".equalsIgnoreCase(pairingType)) {
                Logger.i(LOG_TAG, "Pin shown on screen");
                onCommandSuccess(false, false);
                return WSCommandResponse.SUCCESS;
            } else if (WSWebOSCommand.JSON_MSG_TYPE_VALUE_REGISTERED.equalsIgnoreCase(type)) {
                Logger.i(LOG_TAG, "Already paired");
                onCommandSuccess(true, true);
                return WSCommandResponse.SUCCESS;
            }
        }

        // Other payload shapes, such as a response with a non-PIN pairingType, are logged and
        // ignored.
        Logger.w(LOG_TAG, "Unexpected case for response = " + response);
        return WSCommandResponse.IGNORE;
    }
}
