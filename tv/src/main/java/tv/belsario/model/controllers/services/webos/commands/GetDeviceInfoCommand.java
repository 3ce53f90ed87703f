/*
 * Sends a webOS hello message and completes with the whole reply once it is a hello that carries a
 * device OS version. The base handler's IGNORE and FAILURE results are passed on, FAILURE only
 * after the reply's error text is reported to the callback; any other reply is logged and ignored.
 */
package tv.belsario.model.controllers.services.webos.commands;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/***
 * 
 * This class is to fetch the info of the device to which companion is paired
 * using a HELLO message.
 * 
 */

public class GetDeviceInfoCommand extends WSWebOSCommand<JSONObject> {

	public GetDeviceInfoCommand(ICommandCallback<JSONObject> iCallback) {
		super(iCallback);
	}

	@Override
	public JSONObject getRequest() {

		JSONObject aWSRequest = super.getRequest();

		try {
			// If the type cannot be set, the error is only logged and the request is still
			// returned.
			aWSRequest.put("type", "hello");

		} catch (JSONException e) {
			Logger.e(LOG_TAG, e.getLocalizedMessage());
		}

		Logger.v(LOG_TAG, "LG Hello request = " + aWSRequest);
		return aWSRequest;
	}

	@Override
	public WSCommandResponse handleJSONResponse(JSONObject iResponse) {

		WSCommandResponse aResponse = super.handleJSONResponse(true, false, iResponse);

		if (aResponse == WSCommand.WSCommandResponse.IGNORE) {
			return aResponse;
		} else if (aResponse == WSCommand.WSCommandResponse.FAILURE) {
			Logger.v(LOG_TAG, "Got unknown error during get device info");
			// optString gives an empty string when the reply has no error field.
			onCommandFailure(BelsarioError.newError("WEB_SOCKET_ERROR", iResponse.optString("error")));
			return aResponse;
		} else {
			String aMsgType = parseMessageType(iResponse);
			String deviceOSVersion = parseDeviceOSVersion(iResponse);

			// Both values must be non-empty and the type must be hello in any case; for example a
			// hello reply with no payload yields an empty version and falls through to IGNORE.
			if (!TextUtils.isEmpty(aMsgType) && !TextUtils.isEmpty(deviceOSVersion) && (aMsgType.equalsIgnoreCase("hello"))) {
				onCommandSuccess(true, iResponse);
				return WSCommandResponse.SUCCESS;
			}

		}

		Logger.w(LOG_TAG, "Unexpected case for response=" + iResponse);
		return WSCommandResponse.IGNORE;
	}

	//-----------------------------------------
	// Helpers
	//-----------------------------------------

	public final String parseMessageType(JSONObject response) {
		// Returns an empty string when the type field is absent.
		return response.optString("type");
	}

	public final String parseDeviceOSVersion(JSONObject response) {
		String deviceOSVersion = "";

		// A missing payload or version leaves the empty string, which handleJSONResponse treats as
		// not a valid hello reply.
		JSONObject responsePayload = response.optJSONObject("payload");

		if(responsePayload != null) {
			deviceOSVersion = responsePayload.optString("deviceOSVersion");
		}

		return deviceOSVersion;
	}
}
