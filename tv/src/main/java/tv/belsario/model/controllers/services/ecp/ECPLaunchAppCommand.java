/*
 * Launches an app by POSTing to its ECP launch URL with optional parameters, reporting true for a
 * 2xx reply and a GENERIC_ERROR otherwise.
 */
package tv.belsario.model.controllers.services.ecp;

import java.util.Map;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ECPLaunchAppCommand extends Command {

    public static final String URL_SCHEME = "%slaunch/%s";
    public String mLocation;
    public String mAppId;
    /**
     * Passed unchanged to AsyncHttp.post with the launch URL; ECPController forwards the caller's
     * cmdParams here.
     */
    public Map<String, String> mParams;

    public ECPLaunchAppCommand(String appId, String location, Map<String, String> params) {
        mAppId = appId;
        mLocation = location;
        mParams = params;
    }

    @Override
    public void action(ICommandCallback callback) {

        // Launch the app using ECP
        String launchAppUrl = String.format(URL_SCHEME, mLocation, mAppId);

        Logger.d(LOG_TAG, "launchAppUrl =" + launchAppUrl);

        AsyncHttp.getInstance().post(launchAppUrl, mParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // Any 2xx status counts as success
                if ((statusCode >= 200) && (statusCode < 300)) {
                    Logger.d(ECPLaunchAppCommand.this.LOG_TAG, "Success launching app");
                    callback.onSuccess(true);
                }
                else {
                    // A completed reply outside 200-299, for example a 3xx code, is turned into a
                    // failure even though the transport succeeded.
                    Logger.w(ECPLaunchAppCommand.this.LOG_TAG, "Failed launching app (got success but status > 300)");
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "ECP error launching app"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                Logger.w(ECPLaunchAppCommand.this.LOG_TAG, "Failed launching app");
                // Transport failures and non-2xx replies produce the same error text, so callers
                // cannot tell them apart from the message.
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "ECP error launching app"));
            }
        });
    }

}
