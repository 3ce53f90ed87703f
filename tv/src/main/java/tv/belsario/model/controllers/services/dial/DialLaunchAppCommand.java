/*
 * Command that launches a DIAL app. It appends the app name as a path segment to the location URL,
 * posts the launch parameters as text, and maps any 2xx status to success TRUE. Every other
 * outcome becomes a GENERIC_ERROR failure. It extends the raw Command type, so the callback is
 * untyped.
 */
package tv.belsario.model.controllers.services.dial;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * A command which launches an app on a DIAL device by sending an HTTP POST with the launch
 * parameters to the app URL
 */
public class DialLaunchAppCommand extends Command
{

    public static final String URL_SCHEME = "%slaunch/%s";

    /**
     * May be null when passed in; action() then replaces it with an empty map.
     */
    public Map<String, String> mLaunchParams;

    public String mDIALAppName;

    /**
     * Base URL of the device's DIAL service, as given by the controller.
     */
    public String mLocation;

    public DialLaunchAppCommand (String dialAppName, String location, Map<String, String> launchParams)
    {
        mDIALAppName = dialAppName;
        mLocation = location;
        mLaunchParams = launchParams;
    }

    @Override
    public void action(final ICommandCallback commandCallback)
    {
        // appendEncodedPath adds the app name as an already-encoded segment, putting in a
        // separator when needed. The name is not escaped, so it must already be safe to use in a
        // path.
        String url = Uri.parse(mLocation)
                .buildUpon()
                .appendEncodedPath(mDIALAppName)
                .build()
                .toString();

        Logger.v(LOG_TAG, "Launching app with DIAL URL: " + url);

        // A null map becomes an empty one, so the logging loop and the post below always get a
        // map.
        if (mLaunchParams == null)
        {
            mLaunchParams = new HashMap<>();
            Logger.w(LOG_TAG, "Launch command params are empty");
        }

        for (Map.Entry<String, String> param : mLaunchParams.entrySet())
        {
            // String.valueOf prints a null value as "null" instead of throwing.
            Logger.v(LOG_TAG, String.format("Launching app with param: %s = %s", param.getKey(), String.valueOf(param.getValue())));
        }

        AsyncHttp.getInstance().postText(url, mLaunchParams, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes)
            {
                //If statuscode is in 200-300 range we got a success code back, else throw an error
                if (statusCode >= 200 && statusCode < 300)
                {
                    Logger.d(DialLaunchAppCommand.this.LOG_TAG, "DIAL launch succeeded with statusCode=" + statusCode);
                    // Any 2xx status counts as success, for example 201 as well as 200.
                    commandCallback.onSuccess(Boolean.TRUE);
                }
                else
                {
                    // Reached when the success handler gets a status outside 200 to 299; it is
                    // reported as a failure, not as success(false).
                    Logger.w(DialLaunchAppCommand.this.LOG_TAG, "DIAL launch failed (got success but status code > 300)");
                    BelsarioError err = BelsarioError.newError("GENERIC_ERROR", "Dial launch error unknown");
                    commandCallback.onFailure(err);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable)
            {
                // The status code is logged, but the error passed on carries only a fixed message.
                Logger.w(DialLaunchAppCommand.this.LOG_TAG, "DIAL launch failed with statusCode=" + statusCode);

                BelsarioError err = BelsarioError.newError("GENERIC_ERROR", "Dial launch error");
                commandCallback.onFailure(err);
            }
        });
    }

}
