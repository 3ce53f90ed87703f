package tv.belsario.repackaged;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

/**
 * Provides functionality to request service information (UPnP information and
 * possibly ECP information).
 */
public class ServiceInfoFetcher {
    // Debugging
    public static final String TAG = "qb";

    private static final String SHOULD_QUERY_ECP_KEY = "data.items.discoveryModule.scanners.ssdp.shouldQueryECP";

    // number of retries to discover service
    private static final int DEFAULT_RETRY_COUNT = 2;

    public ServiceInfoFetcher(){

    }

    /**
     * Completes service initialization by an asynchronous request to the
     * given service URL.
     * 
     * @param serviceUrl
     *            The URL used to query device info.
     * @param service
     *            The service to fill in.
     * @param callback
     *            Receives the updated service, or the error if the request failed.
     */
    public void fetchServiceInfo(String serviceUrl, DeviceInfo service, ICommandCallback<DeviceInfo> callback) {

        // Retries DEFAULT_RETRY_COUNT (2) times. The callback receives the same DeviceInfo, filled
        // in, or an error.
        new ServiceInfoCommand(service, serviceUrl).setRetries(DEFAULT_RETRY_COUNT).execute(callback);

    }

    /**
     * Queries the ECP service of the given device.
     * 
     * @param service
     * @param callback
     */
    final void queryEcp(DeviceInfo service, ICommandCallback<Boolean> callback) {
        // Package-private. The response handler calls it for roku:ecp services.
        new EcpQueryCommand(service).setRetries(DEFAULT_RETRY_COUNT).execute(callback);
    }

    /**
     * Commands
     */

    // Get the location sent by the device and fetch the device server xml data.
    class ServiceInfoCommand extends Command<DeviceInfo> {

        DeviceInfo service;
        String url;
        /**
         * The handler reaches queryEcp through this owner.
         */
        final ServiceInfoFetcher owner;

        public ServiceInfoCommand(DeviceInfo service, String url) {
            owner = ServiceInfoFetcher.this;
            this.service = service;
            this.url = url;
        }

        @Override
        protected void action(final ICommandCallback<DeviceInfo> callback) {
            // The start time is passed to the handler so the failure log can show the elapsed
            // milliseconds.
            final long startTime = System.currentTimeMillis();
            final ServiceInfoResponse response = new ServiceInfoResponse(service);
            // The response wraps the service that the handler fills in.
            AsyncHttp.getInstance().getFast(url, new ServiceInfoResponseHandler(this, response, startTime, callback));
        }
    }

}
