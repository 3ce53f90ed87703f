/*
 * Base for the webOS socket commands: it stamps each outgoing request with a per-instance numeric
 * id and screens incoming messages before subclasses parse them. The id comes from a static
 * counter shared by all instances, so each new command takes the next value, starting at 1.
 * handleJSONResponse runs the generic WSCommand check, then fails on error messages or a missing
 * payload and ignores messages whose id does not match. A subclass that gets SUCCESS can therefore
 * read the payload of its own reply. The constants name the message fields that subclasses read
 * and write.
 */
package tv.belsario.model.controllers.services.webos.commands;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Base class for commands that need to be implemented as a web socket command
 */
public class WSWebOSCommand<T> extends WSCommand<T> {
    public static final String LOG_TAG = WSWebOSCommand.class.getSimpleName();

    public final static String JSON_MSG_TYPE_KEY = "type";
    public final static String JSON_MSG_TYPE_VALUE_ERROR = "error";
    public static final String JSON_MSG_TYPE_VALUE_RESPONSE = "response";
    public static final String JSON_MSG_TYPE_VALUE_REGISTERED = "registered";
    public static final String JSON_MSG_TYPE_HELLO_KEY = "hello";
    public static final String JSON_MSG_ID_KEY = "id";
    public static final String JSON_MSG_PAYLOAD_KEY = "payload";
    public static final String JSON_MSG_PAYLOAD_PAIRING_TYPE_KEY = "pairingType";
    public static final String JSON_MSG_PAYLOAD_APPID_KEY = "appId";
    public static final String JSON_MSG_PAYLOAD_APPS_KEY = "apps";
    public static final String JSON_MSG_PAYLOAD_SOCKETPATH_KEY = "socketPath";
    public static final String JSON_MSG_PAYLOAD_PAIRING_TYPE_VALUE_PIN = "PIN";
    public static final String JSON_MSG_PAYLOAD_DEVICE_OS_VERSION = "deviceOSVersion";
    public static final String JSON_MSG_PAYLOAD_RETURN_VALUE_KEY = "returnValue";
    public static final String JSON_MSG_PAYLOAD_CLIENT_KEY_KEY = "client-key";

    /**
     * Shared by all command instances and increased once per construction.
     */
    public static long tx = 1;
    public long myID;

    public WSWebOSCommand(ICommandCallback<T> callback) {
        super(callback);
        // Post-increment: the first command gets 1 and leaves tx at 2.
        myID = tx++;
    }

    @Override
    public JSONObject getRequest() {

        JSONObject jsonRequest = super.getRequest();

        try {
            // Sent as a string such as "7", which is why replies are matched by comparing strings.
            jsonRequest.put(JSON_MSG_ID_KEY, String.valueOf(myID));
        } catch (JSONException e) {
            // The failure is only logged and the request is still returned without an id, so
            // replies with an id will not match this command.
            Logger.e(LOG_TAG, e.getLocalizedMessage());
        }

        return jsonRequest;
    }

    @Override
    public WSCommand.WSCommandResponse handleJSONResponse(JSONObject response) {
        // Default behaviour: check the reply id and report errors to the callback.
        return handleJSONResponse(false, true, response);
    }

    /**
     * ignoreIDCheck accepts payload messages whatever their id and also fails on errors that carry
     * another command's id; doCommandFailureOnError decides whether FAILURE also calls
     * onCommandFailure or leaves that to the caller.
     */
    public WSCommand.WSCommandResponse handleJSONResponse(boolean ignoreIDCheck, boolean doCommandFailureOnError, JSONObject response) {
        WSCommand.WSCommandResponse superResult = super.handleJSONResponse(response);
        Logger.v(LOG_TAG, "Received response " + response);

        if (superResult == WSCommand.WSCommandResponse.SUCCESS) {
            // check if an error exists, fail if it does
            String typeValue = response.optString(JSON_MSG_TYPE_KEY);
            BelsarioError err;
            // An error message carrying another command's id is left for that command; one
            // without an id fails this command.
            if (!TextUtils.isEmpty(typeValue) && typeValue.equalsIgnoreCase(JSON_MSG_TYPE_VALUE_ERROR)) {
                String errorID = response.optString(JSON_MSG_ID_KEY);
                // With myID 7, an error carrying id "8" is ignored, while one carrying "7" or no
                // id fails this command.
                if (!ignoreIDCheck && !TextUtils.isEmpty(errorID) && !String.valueOf(myID).equalsIgnoreCase(errorID)) {
                    return WSCommandResponse.IGNORE;
                }
                // The TV's error text, or an empty string if there is none, becomes the error
                // message.
                err = BelsarioError.newError("WEB_SOCKET_ERROR", response.optString("error"));
                if (doCommandFailureOnError) {
                    onCommandFailure(err);
                }
                return WSCommandResponse.FAILURE;
            }
            JSONObject payloadObj = response.optJSONObject(JSON_MSG_PAYLOAD_KEY);
            // This is checked before the id, so a payload-less message fails this command even if
            // its id belongs to another command.
            if (payloadObj == null) {
                err = BelsarioError.newError("WEB_SOCKET_ERROR", "Payload not found");
                if (doCommandFailureOnError) {
                    onCommandFailure(err);
                }
                return WSCommandResponse.FAILURE;
            }

            String msgID = response.optString(JSON_MSG_ID_KEY);

            // With the id check off, any non-error message that has a payload counts as this
            // command's reply.
            if (ignoreIDCheck) {
                return WSCommandResponse.SUCCESS;
            }

            // ignore if msgID is empty
            // ignore if mismatch between myID and msgID
            if (!TextUtils.isEmpty(msgID) && msgID.equalsIgnoreCase(String.valueOf(myID))) {
                // Only an exact id match, ignoring case, goes on to SUCCESS; an empty or different
                // id gets IGNORE in the else branch.
                Logger.v(LOG_TAG, String.format(Locale.US, "Msg ID = %s myID = %s", msgID, String.valueOf(myID)));
            } else {
                return WSCommandResponse.IGNORE;
            }

        } else {
            // IGNORE or FAILURE from WSCommand is passed on unchanged, and none of the checks
            // above are run.
            return superResult;
        }

        return WSCommandResponse.SUCCESS;

    }

}
