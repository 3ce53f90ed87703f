/*
 * Fetches an SSDP service's description URL over HTTP, reads the response with an SSDPXMLParser
 * built on the given service instance, then sets a control URL according to the instance's search
 * target and reports that same instance through a callback. cmdGetServiceInfo wraps a
 * GetServiceInfoCommand with a retry count and runs it. For roku:ecp targets, when the
 * shouldQueryECP config flag is true or absent, success is reported only after a chained ECP
 * device-info command finishes.
 */
package tv.belsario.model.discovery.scanners.ssdp;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.model.controllers.services.ecp.ECPDeviceInfoCommand;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SSDPController {
    public static final String LOG_TAG = "SSDPController";

    /**
     * Dotted key path read from the config JSON on every successful fetch; a missing value counts
     * as true.
     */
    public static final String CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_ssdp_shouldQueryECP = "data.items.discoveryModule.scanners.ssdp.shouldQueryECP";

    /**
     * Passed to setRetries for each GetServiceInfoCommand built by cmdGetServiceInfo.
     */
    public final int GET_SERVICE_INFO_CMD_RETRIES = 2;

    public void cmdGetServiceInfo(String SSDPServiceURL,
                                  SSDPServiceInstance serviceInstance,
                                  ICommandCallback<SSDPServiceInstance> cb) {
        final Command<SSDPServiceInstance> cmd = new GetServiceInfoCommand(serviceInstance, SSDPServiceURL).setRetries(GET_SERVICE_INFO_CMD_RETRIES);
        cmd.execute(cb);
    }

    public final void cmdGetDeviceInfo(final SSDPServiceInstance ssdpServiceInstance,
                                       final ICommandCallback<Boolean> cb) {
        // Uses a literal retry count of 2 rather than GET_SERVICE_INFO_CMD_RETRIES, so changing
        // that field leaves this command unchanged.
        final Command<Boolean> cmd = new ECPDeviceInfoCommand(ssdpServiceInstance).setRetries(2);
        cmd.execute(cb);
    }

    /**
     * Non-static inner class, so its response handler can call the outer controller's
     * cmdGetDeviceInfo.
     */
    public class GetServiceInfoCommand extends Command<SSDPServiceInstance> {

        public SSDPServiceInstance	mServiceInstance;
        public String				mSSDPServiceURL;

        public GetServiceInfoCommand(SSDPServiceInstance si, String serviceUrl) {
            mServiceInstance = si;
            mSSDPServiceURL = serviceUrl;
        }

        @Override
        public void action(final ICommandCallback<SSDPServiceInstance> cb) {
            // Captured only to log the elapsed milliseconds when the request fails.
            final long start = System.currentTimeMillis();

            SSDPXMLParser parser = new SSDPXMLParser(mServiceInstance);

            AsyncHttp.getInstance().getFast(mSSDPServiceURL, new AsyncXMLHttpResponseHandler<SSDPXMLParser>(parser) {

                @Override
                public void onSuccess(int statusCode, Header[] headers) {

                    // A DIAL service whose manufacturer and model are both UNKNOWN is rejected
                    // before any control URL is set; the search target, manufacturer and model
                    // fields must be non-null here, or equalsIgnoreCase throws.
                    if (mServiceInstance.mSearchTarget.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1") &&
                            mServiceInstance.mManufacturer.equalsIgnoreCase("UNKNOWN") &&
                            mServiceInstance.mModelName.equalsIgnoreCase("UNKNOWN")) {
                        cb.onFailure(BelsarioError.newError("COMMAND_FAILED",
                                "Incomplete DIAL service"));
                        return;
                    }

                    if (mServiceInstance.mSearchTarget.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1")) {

                        if (headers != null) {
                            // When several Application-URL headers arrive, the last one overwrites
                            // the earlier ones.
                            for (Header header : headers) {
                                if (header.getName().equalsIgnoreCase("Application-URL")) {
                                    mServiceInstance.mControlURL = header.getValue();
                                }
                            }
                        }

                        Logger.v(GetServiceInfoCommand.this.LOG_TAG, "Found DIAL service");
                        Logger.v(GetServiceInfoCommand.this.LOG_TAG, mServiceInstance.toLongString());

                    }

                    if (mServiceInstance.mSearchTarget.equalsIgnoreCase("roku:ecp")) {
                        // For Roku ECP the description URL itself serves as the control URL.
                        mServiceInstance.mControlURL = mServiceInstance.mXMLURL;
                    }

                    if (mServiceInstance.mSearchTarget.equalsIgnoreCase("urn:schemas-sony-com:service:ScalarWebAPI:1")) {
                        mServiceInstance.mControlURL = "http://" + mServiceInstance.mInternalIP + "/sony";
                    }

                    // Runs for every search target that passed the DIAL check, after the control
                    // URL has been chosen.
                    mServiceInstance.setIPAsDeviceMapID();

                    Boolean shouldQueryECP = JSONReader.getBoolean(ConfigManager.getInstance().getJson(), CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_ssdp_shouldQueryECP, Boolean.TRUE);
                    if (mServiceInstance.mSearchTarget.equalsIgnoreCase("roku:ecp") && shouldQueryECP) {
                        // The service is reported as found whether or not the device info query succeeds
                        cmdGetDeviceInfo(mServiceInstance, new ICommandCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean response) {
                                cb.onSuccess(mServiceInstance);
                            }

                            @Override
                            public void onFailure(BelsarioError error) {
                                cb.onSuccess(mServiceInstance);
                            }
                        });
                        // Returning here stops the success callback below from also firing, so the
                        // caller is notified once.
                        return;
                    }

                    cb.onSuccess(mServiceInstance);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e) {

                    long end = System.currentTimeMillis();
                    long elapsed = (end - start);

                    // Used when no throwable is supplied; otherwise the throwable's localized
                    // message replaces it.
                    String errMsg = "Unknown error getting SSDP service info";
                    if (e != null) {
                        errMsg = e.getLocalizedMessage();
                    }

                    Logger.v(GetServiceInfoCommand.this.LOG_TAG, "onFailure in " + elapsed + " mServiceInstance:" + mServiceInstance.toShortString());
                    Logger.v(GetServiceInfoCommand.this.LOG_TAG, "FAILED get to URL=" + mSSDPServiceURL + " with status=" + statusCode + " and error=" + errMsg + " mServiceInstance:" + mServiceInstance.toShortString());
                    cb.onFailure(BelsarioError.newError("COMMAND_FAILED", errMsg));
                }
            });
        }

    }
}
