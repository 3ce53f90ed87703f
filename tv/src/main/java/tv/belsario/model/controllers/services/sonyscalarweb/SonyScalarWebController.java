/*
 * Drives the Scalar web services of one discovered Sony TV: each cmd method builds a command,
 * gives it the app URI, the current auth cookie, a URL under the instance's control URL and a
 * retry count, then executes it. The cookie starts null and is replaced only when a pairing check
 * or confirmation succeeds, and commands copy the value it holds when they are built. A successful
 * pairing also starts a two-step WOL chain that may update and persist the instance's MAC address.
 * App termination posts a SOAP IRCC message rather than a JSON request.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Sony Scalar Web Controller
 */
public class SonyScalarWebController  {


    public static final String LOG_TAG = "SonyScalarWebController";

    /**
     * Retry counts handed to each command's setRetries: the pairing and termination commands get
     * 3, while launch, the running-app check and the two WOL steps get 2.
     */
    public final int CHECK_PAIRING_CMD_RETRIES        = 3;
    public final int CONFIRM_PAIRING_CMD_RETRIES      = 3;
    public final int TERMINATE_APP_CMD_RETRIES        = 3;
    public final int LAUNCH_APP_CMD_RETRIES           = 2;
    public final int IS_ANY_WEB_APP_RUNNING_CMD_RETRIES   = 2;
    public final int ENABLE_WOL_CMD_RETRIES           = 2;
    public final int GET_MAC_FOR_WOL_CMD_RETRIES      = 2;

    /**
     * Every request URL is built from this instance's control URL, and getMACAddressForWOL writes
     * the MAC address it learns back into this instance.
     */
    public SSDPServiceInstance mSonyScalarWebServiceInstance;

    public String mSonyBIVAppURI;

    /**
     * Shared auth cookie, set only by a successful cmdCheckPairing or cmdConfirmPairing. Scalar
     * commands get their own copy through setCookie when built, so a later change here does not
     * reach a command already built, while TerminateAppWithIRCC reads this field when its action
     * runs.
     */
    public String mAuthCookie;

    /**
     * SonyScalarWebController Constructor
     *
     * @param sonyBIVAppURI
     * @param sonyScalarWebServiceInstance
     */
    public SonyScalarWebController(String sonyBIVAppURI, SSDPServiceInstance sonyScalarWebServiceInstance) {
        this.mSonyBIVAppURI = sonyBIVAppURI;
        this.mSonyScalarWebServiceInstance = sonyScalarWebServiceInstance;
        // With no cookie, a command that uses the base ScalarCommand header builder fails with the
        // null-cookie error instead of sending a request.
        this.mAuthCookie = null;
    }

    // ----------------------------------------------------------------
    //
    // Commands
    //
    // ---------------------------------------------------------------

    /**
     * Check pairing as follows:
     * Check if the endpoint is paired with us or requires pairing
     *
     * @param callback
     */
    public void cmdCheckPairing(final ICommandCallback<Boolean> callback) {

        Logger.v(LOG_TAG, "In cmdCheckPairing ...");

        // Declared final so the anonymous callback can read the cookie the command holds once the
        // request completes.
        final CheckPairingScalarCommand command = new CheckPairingScalarCommand();

        command.setAppID(mSonyBIVAppURI)
               .setCookie(mAuthCookie)
               .setRequestURL(getAccessControlURL())
               .setRetries(CHECK_PAIRING_CMD_RETRIES)
               .execute(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isPaired) {
                        Logger.v(LOG_TAG, "Check pairing onSuccess() isPaired = " + isPaired);
                        // The command's cookie is copied back on every success, paired or not, so
                        // the commands built after this one send it.
                        mAuthCookie = command.mAuthCookie;
                        if(isPaired) {
                            // WOL preparation is only started here; its outcome is only logged and
                            // does not change what the caller is told below.
                            prepareForWOL();
                        }
                        callback.onSuccess(isPaired);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        Logger.v(LOG_TAG, "Check pairing onFailure()");
                        callback.onFailure(error);
                    }
        });
    }

    /**
     * Confirm pairing
     * @param pairingCode
     * @param callback
     */
    public void cmdConfirmPairing(String pairingCode, final ICommandCallback<Boolean> callback) {

        // The pairing code goes to the command's constructor; the controller does not keep it.
        final ConfirmPairingScalarCommand command = new ConfirmPairingScalarCommand(pairingCode);

        command.setAppID(mSonyBIVAppURI)
                .setCookie(mAuthCookie)
                .setRequestURL(getAccessControlURL())
                .setRetries(CONFIRM_PAIRING_CMD_RETRIES)
                .execute(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isPaired) {
                        Logger.v(LOG_TAG, "Confirm pairing onSuccess() isPaired = " + isPaired);
                        // Same cookie copy-back and WOL start as cmdCheckPairing, so a confirmed
                        // pairing leaves the cookie ready for the authenticated commands that
                        // follow.
                        mAuthCookie = command.mAuthCookie;
                        if(isPaired) {
                            prepareForWOL();
                        }
                        callback.onSuccess(isPaired);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        callback.onFailure(error);
                    }
                });
    }


    /**
     * Reports the app as available; always succeeds with true.
     *
     * @param callback
     */
    public void cmdIsAppAvailable(final ICommandCallback<Boolean> callback) {
        // Answers at once on the caller's thread, without sending any request to the TV.
        callback.onSuccess(Boolean.TRUE);
    }


    /**
     * Check if any app is running
     * @param callback
     */
    public void cmdIsAnyWebAppRunning(final ICommandCallback<Boolean> callback) {

        final CheckAnyAppIsRunningScalarCommand command = new CheckAnyAppIsRunningScalarCommand();

        // The caller's callback goes straight to the command, so its Boolean result reaches the
        // caller unchanged; the request goes to the avContent service.
        command.setAppID(mSonyBIVAppURI)
                .setCookie(mAuthCookie)
                .setRequestURL(getAVContentURL())
                .setRetries(IS_ANY_WEB_APP_RUNNING_CMD_RETRIES)
                .execute(callback);
    }

    /**
     * Launch the app
     * Ackowledge it is running
     *
     * @param appLaunchParams - app parameters
     * @param callback
     */
    public void cmdLaunchApp(Map<String, String> appLaunchParams, final ICommandCallback<Boolean> callback) {

        final LaunchAppScalarCommand command = new LaunchAppScalarCommand();

        // The request goes to the appControl service, with the app URI set as the command's app ID
        // and the caller's callback passed straight through.
        command.setAppID(mSonyBIVAppURI)
                .setCookie(mAuthCookie)
                .setRequestURL(getAppControlURL())
                .setRetries(LAUNCH_APP_CMD_RETRIES)
                .execute(callback);
    }

    /**
     * Attempts to terminate the Sony BIV app.
     * @param callback
     */
    public void cmdTerminateApp(final ICommandCallback<Boolean> callback) {

        final TerminateAppWithIRCC command = new TerminateAppWithIRCC();

        // No app ID, cookie or URL is set here: the inner command reads the controller's cookie
        // and IRCC URL itself when its action runs.
        command.setRetries(TERMINATE_APP_CMD_RETRIES).execute(callback);

    }

    // ----------------------------------------------------------------
    //
    // WOL methods
    //
    // ---------------------------------------------------------------

    public final void prepareForWOL() {
        // getMACAddressForWOL runs only after enableWOL succeeds; a failure at either step is only
        // logged and nothing is reported to any caller.
        enableWOL(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                getMACAddressForWOL(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        Logger.v(LOG_TAG, "Got mac address for wol =" +
                            mSonyScalarWebServiceInstance.mMACAddress);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        Logger.v(LOG_TAG, "Failed to get mac address =" +
                                mSonyScalarWebServiceInstance.mMACAddress);
                    }
                });
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Failed to enable WOL =" +
                        mSonyScalarWebServiceInstance.mMACAddress);
            }
        });
    }

    /**
     * Enable WOL
     * @param callback
     */
    public final void enableWOL(final ICommandCallback<Boolean> callback) {

        Logger.v(LOG_TAG, "Enabling WOL ...");

        final EnableWOLCommand command = new EnableWOLCommand();

        // Sent to the system service with the current cookie; the caller's callback receives the
        // command's result directly.
        command.setAppID(mSonyBIVAppURI)
                .setCookie(mAuthCookie)
                .setRequestURL(getSystemInfoURL())
                .setRetries(ENABLE_WOL_CMD_RETRIES)
                .execute(callback);
    }

    /**
     * Get the MAC address
     *
     * @param callback
     */
    public final void getMACAddressForWOL(final ICommandCallback<Boolean> callback) {

        Logger.v(LOG_TAG, "Getting MAC address for WOL ...");

        final GetWOLMACCommand command = new GetWOLMACCommand();

        command.setAppID(mSonyBIVAppURI)
                .setCookie(mAuthCookie)
                .setRequestURL(getSystemInfoURL())
                .setRetries(GET_MAC_FOR_WOL_CMD_RETRIES)
                .execute(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        // The command's MAC address is read only after success; a null value
                        // leaves the stored address untouched.
                        String macAddress = command.getMACAddress();
                        // The comparison ignores case, so a returned "0a:1b" against a stored
                        // "0A:1B" counts as equal and triggers no save; only a changed address is
                        // written and persisted.
                        if (macAddress != null &&
                                !macAddress.equalsIgnoreCase(mSonyScalarWebServiceInstance.mMACAddress)) {
                            Logger.v(LOG_TAG, "Updating and saving to storage MAC address for WOL=" + macAddress);
                            mSonyScalarWebServiceInstance.mMACAddress = macAddress;

                            // Persist the updated service
                            ServiceDiscoveryQueue.storeServices();
                        }
                        // Success is reported as TRUE whether or not an address came back or
                        // changed, so callers cannot tell an update from no change.
                        callback.onSuccess(Boolean.TRUE);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        callback.onFailure(error);
                    }
                });
    }



    // ----------------------------------------------------------------
    //
    // Helper methods
    //
    // ---------------------------------------------------------------


    // ------------------ URL Construction helpers

    /**
     * Get the access control URL.
     *
     * @return
     */
    public final String getAccessControlURL() {
        // Every service URL is the control URL, a slash and the service name: with a control URL
        // of X this gives X/accessControl, and the helpers below give X/system, X/appControl,
        // X/IRCC and X/avContent.
        return  mSonyScalarWebServiceInstance.mControlURL + '/' + "accessControl";
    }

    /**
     * Get the system info URL.
     * @return
     */
    public final String getSystemInfoURL() {
        return mSonyScalarWebServiceInstance.mControlURL + '/' + "system";
    }

    /**
     * Get the app control url.
     *
     * @return
     */
    public final String getAppControlURL() {
        return  mSonyScalarWebServiceInstance.mControlURL + '/' + "appControl";
    }

    /**
     * Get the IRCC URL.
     *
     * @return
     */
    public final String getIRCCURL() {
        return mSonyScalarWebServiceInstance.mControlURL + '/' + "IRCC";
    }

    /**
     * Get the AV Content URL.
     * @return
     */
    public final String getAVContentURL() {
        return mSonyScalarWebServiceInstance.mControlURL + '/' + "avContent";
    }


    /**
     * Constructs the header needed to send the IRCC command over SOAP
     * @return
     */
    public final HashMap<String,String> constructSonyRequestHeaderForIRCC() {

        // The cookie is stored as is, so a null cookie would become a null entry;
        // TerminateAppWithIRCC rejects a null cookie before calling this.
        HashMap<String, String> headers = new HashMap<String,String>();

        headers.put("cookie", mAuthCookie);
        // The SOAP action names the X_SendIRCC operation of the IRCC service, matching the body
        // element in IRCC_MESSAGE.
        headers.put("SOAPACTION","urn:schemas-sony-com:service:IRCC:1#X_SendIRCC");

        return headers;
    }

    // ----------------------------------------------------------------
    //
    // Command subclasses
    //
    // ---------------------------------------------------------------

    /**
     * Terminate app with IRCC command.
     */
    public class TerminateAppWithIRCC extends Command<Boolean> {

        /**
         * Sends the IRCC key code message over SOAP. Treat 200 response as
         * success and any other response as failure.
         *
         * @param callback
         */
        @Override
        public void action(final ICommandCallback<Boolean> callback) {

            Logger.d(LOG_TAG, "In cmdTerminateAppsWithIRCC");

            // Checked against the controller's current cookie when the action runs, so a null
            // cookie fails at once with the same message ScalarCommand uses, and no request is
            // sent.
            if (mAuthCookie == null) {
                callback.onFailure(BelsarioError.newError("COMMAND_FAILED", ScalarCommand.ERROR_MSG_AUTH_COOKIE_NULL));
                return;
            }

            // Create header for the request
            Logger.v(LOG_TAG, "Cookie=" + mAuthCookie);
            HashMap<String, String> headers = constructSonyRequestHeaderForIRCC();

            // Posts the fixed IRCC_MESSAGE body as XML to the IRCC service with the cookie and
            // SOAP action headers.
            AsyncHttp.getInstance().postXML(getIRCCURL(), headers, IRCC_MESSAGE, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    String responseString = null;

                    if (response != null) {
                        responseString = new String(response);
                    }

                    Logger.v(TerminateAppWithIRCC.this.LOG_TAG, "status code = " + statusCode);

                    // headers can be null with status code != 200 so its
                    // wrong to assume this will never be null
                    if (headers != null) {
                        for (Header header : headers) {
                            Logger.v(TerminateAppWithIRCC.this.LOG_TAG, "header name=" + header.getName() + " value=" + header.getValue());
                        }
                    }

                    if (response != null) {
                        Logger.v(TerminateAppWithIRCC.this.LOG_TAG, "bytes = " + responseString);
                    }

                    // Only status 200 counts as accepted; any other code that reaches onSuccess
                    // becomes a generic error, and the response body is not passed on.
                    if (statusCode == 200) {
                        // IRCC code was accepted
                        callback.onSuccess(Boolean.TRUE);
                    } else {
                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Unkown error"));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Logger.v(TerminateAppWithIRCC.this.LOG_TAG, "status code = " + statusCode);
                    // headers can be null with status code != 200 so its wrong to assume this will never be null
                    if (headers != null) {
                        for (Header header : headers) {
                            Logger.v(TerminateAppWithIRCC.this.LOG_TAG, "header name=" + header.getName() + " value=" + header.getValue());
                        }
                    }

                    if (errorResponse != null) {
                        String responseString = new String(errorResponse);
                        Logger.v(TerminateAppWithIRCC.this.LOG_TAG, "bytes = " + responseString);
                    }

                    // Transport failures report the exception's message, or a fixed text when no
                    // exception is given.
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", (e != null ? e.getLocalizedMessage() : "Unknown POST error")));
                }
            });

        }

    } // TerminateAppWithIRCC command class ends


    // ---------------------------- IRCC Commands -----------------------------------------


    public final String IRCC_MESSAGE =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                    "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                    "<s:Body>" +
                    "<u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\">" +
                    "<IRCCCode>AAAAAQAAAAEAAABgAw==</IRCCCode>" +
                    "</u:X_SendIRCC>" +
                    "</s:Body>" +
                    "</s:Envelope>";


}
