/*
 * Handles the HTTP response of a service info fetch. On success it rejects a DIAL service that
 * lacks both model and manufacturer, fills the app URL according to the service type and finishes
 * setup. It then either reports the service or, for an ECP service when config allows, runs an ECP
 * query whose callback reports it. On failure it logs timing and reports a COMMAND_FAILED error.
 */
package tv.belsario.repackaged;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

class ServiceInfoResponseHandler extends AsyncXMLHttpResponseHandler<ServiceInfoResponse> {

    // Injected items
    ICommandCallback callback;
    /**
     * Request start in epoch milliseconds, used to log how long a failed request took.
     */
    long startTime;
    ServiceInfoFetcher.ServiceInfoCommand command;

    ServiceInfoResponseHandler(ServiceInfoFetcher.ServiceInfoCommand command, ServiceInfoResponse response, long startTime, ICommandCallback callback) {
        super(response);
        this.command = command;
        this.startTime = startTime;
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers) {
        long endTime = System.currentTimeMillis();

        // a DIAL service without model and manufacturer is incomplete
        if (command.service.serviceType.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1")) {
            // Rejection needs both values equal to UNKNOWN, ignoring case; one known value is
            // enough to continue.
            if (command.service.model.equalsIgnoreCase("UNKNOWN")
                    && command.service.manufacturer.equalsIgnoreCase("UNKNOWN")) {
                callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Incomplete DIAL service"));
                return;
            }
        }

        if (command.service.serviceType.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1")) {
            if (headers != null) {
                // The Application-URL header sets the DIAL app URL. If the header repeats, the
                // last value wins; without it, appUrl is left as it was.
                for (Header header : headers) {
                    if (header.getName().equalsIgnoreCase("Application-URL")) {
                        command.service.appUrl = header.getValue();
                    }
                }
            }

            Logger.v(command.LOG_TAG, "Found DIAL service");
            Logger.v(command.LOG_TAG, command.service.describe());

        }

        // ECP services reuse their ECP URL, while ScalarWebAPI services get an http URL built from
        // the IP address plus /sony.
        if (command.service.serviceType.equalsIgnoreCase("roku:ecp"))
            command.service.appUrl = command.service.ecpUrl;

        if (command.service.serviceType.equalsIgnoreCase("urn:schemas-sony-com:service:ScalarWebAPI:1"))
            command.service.appUrl = "http://" + command.service.ipAddress + "/sony";

        // The app URL is filled in before finishSetup, which runs for every service that passed
        // the DIAL check.
        command.service.finishSetup();

        // check if the config asks for an ECP query
        Boolean shouldQueryECP = JSONReader.getBoolean(ConfigManager.getInstance().getJson(),
                "data.items.discoveryModule.scanners.ssdp.shouldQueryECP",
                true
        );

        // The config flag defaults to true when its key is absent. Only ECP services are queried,
        // and EcpCheckCallback then reports the service whatever the query's outcome.
        if (command.service.serviceType.equalsIgnoreCase("roku:ecp") && shouldQueryECP) {
            command.owner.queryEcp(command.service,
                    new EcpCheckCallback(this));
        } else {
            callback.onSuccess(command.service);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error) {
        String errorResponse = "Unknown error getting SSDP service info";
        // A null error keeps the generic message; otherwise the error's localized message is
        // passed on.
        if (error != null) {
            errorResponse = error.getLocalizedMessage();
        }
        long endTime = System.currentTimeMillis();

        Logger.v(command.LOG_TAG, "onFailure in " + (endTime - startTime) + " mServiceInstance:"
                + command.service.getIdentifier());
        Logger.v(command.LOG_TAG, "FAILED get to URL=" + command.url + " with status=" + statusCode + " and error="
                + errorResponse + " mServiceInstance:" + command.service.getIdentifier());

        callback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorResponse));
    }

}
