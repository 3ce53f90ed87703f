/*
 * Requests the path of the TV's pointer input socket and hands it to the callback as a String. The
 * request carries only the message type, the service uri and the base command id, with no payload.
 * The reply is screened by WSWebOSCommand first; a matching response with returnValue true yields
 * the socketPath value. Any other message type, or a returnValue that is not true, gets IGNORE
 * rather than FAILURE.
 */
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

/**
 * A generic class for getting the mouse socket for LG TV
 */
public class MouseSocketCommand extends WSWebOSCommand<String> {
    public static final String LOG_TAG = MouseSocketCommand.class.getSimpleName();
    public MouseSocketCommand(ICommandCallback<String> callback) {
        super(callback);
    }

    @Override
    public JSONObject getRequest() {
        // The base request supplies the id that the reply must carry to be accepted.
        JSONObject jsonRequest = super.getRequest();

        try {
            jsonRequest.put(JSON_MSG_TYPE_KEY, "request");
            jsonRequest.put("uri", "ssap://com.webos.service.networkinput/getPointerInputSocket");
        } catch (JSONException e) {
            // The failure has already been sent to the callback; null means no request was built.
            onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
            return null;
        }

        return jsonRequest;
    }

    @Override
    public WSCommandResponse handleJSONResponse(JSONObject response) {

        WSCommandResponse result = super.handleJSONResponse(response);

        if (result == WSCommandResponse.SUCCESS) {
            try {
                JSONObject payLoadOBJ = response.getJSONObject(JSON_MSG_PAYLOAD_KEY);
                String typeValue = response.getString(JSON_MSG_TYPE_KEY);

                // A response whose returnValue is not true falls through to IGNORE below, so no
                // result is delivered for it.
                if (typeValue.equalsIgnoreCase(JSON_MSG_TYPE_VALUE_RESPONSE)) {
                    String returnValue = payLoadOBJ.getString(JSON_MSG_PAYLOAD_RETURN_VALUE_KEY);
                    if (returnValue.equalsIgnoreCase("true")) {
                        // get the pointer input socket path
                        String socketPath = payLoadOBJ.getString(JSON_MSG_PAYLOAD_SOCKETPATH_KEY);
                        if (socketPath != null) {
                            // This command only reports the path as received; it does not open the
                            // socket.
                            onCommandSuccess(true, socketPath);
                            return WSCommandResponse.SUCCESS;
                        } else {
                            onCommandSuccess(false);
                            return WSCommandResponse.FAILURE;
                        }
                    }
                }
                // Reached for non-response types and for any returnValue other than true.
                return WSCommandResponse.IGNORE;
            } catch (JSONException e) {
                // A missing payload field ends the command here and reports the failure to the callback.
                onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
                return WSCommandResponse.FAILURE;
            }
        }
        return result;
    }
}
