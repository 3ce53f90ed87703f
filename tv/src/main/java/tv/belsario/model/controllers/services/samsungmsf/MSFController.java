/*
 * Talks to an MSF service on a TV to check whether an app is installed or running, to open its app
 * store page and to launch native or web apps. State checks send an HTTP GET to a status URL and
 * reduce the JSON reply to an AppState. The store launch sends an HTTP PUT to the same per-app
 * status URL. App launches are queued as WebSocket commands on one WSProcessor, which is built
 * from the service URL when the controller is created. Every URL derives from
 * mMSFServiceInstance.mServiceURL, normalised to end in "/".
 */
package tv.belsario.model.controllers.services.samsungmsf;

import androidx.annotation.NonNull;

import java.net.URI;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.AppState;
import tv.belsario.model.controllers.services.common.pollappinstall.IPollAppInstallDelegator;
import tv.belsario.model.controllers.services.common.pollappinstall.PollAppInstallDelegate;
import tv.belsario.model.controllers.services.common.wsprocessor.WSProcessor;
import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener;
import tv.belsario.model.controllers.services.samsungmsf.commands.LaunchAppCommand;
import tv.belsario.model.controllers.services.samsungmsf.commands.LaunchWebAppCommand;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Controls an MSF (WebSocket) service to perform app lifecycle
 *
 */
public class MSFController implements IPollAppInstallDelegator {

    public static final String LOG_TAG = "MSFController";

    /**
     * Its mServiceURL is the base for every HTTP and WebSocket URL here, so it must be set and
     * non-null before the constructor runs.
     */
    public MSFServiceInstance mMSFServiceInstance;
    /**
     * Goes into the per-app status URL and into LaunchAppCommand's request; cmdLaunchWebApp also
     * passes it to LaunchWebAppCommand.
     */
    public String mMSFAppID;

    /**
     * Created once per controller and connected to getWSConnectURI(); both launch commands are
     * queued on it, and setListener forwards to it.
     */
    public WSProcessor mWSProcessor;
    public PollAppInstallDelegate mDelegate;

    public MSFController(String appID,
                         MSFServiceInstance ssap) {
        mMSFAppID = appID;
        mMSFServiceInstance = ssap;
        // mMSFServiceInstance must be assigned before this call, because getWSConnectURI reads its
        // mServiceURL; a null instance or URL throws NullPointerException here.
        mWSProcessor = new WSProcessor(getWSConnectURI(), null);
        // The delegate is built with this controller, whose cmdIsAppAvailable and getAppID
        // implement IPollAppInstallDelegator.
        mDelegate = new PollAppInstallDelegate(this);
    }

    // App Store Related Methods

    // ----------------------
    // App Launch
    // Utilize the Generic Poll App Install Delegate

    public void cmdLaunchAppStore(ICommandCallback<Boolean> callback) {
        // The PUT goes to the same per-app status URL that the GET-based state checks read.
        String launchAppStoreURL = getApplicationStatusURL(mMSFAppID);
        Logger.v(LOG_TAG, "In cmdLaunchAppStore. URL = " + launchAppStoreURL);
        // Configured with setRetries(3) before execute; the result reaches the callback from
        // LaunchAppStoreCommand.action.
        new LaunchAppStoreCommand(launchAppStoreURL).setRetries(3).execute(callback);
    }

    @Override
    public void cmdIsAppAvailable(final ICommandCallback<Boolean> callback) {

        // RUNNING and STOPPED both count as available. Only NOT_AVAILABLE, from a 404 or from a
        // body without "running", gives false. HTTP and parse errors go to onFailure.
        String URL = getApplicationStatusURL(mMSFAppID);
        getAppState(URL, new ICommandCallback<AppState>() {
            @Override
            public void onSuccess(AppState response) {
                if (AppState.NOT_AVAILABLE == response) {
                    callback.onSuccess(false);
                } else {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    @Override
    public String getAppID() {
        return mMSFAppID;
    }

    public void cmdPollAppInstalled(ICommandCallback<Boolean> commandCallback) {
        // Polling is delegated to the delegate built in the constructor.
        mDelegate.cmdPollAppInstalled(commandCallback);
    }

    /**
     * Launch an app with or without the deep link info
     *
     * @param callback
     */
    public void cmdLaunchApp(HashMap<String, String> deepLinkArgs,
                             final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Invoking CommandLaunchApp ...");

        // Returns at once; the callback fires later, when the processor passes the matching
        // WebSocket reply to the command.
        LaunchAppCommand cmd = new LaunchAppCommand(mMSFAppID, deepLinkArgs, callback);
        mWSProcessor.addCommand(cmd);
    }

    /**
     * Launch a web app with or without the deep link info
     *
     * @param callback
     */
    public void cmdLaunchWebApp(HashMap<String, String> deepLinkArgs,
                                final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Invoking CommandLaunchWebApp ...");

        // mMSFAppID fills the command's URL argument, so it becomes the base of the "videoURL"
        // field in the request.
        LaunchWebAppCommand cmd = new LaunchWebAppCommand(mMSFAppID, deepLinkArgs, callback);
        mWSProcessor.addCommand(cmd);
    }

    public void cmdIsWebAppRunning(final ICommandCallback<Boolean> callback) {
        // This status URL has no app ID in it, unlike the one used by cmdIsInstalledAppRunning.
        String URL = getWebApplicationStatusURL();
        getAppState(URL, new ICommandCallback<AppState>() {
            @Override
            public void onSuccess(AppState response) {
                // RUNNING requires "running" and "visible" both true in getAppState; STOPPED and
                // NOT_AVAILABLE both give false.
                if (AppState.RUNNING == response) {
                    callback.onSuccess(true);
                } else {
                    callback.onSuccess(false);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    public void cmdIsInstalledAppRunning(final ICommandCallback<Boolean> callback) {
    	// Same check as cmdIsWebAppRunning, but against the per-app status URL, so an uninstalled
    	// app (NOT_AVAILABLE) also reports false.
    	String URL = getApplicationStatusURL(mMSFAppID);
    	getAppState(URL, new ICommandCallback<AppState>() {
    		@Override
    		public void onSuccess(AppState response) {
    			if (AppState.RUNNING == response) {
    				callback.onSuccess(true);
    			} else {
    				callback.onSuccess(false);
    			}
    		}
    		
    		@Override
    		public void onFailure(BelsarioError error) {
    			callback.onFailure(error);
    		}
    	});
    }

    public void setListener(@NonNull WebSocketMetricsListener wsMetricsListener) {
        mWSProcessor.setListener(wsMetricsListener);
    }

    // ---------------------------------------------------------------------------
    // Helper methods
    // ---------------------------------------------------------------------------

    public class LaunchAppStoreCommand extends Command<Boolean> {

        /**
         * The full per-app status URL to PUT, as built by getApplicationStatusURL.
         */
        public String mLaunchAppStoreURL;

        public LaunchAppStoreCommand(String launchAppStoreURL) {
            mLaunchAppStoreURL = launchAppStoreURL;
        }

        /**
         * Sends one PUT. A success body may be JSON or plain text, and each shape is mapped to a
         * Boolean. An HTTP failure is turned into a GENERIC_ERROR.
         */
        @Override
        public void action(final ICommandCallback<Boolean> callback) {

            // Launch
            AsyncHttp.getInstance().put(mLaunchAppStoreURL, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                    // Decodes the body with the platform default charset.
                    String response = new String(responseBytes);
                    Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "Got response for PUT on URL = " + mLaunchAppStoreURL + " response = " + response);

                    // The response may be either a JSON object or a plain true/false string
                    boolean parseAsJSON = false;
                    JSONObject json = null;
                    try {
                        // A body that is not a JSON object throws here and is then treated as
                        // plain text.
                        json = new JSONObject(response);
                        parseAsJSON = true;
                    } catch (JSONException e) {
                        Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "Unable to coerce response to JSONObject");
                    }

                    if (!parseAsJSON) {
                        try {
                            // This tests for containment, not equality, after lowercasing. For
                            // example "True" gives true, and "false" contains no "true" so it
                            // gives false.
                            boolean bool = response.toLowerCase().contains("true");
                            Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "App Store launched: " + bool);

                            // Immediately invoke the callback,
                            // no need to poll
                            callback.onSuccess(bool);
                            return;
                        } catch (Exception ex) {

                        }
                    } else {
                        try {
                            // A JSON reply without "ok" is a plain false result, not an error.
                            if (!json.has("ok")) {
                                callback.onSuccess(false);
                                return;
                            }

                            Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "Found key=ok in response");
                            String okValue = json.getString("ok");

                            // Compared case-insensitively, so "TRUE" also counts as launched; any
                            // other value gives false.
                            if (okValue.equalsIgnoreCase("true")) {
                                Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "App Store launched: ok=true in response");
                                callback.onSuccess(true);
                                return;
                            } else {
                                Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "App Store launched: ok=false in response");
                                callback.onSuccess(false);
                                return;
                            }

                        } catch (Exception ex) {

                        }
                    }

                    // Reached only when code inside one of the try blocks above threw, because
                    // every normal path returns first.
                    Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "Got JSON error in parsing response=" + response);
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                            "Error parsing MSF launch app store JSON response"));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "Got failure on LaunchAppStore command");
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", e != null ? e.getLocalizedMessage() : "Unknown MSF error launching app store"));
                }
            });
        }
    }

    /*
     * Fetches the state of the app from the given status URL
     */

    public final void getAppState(final String URL, final ICommandCallback<AppState> callback) {
        // Maps the GET outcome to a state. A 404 gives NOT_AVAILABLE. Other HTTP failures give an
        // error. A body without "running" gives NOT_AVAILABLE. running and visible both true gives
        // RUNNING. Anything else parsed gives STOPPED, and an unparseable body gives an error.
        AsyncHttp.getInstance().get(URL, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int status, Header[] headers, byte[] bytes) {
                String response = new String(bytes);
                Logger.v(MSFController.LOG_TAG, "Got response for GET on URL =" + URL + " resp=" + response);

                JSONObject json;
                try {
                    json = new JSONObject(response);

                    if (!json.has("running")) {
                        Logger.e(MSFController.LOG_TAG, "Got unexpected app state response from mVideoURL=" + URL + " json= " + json.toString());
                        callback.onSuccess(AppState.NOT_AVAILABLE);
                        return;
                    }

                    Logger.v(MSFController.LOG_TAG, "Found key=running in response");
                    // optBoolean returns false for an absent or non-boolean value, so a reply with
                    // "running" but no "visible" ends up STOPPED.
                    boolean running = json.optBoolean("running");
                    boolean visible = json.optBoolean("visible");

                    // For example {"running":true,"visible":false} is STOPPED, while
                    // {"running":true,"visible":true} is RUNNING.
                    if (!running || !visible) {
                        Logger.v(MSFController.LOG_TAG, "Found running=false in response");
                        callback.onSuccess(AppState.STOPPED);
                        return;
                    }

                    Logger.v(MSFController.LOG_TAG, "Found running=true in response");
                    callback.onSuccess(AppState.RUNNING);
                } catch (Exception e) {
                    Logger.v(MSFController.LOG_TAG, "Got JSON error in parsing response=" + response);

                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                            "Error parsing MSF app state JSON response"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                Logger.v(MSFController.LOG_TAG, "Got onFailure from async http");

                // A 404 means the application is not installed
                if (statusCode == 404) {
                    Logger.v(MSFController.LOG_TAG, "Returning app not available");
                    callback.onSuccess(AppState.NOT_AVAILABLE);
                } else {
                    // Otherwise throw an error
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                            e != null ? e.getLocalizedMessage()
                                    : "Unknown MSF error getting app install state"));
                }
            }
        });

    }

    public final String getServiceURL() {
        String URL = mMSFServiceInstance.mServiceURL;
        if (URL.endsWith("/"))
            return URL;
        URL += "/";
        return URL;
    }

    public final String getWSServiceURL() {
        String wsURL = mMSFServiceInstance.mServiceURL.replaceFirst("http://", "ws://");
        if (wsURL.endsWith("/"))
            return wsURL;
        wsURL += "/";
        return wsURL;
    }

    public final URI getWSConnectURI() {
        return URI.create(getWSServiceURL() + "channels/tv.belsario.control");
    }

    public final String getWebApplicationStatusURL() {
        return getServiceURL() + "webapplication/";
    }

    public final String getApplicationStatusURL(String appTitle) {
        return getServiceURL() + "applications/" + appTitle + "/";
    }
}
