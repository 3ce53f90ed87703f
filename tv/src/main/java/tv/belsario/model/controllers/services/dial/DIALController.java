/*
 * Runs the DIAL request sequence for one app on one device, and keeps the last known app state in
 * shared fields. GetAppStatus fetches the app resource under the device control URL, parses it
 * with DIALGetResponseParser, and stores the state, the install URL and a timestamp. The
 * availability, running and app-store commands answer straight from those fields when the
 * timestamp is at most 2000 ms old. Otherwise they first run GetAppStatus with retries and then
 * answer through their FromCache helpers. Launch posts through DialLaunchAppCommand, close sends
 * an HTTP DELETE, and install polling repeats a cache-bypassing availability check every second.
 */
package tv.belsario.model.controllers.services.dial;

import androidx.annotation.VisibleForTesting;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.belsario.model.controllers.services.common.AppState;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/*
 * A class that implements the DIAL Protocol Sequence.
 *
 */

public class DIALController
{

    /**
     * Tag used for every log line written by this controller and its inner commands.
     */
    public static final String LOG_TAG = "DIALController";

    /**
     * Used as a path segment in every app URL. It is also compared, ignoring case, with the name
     * element of the status response.
     */
    public String mDIALAppName;

    /**
     * Supplies mControlURL, the base of every request the controller builds.
     */
    public SSDPServiceInstance mDIALServiceInstance;

    /**
     * Written only by GetAppStatus. RUNNING and STOPPED mean the app is installed; INVALID is also
     * stored after a 404, meaning it is not installed.
     */
    public AppState mAppState = AppState.INVALID;

    /**
     * Set only when the device reports INSTALLABLE with a URL. GetAppStatus clears it before each
     * request, so it never outlives the state it came with.
     */
    public String mDIALInstallURL = null;

    // Cached app state is valid for this many milliseconds
    public final long APP_STATE_CACHE_TIMEOUT = 2000;

    // Time of the last app state update; -1 until the first update
    public long mAppStateUpdateTimeMS = -1;

    // Number of time DIAL commands are retried
    public final int COMMAND_RETRIES = 3;

    /**
     * Ctor
     *
     * @param appName
     * @param dialServiceInstance
     */
    public DIALController(String appName, SSDPServiceInstance dialServiceInstance)
    {

        mDIALAppName = appName;
        mDIALServiceInstance = dialServiceInstance;
        // mAppStateUpdateTimeMS stays at -1, so the first query always goes to the device instead
        // of the cache.
        mAppState = AppState.INVALID;
        mDIALInstallURL = null;

    }

    /**
     * Command to check if the app is available.
     *
     * @param commandCallback
     */
    public void cmdIsAppAvailable(final ICommandCallback<Boolean> commandCallback)
    {
        Logger.v(LOG_TAG, "cmdIsAppAvailable invoked");
        // Delegates with byPassCache false, so a state at most 2000 ms old is reused.
        cmdIsAppAvailable(false, commandCallback);
    }

    /**
     * Command to check if the app is available. Same as cmdIsAppAvailable with callback however only
     * this version supports cache bypass
     *
     * @param commandCallback
     * @param byPassCache
     */
    public void cmdIsAppAvailable(final boolean byPassCache,
                                  final ICommandCallback<Boolean> commandCallback)
    {
        // If cached then we can peacefully respond with cached state
        if (!byPassCache && shouldRespondFromCache())
        {
            // Answers synchronously on the caller's thread, with no network request.
            cmdIsAppAvailableFromCache(commandCallback);
        }
        else
        {
            GetAppStatus getAppStatus = new GetAppStatus();
            // The Boolean that GetAppStatus delivers is not the answer; the answer is read from
            // mAppState, which the request has just rewritten.
            getAppStatus.setRetries(COMMAND_RETRIES).execute(new ICommandCallback<Boolean>()
            {
                @Override
                public void onSuccess(Boolean param)
                {
                    // GetAppStatus reports success both for a found app and for a 404, so a
                    // missing app reaches here and yields false rather than a failure.
                    cmdIsAppAvailableFromCache(commandCallback);
                }

                @Override
                public void onFailure(BelsarioError belsarioError)
                {
                    commandCallback.onFailure(belsarioError);
                }
            });
        }
    }

    /**
     * Returns if app is available by refering to cached state
     *
     * @param commandCallback
     */
    @VisibleForTesting
    public void cmdIsAppAvailableFromCache(final ICommandCallback<Boolean> commandCallback)
    {
        Logger.v(LOG_TAG, "cmdIsAppAvailable FROM CACHE invoked");

        // Installed means RUNNING or STOPPED. INSTALLABLE and INVALID both give false.
        if (mAppState == AppState.RUNNING || mAppState == AppState.STOPPED)
        {
            commandCallback.onSuccess(true);

        }
        else
        {
            commandCallback.onSuccess(false);
        }
    }


    /**
     * Launches the app store page for the app.
     *
     * @param commandCallback
     */
    public void cmdLaunchAppStore(final ICommandCallback<Boolean> commandCallback)
    {
        // The cache is checked before the state, so a stale INSTALLABLE state is refreshed before
        // the install URL is used.
        if (!shouldRespondFromCache())
        {
            GetAppStatus getAppStatus = new GetAppStatus();
            getAppStatus.setRetries(COMMAND_RETRIES).execute(new ICommandCallback<Boolean>()
            {
                @Override
                public void onSuccess(Boolean param)
                {
                    cmdLaunchAppStoreFromCache(commandCallback);
                }

                @Override
                public void onFailure(BelsarioError belsarioError)
                {
                    commandCallback.onFailure(belsarioError);
                }
            });
        }
        else
        {
            Logger.v(LOG_TAG, "cmdLaunchAppStore - responding from cache");
            cmdLaunchAppStoreFromCache(commandCallback);
        }
    }

    /**
     * Helper for cmdLaunchAppStore. Responds from cache if its valid
     *
     * @param commandCallback
     */
    @VisibleForTesting
    public void cmdLaunchAppStoreFromCache(final ICommandCallback<Boolean> commandCallback)
    {
        // Both conditions are needed because the install URL is stored only for an INSTALLABLE
        // state. Any other state fails at once, without a request.
        if (mAppState != AppState.INSTALLABLE || mDIALInstallURL == null)
        {
            Logger.v(LOG_TAG, "Launch app store called when app is in invalid state = " + mAppState.toString());

            commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Invalid DIAL state"));
        }
        else
        {
            LaunchAppStoreCommand launchAppStoreCommand = new LaunchAppStoreCommand();
            // LaunchAppStoreCommand reads mDIALInstallURL when it runs, not when it is created.
            launchAppStoreCommand.setRetries(COMMAND_RETRIES).execute(commandCallback);
        }
    }

    /**
     * Polls the app install status on device and calls the callback
     *
     * @param commandCallback
     */
    public void cmdPollAppInstalled(final ICommandCallback<Boolean> commandCallback)
    {
        Logger.v(LOG_TAG, "cmdPollAppInstalled invoked");
        // Each call creates its own Timer, and the task cancels that Timer once it finishes, so
        // polls started by separate calls do not affect each other.
        Timer pollTimer = new Timer();
        // First tick runs at once, then every 1000 ms. Ticks do not wait for the previous request,
        // so several responses can be in flight together.
        pollTimer.scheduleAtFixedRate(new PollAppInstallTask(pollTimer, commandCallback), 0, 1000);
    }

    /**
     * Timer task that keeps asking the device whether the app is installed. It ends with one
     * success when the app appears, or with one timeout failure after too many failed tries.
     */
    public final class PollAppInstallTask extends TimerTask
    {

        /**
         * Failures are counted as responses arrive. The timeout fires on the 181st failed or
         * negative answer, about three minutes of one-second ticks.
         */
        public int MAX_TRIES = 180;
        public int mTries = 0;
        public ICommandCallback<Boolean> mCallback = null;
        public Timer mTimer = null;
        /**
         * Guards the final result: only the first compareAndSet from false to true may cancel the
         * timer and call the callback, even when overlapping responses finish together.
         */
        private final AtomicBoolean mFinished = new AtomicBoolean(false);

        public PollAppInstallTask(Timer timer, final ICommandCallback<Boolean> commandCallback)
        {
            mCallback = commandCallback;
            mTimer = timer;
        }

        @Override
        public void run()
        {
            // Bypasses the cache so each tick asks the device, instead of repeating a state up to
            // 2000 ms old.
            DIALController.this.cmdIsAppAvailable(true, new ICommandCallback<Boolean>()
            {
                @Override
                public void onSuccess(Boolean isInstalled)
                {
                    if (isInstalled)
                    {
                        // A later positive response that arrives after the poll has already
                        // finished returns here, so the callback never fires twice.
                        if (!mFinished.compareAndSet(false, true))
                            return;

                        // Stop polling
                        mTimer.cancel();

                        // Deliver the result on the UI thread
                        AsyncManager.runOnUI(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mCallback.onSuccess(true);
                            }
                        });
                    }
                    else
                    {
                        // An answer of "not installed" counts as one failed try, the same as a
                        // request error.
                        onIsAppAvailableFailure();
                    }
                }

                @Override
                public void onFailure(BelsarioError belsarioError)
                {
                    onIsAppAvailableFailure();
                }
            });
        }

        public final void onIsAppAvailableFailure()
        {
            // Responses that arrive after success or timeout are ignored and not counted.
            if (mFinished.get())
                return;

            mTries++;

            // Example: with MAX_TRIES 180, the 180th failure leaves mTries at 180 and only logs.
            // The 181st failure makes it 181, so the timer stops and EXCEEDED_TIMEOUT is
            // delivered.
            if (mTries > MAX_TRIES && mFinished.compareAndSet(false, true))
            {
                mTimer.cancel();
                AsyncManager.runOnUI(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BelsarioError error = BelsarioError.newError("EXCEEDED_TIMEOUT", "Timed out polling for DIAL installed app availability");
                        mCallback.onFailure(error);
                    }
                });

            }
            else
            {
                Logger.d(LOG_TAG, "Polling for app with id = " + mDIALAppName + "; retry = " + mTries + " prev call failed");
            }
        }
    }

    /**
     * Command that fetches the app status resource and writes the result into the controller's
     * fields. On success it always delivers true; callers read the real outcome from mAppState and
     * mDIALInstallURL.
     */
    public class GetAppStatus extends Command<Boolean>
    {
        @Override
        public void action(final ICommandCallback<Boolean> commandCallback)
        {
            // A fresh parser per request, so the name and state buffers and the found flag start
            // empty.
            DIALGetResponseParser dialGetResponseParser = new DIALGetResponseParser(mDIALAppName);
            // getControlURLWithSlashAtEnd ensures exactly one slash between the control URL and
            // the app name.
            String url = getControlURLWithSlashAtEnd() + mDIALAppName;
            // Cleared before the request, so a failed or unmatched response leaves INVALID with no
            // install URL. The update time is reset here and only set again when a state is stored.
            mAppState = AppState.INVALID;
            mDIALInstallURL = null;
            mAppStateUpdateTimeMS = -1;
            Logger.v(LOG_TAG, "Checking for availability of app with name " + mDIALAppName);
            Logger.v(LOG_TAG, "DIAL URL = " + url);
            AsyncHttp.getInstance().get(url, new AsyncXMLHttpResponseHandler<DIALGetResponseParser>(dialGetResponseParser)
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers)
                {
                    // A 200 response whose name element does not match the app name is still a
                    // failure, reported with the status code.
                    if (200 == statusCode && dialGetResponseParser.mFound)
                    {
                        Logger.v(GetAppStatus.this.LOG_TAG, "App with DIAL name " + mDIALAppName + " found in state " + dialGetResponseParser.mDialAppState.toString());

                        // INVALID is stored with a fresh timestamp, so the cache answers "not
                        // available" for the next 2000 ms, but this request itself reports
                        // failure.
                        if (dialGetResponseParser.mDialAppState == AppState.INVALID)
                        {
                            DIALController.this.mAppState = dialGetResponseParser.mDialAppState;
                            setAppStateUpdateTime();
                            commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Invalid state"));
                        }
                        else if (dialGetResponseParser.mDialAppState == AppState.RUNNING ||
                                dialGetResponseParser.mDialAppState == AppState.STOPPED)
                        {
                            DIALController.this.mAppState = dialGetResponseParser.mDialAppState;
                            setAppStateUpdateTime();
                            commandCallback.onSuccess(true);
                        }
                        else if (dialGetResponseParser.mDialAppState == AppState.INSTALLABLE)
                        {
                            DIALController.this.mAppState = dialGetResponseParser.mDialAppState;
                            // Kept only in this branch, so mDIALInstallURL is non-null only while
                            // the state is INSTALLABLE.
                            DIALController.this.mDIALInstallURL = dialGetResponseParser.mDialInstallURI;
                            setAppStateUpdateTime();
                            commandCallback.onSuccess(true);
                        }
                    }
                    else
                    {
                        commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Unknown HTTP success code: " + statusCode));
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] errorResponse,
                                      Throwable response)
                {
                    // A 404 is taken as a definite "not installed". The state is cached as INVALID
                    // and success is reported, so callers get false instead of an error.
                    if (404 == statusCode)
                    {
                        Logger.v(GetAppStatus.this.LOG_TAG, "cmdIsAppRunning returned 404 app not installed");
                        mAppState = AppState.INVALID;
                        setAppStateUpdateTime();
                        commandCallback.onSuccess(true);
                    }
                    else
                    {
                        // Combines the status code and the throwable's text (or "null") into one
                        // error message for logging and for the callback.
                        String errorMsg = "" + statusCode + " e" + (response == null ? "null" : response.toString());
                        Logger.v(GetAppStatus.this.LOG_TAG, "cmdIsAppAvailable failed with statuscode=" + errorMsg);
                        commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", errorMsg));
                    }
                }
            });
        }
    }

    /**
     * Returns true if app is running. Refers to internal cache for state if cache is valid (less than 2 seconds)
     *
     * @param commandCallback
     */
    public void cmdIsAppRunning(final ICommandCallback<Boolean> commandCallback)
    {
        // If cached then we can peacefully respond with cached state
        if (!shouldRespondFromCache())
        {
            GetAppStatus getAppStatus = new GetAppStatus();
            getAppStatus.setRetries(COMMAND_RETRIES).execute(new ICommandCallback<Boolean>()
            {
                @Override
                public void onSuccess(Boolean param)
                {
                    cmdIsAppRunningFromCache(commandCallback);
                }

                @Override
                public void onFailure(BelsarioError belsarioError)
                {
                    commandCallback.onFailure(belsarioError);
                }
            });
        }
        else
        {
            // Cache is fresh, so the answer comes without a network request.
            cmdIsAppRunningFromCache(commandCallback);
        }
    }

    /**
     * Helper for cmdIsAppRunning
     *
     * @param commandCallback
     */
    @VisibleForTesting
    public void cmdIsAppRunningFromCache(final ICommandCallback<Boolean> commandCallback)
    {
        // Finally respond with success
        if (mAppState == AppState.RUNNING)
        {
            // Only RUNNING counts. STOPPED and INSTALLABLE, though known to the device, give
            // false.
            commandCallback.onSuccess(true);
        }
        else
        {
            commandCallback.onSuccess(false);
        }
    }

    /**
     * Launch the app with extra params if passed
     *
     * @param launchParams extra parameters
     * @param commandCallback
     */
    public void cmdLaunchApp(Map<String, String> launchParams, final ICommandCallback<Boolean> commandCallback)
    {
        Logger.v(LOG_TAG, "cmdLaunchApp invoked");

        // The raw control URL is passed; DialLaunchAppCommand joins the app name with Uri path
        // handling. The 60 * 1000 = 60000 ms timeout and the 20 retries are far larger than the
        // status queries' COMMAND_RETRIES of 3.
        DialLaunchAppCommand launchAppCommand = new DialLaunchAppCommand(mDIALAppName, mDIALServiceInstance.mControlURL, launchParams);
        launchAppCommand.setTimeout(60 * 1000)
                .setRetries(20)
                .execute(commandCallback);
    }

    /**
     * Closes the running instance of app on device
     *
     * @param commandCallback
     */
    public void cmdCloseApp(final ICommandCallback<Boolean> commandCallback)
    {
        // Targets the running instance resource, the app URL plus "/run".
        String url = getControlURLWithSlashAtEnd() + mDIALAppName + "/run";

        // Sent directly, without the cache or retries, and it does not update mAppState.
        AsyncHttp.getInstance().delete(url, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                // Only status 200 gives true. Other success codes give success(false) rather than
                // a failure.
                if (statusCode == 200)
                {
                    Logger.d(DIALController.LOG_TAG, "DIAL launch succeeded");
                    commandCallback.onSuccess(true);
                }
                else
                {
                    commandCallback.onSuccess(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable error)
            {
                Logger.d(DIALController.LOG_TAG, "DIAL launch failed");
                // Uses the throwable's localized message when there is one, otherwise "unknown".
                commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                        "Dial command close app error: " + ((error != null) ? error.getLocalizedMessage() : "unknown")));
            }
        });
    }

    /**
     * Returns if the cache is valid for refering app state
     */
    public final boolean shouldRespondFromCache()
    {
        // Example: with the initial -1, now minus -1 is far above 2000, so false. Updated 1500 ms
        // ago gives true. At exactly 2000 ms it is still true, because the test is <=.
        return (System.currentTimeMillis() - mAppStateUpdateTimeMS <= APP_STATE_CACHE_TIMEOUT);
    }

    /**
     * Records the time at which the app state was last updated
     */
    public final void setAppStateUpdateTime()
    {
        Logger.v(LOG_TAG, "AppState updated");
        // Called only after a state has been stored, so a cleared or failed request leaves the
        // cache stale.
        mAppStateUpdateTimeMS = System.currentTimeMillis();
    }


    /**
     * Command that sends an HTTP GET to the install URL taken from the last INSTALLABLE response.
     * Callers must check that the URL is non-null first, as cmdLaunchAppStoreFromCache does.
     */
    public class LaunchAppStoreCommand extends Command<Boolean>
    {

        @Override
        public void action(final ICommandCallback<Boolean> commandCallback)
        {
            Logger.v(LOG_TAG, "Launch app store page for app " + mDIALAppName);
            Logger.v(LOG_TAG, "App store URL = " + mDIALInstallURL);
            AsyncHttp.getInstance().get(mDIALInstallURL, new AsyncHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response)
                {
                    // Only 200 gives true; any other success code gives success(false), not a
                    // failure.
                    if (statusCode == 200)
                    {
                        commandCallback.onSuccess(true);
                    }
                    else
                    {
                        commandCallback.onSuccess(false);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                      Throwable e)
                {
                    // Falls back to a fixed message when no throwable is supplied.
                    String errorMessage = e != null ? e.getLocalizedMessage() : "Unknown DIAL Launch app error";
                    commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", errorMessage));
                }
            });
        }

    }

    /**
     * Example: a control URL ending in "apps" becomes "apps/", and one already ending in "apps/"
     * is returned unchanged, so appending the app name never gives a double slash.
     */
    public final String getControlURLWithSlashAtEnd()
    {
        String controlURL = mDIALServiceInstance.mControlURL;

        if (!controlURL.endsWith("/"))
            controlURL += "/";

        return controlURL;
    }

}
