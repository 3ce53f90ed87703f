/*
 * Launches an app on the screen device by sending a PUT with a JSON body to the control URL's
 * /app/launch path, optionally with a query string prepared by SmartcastController. The AUTH
 * header comes from the auth code that pairing stored for the service instance, or from a fixed
 * fallback when shouldUseAuthCode is false. Only an HTTP 200 whose STATUS.RESULT is SUCCESS
 * reports true; other successful responses report false, and HTTP or transport errors report
 * COMMAND_FAILED.
 */
package tv.belsario.model.controllers.services.smartcast.commands;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.services.smartcast.SmartcastResponseParser;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncJSONHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class AppLaunchCommand extends SmartcastBaseCommand<Boolean> {

    /**
     * An already-encoded query string without a leading '?'; when empty, nothing is appended.
     */
    public String appLaunchQueryParams;

    // When true, the launch fails if no stored auth code exists
    public Boolean shouldUseAuthCode;

    public AppLaunchCommand(ScreenDeviceConfig screenDeviceConfig, ServiceInstance serviceInstance, String port, Boolean shouldUseAuthCode) {
        super(screenDeviceConfig, serviceInstance, port);
        // Default to empty string
        appLaunchQueryParams = "";
        this.shouldUseAuthCode = shouldUseAuthCode;
    }

    @Override
    public void action(final ICommandCallback<Boolean> commandCallback) {

        if (hasInvalidArgs()) {
            commandCallback.onFailure(BelsarioError.newError("BAD_ARGS", "Smartcast arguments are invalid."));
            return;
        }

        // The stored code is looked up by the service instance's unique ID; a null instance or
        // null ID leaves it null, the same as never having paired.
        String authCode = null;
        if (serviceInstance != null && serviceInstance.mBelsarioUniqueID != null) {
            authCode = BelsarioStorage.getSmartcastAuthCode(serviceInstance.mBelsarioUniqueID);
        }

        if (authCode == null) {
            // shouldUseAuthCode is a Boolean that is unboxed here, so it must be non-null whenever
            // no code is stored.
            if (shouldUseAuthCode) {
                commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No auth code"));
                return;
            } else {
                // Fall back to a fixed auth code
                authCode = "e3689a4fb";
            }
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "*/*");
        headers.put("AUTH", authCode);

        // NAME_SPACE defaults to 4 when mDialName is empty. Otherwise mDialName must be a decimal
        // integer string, because parseInt throws NumberFormatException on anything else.
        int nameSpace;
        if (TextUtils.isEmpty(screenDeviceConfig.mDialName)) {
            nameSpace = 4;
        } else {
            nameSpace = Integer.parseInt(screenDeviceConfig.mDialName);
        }

        String appId;
        if (TextUtils.isEmpty(screenDeviceConfig.mAppStoreId)) {
            // Default app id to 15
            appId = "15";
        } else {
            appId = screenDeviceConfig.mAppStoreId;
        }

        // The package name travels as the MESSAGE field. With the defaults the body is
        // {"VALUE":{"NAME_SPACE":4,"APP_ID":"15","MESSAGE":<package name>}}.
        String launchParam = screenDeviceConfig.mPackageName;

        String url = getControlURLBase() + "/app/launch";

        // Example: query params a=1&b=2 give <base>/app/launch?a=1&b=2.
        if (!TextUtils.isEmpty(appLaunchQueryParams)) {
            url += "?" + appLaunchQueryParams;
        }

        JSONObject jsonParams;

        try {
            JSONObject valueObj = new JSONObject();
            valueObj.put("NAME_SPACE", nameSpace);
            valueObj.put("APP_ID", appId);
            valueObj.put("MESSAGE", launchParam);

            jsonParams = new JSONObject();
            jsonParams.put("VALUE", valueObj);
        } catch (JSONException jsonException) {
            commandCallback.onFailure(BelsarioError.newError("JSON_ERROR", "Smartcast error creating JSON params."));
            return;
        }

        Logger.v(LOG_TAG, "App launch URL = " + url);
        Logger.v(LOG_TAG, "App launch JSON = " + jsonParams.toString());

        AsyncHttp.getInstance().putJSON(url, headers, jsonParams, new AsyncJSONHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.v(AppLaunchCommand.this.LOG_TAG, "App launch success with JSON = " + response.toString());
                // A 200 with a non-success STATUS, or any other status code, falls through to
                // false rather than to a failure.
                if (statusCode == 200) {
                    SmartcastResponseParser smartcastResponseParser = new SmartcastResponseParser();
                    if (smartcastResponseParser.isResultSuccess(response)) {
                        commandCallback.onSuccess(true);
                        return;
                    }
                }
                commandCallback.onSuccess(false);
            }

            // Array or plain-text bodies cannot carry STATUS, so they count as an unsuccessful
            // launch rather than an error.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                commandCallback.onSuccess(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                commandCallback.onSuccess(false);
            }

            // All three failure shapes map to COMMAND_FAILED with the throwable's message, or a
            // fixed message when there is no throwable; the status code and the body are ignored.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {

                String errorStr = (throwable != null) ? throwable.getLocalizedMessage() : "SmartCast app launch error";
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorStr));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONArray errorResponse) {

                String errorStr = (throwable != null) ? throwable.getLocalizedMessage() : "SmartCast app launch error";
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorStr));

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                String errorStr = (throwable != null) ? throwable.getLocalizedMessage() : "SmartCast app launch error";
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorStr));
            }

        }, true);
    }
}
