/*
 * Fetches the device-info XML for an SSDPServiceInstance and gives the response handler an
 * ECPDeviceInfoXmlParser that copies selected values into that same instance; the callback only
 * receives true or a GENERIC_ERROR.
 */
package tv.belsario.model.controllers.services.ecp;

import android.net.Uri;

import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ECPDeviceInfoCommand extends Command {

    public SSDPServiceInstance ecp;

    public ECPDeviceInfoCommand(SSDPServiceInstance ecp) {
        this.ecp = ecp;
    }

    @Override
    public void action(final ICommandCallback callback) {

        ECPDeviceInfoXmlParser deviceInfoXmlParser = new ECPDeviceInfoXmlParser(ecp);

        Uri requestUri = Uri.parse(ecp.mControlURL);
        requestUri = requestUri.buildUpon().path("/query/device-info").build();
        String controlURL = requestUri.toString();
        
        AsyncHttp.getInstance().get(controlURL, new AsyncXMLHttpResponseHandler<ECPDeviceInfoXmlParser>(deviceInfoXmlParser) {

            @Override
            public void onSuccess(int statusCode, Header[] headers) {
                Logger.d(ECPDeviceInfoCommand.this.LOG_TAG, "Success getting deviceinfo");
                // Reports a bare true; readers of the parsed values must look at the service
                // instance's fields.
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error) {
                Logger.w(ECPDeviceInfoCommand.this.LOG_TAG, "Failed getting deviceinfo");
                // The status code and throwable are not passed on; the caller gets only a fixed
                // message.
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "ECPDeviceInfoCommand failed"));
            }
        });
    }

}
