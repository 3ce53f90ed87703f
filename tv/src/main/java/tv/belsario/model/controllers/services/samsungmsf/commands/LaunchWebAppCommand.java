/*
 * Builds the WebSocket request that starts a web app from a URL. It appends any deep-link
 * parameters to that URL as an encoded query string and also sends them as a raw "args" object. It
 * then reads the reply's "result". Message IDs and reply filtering come from WSMSFCommand.
 */
package tv.belsario.model.controllers.services.samsungmsf.commands;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LaunchWebAppCommand extends WSMSFCommand<Boolean> {

    public static final String LOG_TAG = "LaunchWebAppCommand";

	public String mMSFAppURL = null;
	public HashMap<String, String> mParams = null;

	public LaunchWebAppCommand(String msfAppURL, HashMap<String, String> params,
			ICommandCallback<Boolean> callback) {
		super(callback);
		mMSFAppURL = msfAppURL;
		mParams = params;
	}

	@Override
	public JSONObject getRequest() {
		// The superclass request already has a fresh message "id"; this method adds "method" and
		// "params" to it.
		JSONObject request = super.getRequest();
		JSONObject params = new JSONObject();
		JSONObject args = new JSONObject();

		try {
			request.put(JSON_METHOD_KEY, JSON_METHOD_VALUE_WEBAPP_START);

			// Add deep link query parameters to the video URL
			String suffixedURL = "";
			// Builds the query in HashMap iteration order, URL-encoding each key and value. For example,
			// {a=1, b=2} gives "?a=1&b=2" or "?b=2&a=1".
			if (mParams != null) {
				boolean first = true;
				for (String key : mParams.keySet()) {
					// The first key gets "?" and each later key gets "&". An empty map leaves the
					// suffix empty, so the URL is sent unchanged.
					suffixedURL += first ? "?" : "&";
					suffixedURL += encodeQueryPart(key) + "=" + encodeQueryPart(mParams.get(key));
					first = false;
				}
			}

			// A null mMSFAppURL is concatenated as the text "null".
			params.put("videoURL", mMSFAppURL + suffixedURL);

			// The same pairs are also sent unencoded as a JSON object. For example {a=x y} gives
			// videoURL "...?a=x+y" and args {"a":"x y"}.
			if (mParams != null) {
				for (String paramsKey : mParams.keySet()) {
					args.put(paramsKey, mParams.get(paramsKey));
				}
				params.put("args", args);
			}
			request.put("params", params);
			return request;

		} catch (JSONException e) {
			// A build error is reported to the callback and null is returned instead of a request.
			onCommandFailure(BelsarioError.newError("GENERIC_ERROR", e
					.getLocalizedMessage()));
		}
		return null;
	}

	private static String encodeQueryPart(String value) {
		try {
			// URLEncoder encodes form-style, so a space becomes "+". String.valueOf turns a null
			// key or value into the text "null" instead of throwing.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the unencoded text if the UTF-8 charset lookup fails.
			return String.valueOf(value);
		}
	}

	@Override
	public WSCommandResponse handleJSONResponse(JSONObject jo) {
		WSCommandResponse response = super.handleJSONResponse(jo);
		// Past the superclass filter, a reply reaching this check has "result" and an id matching
		// this command.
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
						+ mMSFAppURL);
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
