/*
 * Asks the device for its installed app list and reports the mFound flag of an ECPAppListParser
 * built from the configured app id, which the XML response handler is given.
 */
package tv.belsario.model.controllers.services.ecp;

import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ECPQueryAppsCommand extends Command {

    public SSDPServiceInstance ecpServiceInstance;
    public String ecpAppId;

    public ECPQueryAppsCommand(SSDPServiceInstance ecpServiceInstance, String ecpAppId) {
        this.ecpServiceInstance = ecpServiceInstance;
        this.ecpAppId = ecpAppId;
    }

    @Override
    public void action(final ICommandCallback callback) {
        // A null app id, service or control URL fails at once with BAD_ARGS and sends no request.
        if (ecpAppId == null || ecpServiceInstance == null || ecpServiceInstance.mControlURL == null) {
            callback.onFailure(BelsarioError.newError("BAD_ARGS", "ECP service or appId is null"));
            return;
        }

        final ECPAppListParser ecpAppListParser = new ECPAppListParser(ecpAppId);
        String AppListUrl = ecpServiceInstance.mControlURL + ECPController.CMD_QUERY_APPS;
        Logger.v(LOG_TAG, "Querying for app url " + AppListUrl);

        AsyncHttp.getInstance().get(AppListUrl, new AsyncXMLHttpResponseHandler<ECPAppListParser>(ecpAppListParser) {
            @Override
            public void onSuccess(int statusCode, Header[] headers) {
                Logger.d(ECPQueryAppsCommand.this.LOG_TAG, "Success: app with id " + ecpAppId + " installed? " + ecpAppListParser.mFound);
                // The parser's mFound flag becomes the result, so a missing app is a successful
                // false, not a failure.
                callback.onSuccess(ecpAppListParser.mFound);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error) {
                Logger.w(ECPQueryAppsCommand.this.LOG_TAG, "Failed query apps command");
                // Status and throwable are not passed on; every transport failure gives the same
                // GENERIC_ERROR.
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Unknown ECP error check if app is available"));
            }
        });
    }

}
