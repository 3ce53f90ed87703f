/*
 * Base for MSF WebSocket commands. It stamps each outgoing request with a numeric message ID and
 * sorts incoming messages into IGNORE, FAILURE or SUCCESS for the processor. Channel connect and
 * ready events are skipped. An "ms.error" event fails the command. A reply with "id" and "result"
 * counts only when its id matches the one stamped on this command. Subclasses call super first and
 * then read the reply's payload.
 */
package tv.belsario.model.controllers.services.samsungmsf.commands;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class WSMSFCommand<T> extends WSCommand<T> {

    public static final String LOG_TAG = "WSMSFCommand";

	public static final String JSON_METHOD_KEY = "method";

	public static final String JSON_METHOD_VALUE_APP_START = "ms.application.start";
	public static final String JSON_METHOD_VALUE_WEBAPP_START = "ms.webapplication.start";
	public static final String JSON_METHOD_VALUE_APP_STOP = "ms.application.stop";
	public static final String JSON_METHOD_VALUE_WEBAPP_STOP = "ms.webapplication.stop";
	public static final String JSON_METHOD_VALUE_CONNECT = "ms.channel.connect";
	public static final String JSON_METHOD_VALUE_READY = "ms.channel.ready";

	public static final String JSON_MSG_ID_KEY = "id";
	public static final String JSON_MSG_RESULT_KEY = "result";
	public static final String JSON_MSG_EVENT_KEY = "event";
	public static final String JSON_MSG_EVENT_VALUE_ERROR = "ms.error";

	/**
	 * One counter is shared by all MSF commands in the process, starting at 1 and advancing on
	 * each getRequest call.
	 */
	public static long id = 1;

	/**
	 * The ID stamped on this command's most recent request; replies are matched against it.
	 */
	public long myID;

	/**
	 * Fill in the command callback for this command
	 * 
	 * @param callback
	 */
	public WSMSFCommand(ICommandCallback<T> callback) {
		super(callback);
	}

	@Override
	public JSONObject getRequest() {
		try {
			JSONObject request = super.getRequest();
			// Post-increment gives the first request "1" and the next "2". Calling getRequest
			// again gives this command a new ID, so a reply to the earlier request is then
			// ignored.
			myID = id++;
			request.put(JSON_MSG_ID_KEY, String.valueOf(myID));
			return request;
		} catch (JSONException e) {
			// Returns null without notifying the callback.
			return null;
		}
	}

	@Override
	public WSCommandResponse handleJSONResponse(JSONObject jo) {
		// Checks the reply ID by default; the overload with ignoreID true accepts any id.
		return handleJSONResponse(false, jo);
	}

	public WSCommandResponse handleJSONResponse(boolean ignoreID,
			JSONObject jo) {
		WSCommandResponse response = super.handleJSONResponse(jo);
		Logger.v(LOG_TAG, "handleJSONResponse() - " + jo.toString());
		if (response != WSCommandResponse.SUCCESS) {
			return response;
		}

		try {
			boolean containsEvent = false;
			containsEvent = jo.has(JSON_MSG_EVENT_KEY);
			if (containsEvent) {
				String event = jo.getString(JSON_MSG_EVENT_KEY);
				// Channel lifecycle events are not replies to a command, so they are skipped
				// without touching the callback.
				if (event.equalsIgnoreCase(JSON_METHOD_VALUE_CONNECT)
						|| event.equalsIgnoreCase(JSON_METHOD_VALUE_READY)) {
					return WSCommandResponse.IGNORE;
				}
			}

			if (jo.has(JSON_MSG_EVENT_KEY)
					&& jo.getString(JSON_MSG_EVENT_KEY).equalsIgnoreCase(
							JSON_MSG_EVENT_VALUE_ERROR)) {
				Logger.v(LOG_TAG,
						"handleJSONResponse : received JSON error response - "
								+ jo.toString());
				onCommandFailure(BelsarioError.newError(
						"GENERIC_ERROR", "Got JSON error response"));
				return WSCommandResponse.FAILURE;
			}

			// Both keys are needed. For example with myID 5, {"id":"5","result":"true"} gives
			// SUCCESS, while {"id":"4","result":"true"} gives IGNORE.
			if (jo.has(JSON_MSG_ID_KEY) && jo.has(JSON_MSG_RESULT_KEY)) {
				if (!ignoreID) {
					String value = jo.getString(JSON_MSG_ID_KEY);
					if (value == null
							|| !value.equalsIgnoreCase(String.valueOf(myID))) {
						return WSCommandResponse.IGNORE;
					}

				}
				return WSCommandResponse.SUCCESS;
			}

			Logger.v(LOG_TAG,
					"handleJSONResponse : received JSON error response - "
							+ jo.toString());

			// Any other message fails the command through the callback. That includes events not
			// handled above and replies missing "id" or "result".
			onCommandFailure(BelsarioError.newError("GENERIC_ERROR",
					"ID or result not found"));
			return WSCommandResponse.FAILURE;

		} catch (JSONException e) {
			return WSCommandResponse.FAILURE;
		}
	}

}
