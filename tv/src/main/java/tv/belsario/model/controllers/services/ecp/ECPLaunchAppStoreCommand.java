/*
 * Opens the device's channel store on the page for one app id by POSTing, with no parameters, to a
 * URL built from the location and ECPController.CMD_LAUNCH_CHANNEL_STORE.
 */
package tv.belsario.model.controllers.services.ecp;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ECPLaunchAppStoreCommand extends Command {

    public String mAppId;
    public String mLocation;

    public ECPLaunchAppStoreCommand(String appId, String location) {
        mAppId = appId;
        mLocation = location;
    }

    @Override
    public void action(ICommandCallback callback) {
        // Launch the appstore using ECP
        String launchAppStoreUrl = mLocation + ECPController.CMD_LAUNCH_CHANNEL_STORE + mAppId;
        Logger.v(LOG_TAG, "Launching Appstore " + launchAppStoreUrl);
        AsyncHttp.getInstance().post(launchAppStoreUrl, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // Any 2xx status counts as success
                if (statusCode >= 200 && statusCode < 300) {
                    Logger.d(ECPLaunchAppStoreCommand.this.LOG_TAG, "Launching Appstore success");
                    callback.onSuccess(true);
                } else {
                    // A completed reply outside 200-299 is reported as a failure, not as
                    // onSuccess(false).
                    Logger.w(ECPLaunchAppStoreCommand.this.LOG_TAG, "Failed launching appstore (got success but status > 300)");
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "ECP error launching app store"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                Logger.w(ECPLaunchAppStoreCommand.this.LOG_TAG, "Failed launching appstore");
                // Unlike the non-2xx branch, this message says "Unknown", which lets the caller
                // tell a transport failure from a rejected request by its text.
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Unknown ECP error launching app store"));
            }
        });
    }

}
