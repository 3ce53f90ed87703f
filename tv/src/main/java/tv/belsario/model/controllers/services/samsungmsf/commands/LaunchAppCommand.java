/*
 * Builds the WebSocket request that starts an installed app by its ID, optionally with deep-link
 * arguments. It then reads the reply's "result" to report success or failure. Message IDs and
 * reply filtering come from WSMSFCommand.
 */
package tv.belsario.model.controllers.services.samsungmsf.commands;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LaunchAppCommand extends WSMSFCommand<Boolean> {

    public static final String LOG_TAG = "LaunchAppCommand";

	public String mMSFAppID = null;
	public HashMap<String, String> mParams = null;

	public LaunchAppCommand(String msfAppID, HashMap<String, String> params,
			ICommandCallback<Boolean> callback) {
		super(callback);
		mMSFAppID = msfAppID;
		mParams = params;
	}

	@Override
	public JSONObject getRequest() {
		// The superclass request already has a fresh message "id"; this method adds "method" and
		// "params" to it.
		JSONObject request = super.getRequest();
		JSONObject params = new JSONObject();
		JSONObject data = new JSONObject();
		JSONObject args = new JSONObject();

		try {
			request.put(JSON_METHOD_KEY, JSON_METHOD_VALUE_APP_START);

			// Inside params, "id" holds the app ID, not the message ID set by the superclass.
			params.put(JSON_MSG_ID_KEY, mMSFAppID);

            if (mParams != null) {
                for (String paramsKey : mParams.keySet()) {
                    args.put(paramsKey, mParams.get(paramsKey));
                }
                // The arguments are sent as a JSON string inside data.id, not as a nested object.
                // For example {k=v} gives params {"id":appID,"data":{"id":"{\"k\":\"v\"}"}}.
                data.put(JSON_MSG_ID_KEY, args.toString());
                params.put("data", data);
            }
			request.put("params", params);

			Logger.v(LOG_TAG, "getRequest() - " + request.toString());

			return request;

		} catch (JSONException e) {
			// A build error is reported to the callback and null is returned instead of a request.
			onCommandFailure(BelsarioError.newError("GENERIC_ERROR", e
					.getLocalizedMessage()));
		}
		return null;
	}

	@Override
	public WSCommandResponse handleJSONResponse(JSONObject jo) {
		// The superclass returns SUCCESS only for a reply that has "id" and "result" and whose id
		// matches this command, so other messages never reach the result check.
		WSCommandResponse response = super.handleJSONResponse(jo);
		Logger.v(LOG_TAG, "handleJSONRequest() - " + jo.toString());

		if (response == WSCommandResponse.SUCCESS) {
			try {

				String value = jo.getString(JSON_MSG_RESULT_KEY);
				// Any result other than "true", compared case-insensitively, reports false through
				// the success path and returns FAILURE.
				if (!value.equalsIgnoreCase("true")) {
					onCommandSuccess(false, false);
					return WSCommandResponse.FAILURE;
				}

				Logger.v(LOG_TAG, "Launched web app successfully = "
						+ mMSFAppID);
				onCommandSuccess(true, true);
				return WSCommandResponse.SUCCESS;

			} catch (JSONException e) {
				return WSCommandResponse.FAILURE;
			}
		} else {
			return response;
		}
	}

}
