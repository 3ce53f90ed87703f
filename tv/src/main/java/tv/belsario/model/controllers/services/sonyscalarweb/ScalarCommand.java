package tv.belsario.model.controllers.services.sonyscalarweb;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Base class of all Scalar commands that access special Sony control URLs. We
 * need a Queue for these API calls as well so all events are reported via a callback.
 */
public class ScalarCommand extends Command<Boolean> {

    // ----------------------------------------------------------------
    //
    // Error message constants
    //
    // ----------------------------------------------------------------

    public final static String ERROR_MSG_INCORRECT_APP_ID
            = "App does not exist!";

    public final static String ERROR_MSG_AUTH_COOKIE_NULL
            = "Null auth cookie";

    public final static String ERROR_MSG_UNEXPECTED_STATUS_CODE
            = "Unexpected success code";

    // ----------------------------------------------------------------
    //
    // Constants
    //
    // ----------------------------------------------------------------

    // Constants for JSON object keys of request commands

    public static final String CLIENT_ID = "clientid";

    public static final String NICKNAME = "nickname";

    public static final String FUNCTION = "function";

    public static final String VALUE = "value";

    public static final String LEVEL = "level";

    public static final String METHOD = "method";

    public static final String PARAMS = "params";

    public static final String COOKIE = "cookie";

    public static final String ID = "id";

    public static final String VERSION = "version";

    // Constants for Sony REST service response JSON keys

    public static final String URI = "uri";

    public static final String DATA = "data";

    // Used in content type while sending JSON messages

    public static final String APPLICATION_JSON= "application/json";

    // Action type constants

    public static final String ACTION_REGISTER = "actRegister";

    public static final String SET_ACTIVE_APP = "setActiveApp";

    public static final String GET_SYSTEM_INFO = "getSystemInformation";

    public static final String GET_NETWORK_SETTINGS = "getNetworkSettings";

    public static final String SET_WOL_MODE = "setWolMode";

    public static final String GET_WOL_MODE = "getWolMode";

    public static final String TERMINATE_APPS = "terminateApps";

    public static final String GET_PLAYING_CONTENT_INFO = "getPlayingContentInfo";

    public static final String BELSARIO_CLIENT_ID = "Belsario Remote";

    public static final String BELSARIO_NICK_NAME = "Belsario Remote";

    // ----------------------------------------------------------------
    //
    // Instance attributes
    //
    // ----------------------------------------------------------------

    // Auth cookie associated with connection with TV

    public String mAuthCookie;

    // Application ID of the running app

    public String mAppID;

    // Queue callback

    public ICommandCallback<Boolean> mCallback;

    // Whether operation has failed

    public boolean mFailed;

    /**
     * Id counter
     */
    public static int idCounter = 1;

    public final String LOG_TAG = ScalarCommand.class.getSimpleName();

    /**
     * URL the request is posted to.
     */
    public String mRequestURL;

    // Response state

    public String mResponseString;

    public JSONObject mResponseJSON;

    public String mError;

    /**
     * Request command ID
     */
    public int myID;

    // ----------------------------------------------------------------
    //
    // Constructor
    //
    // ----------------------------------------------------------------


    public ScalarCommand() {
        super();
        // Each command takes the next value of a static counter shared by all ScalarCommand
        // instances, so the first command gets id 1 and the second gets 2; onSuccessResponse
        // rejects any reply whose "id" differs from this value.
        myID = idCounter++;
    }

    // ----------------------------------------------------------------
    //
    // Builders
    //
    // ----------------------------------------------------------------

    /**
     * Builder method to construct fluid builder style API.
     *
     * @param cookie
     * @return
     */
    public ScalarCommand setCookie(String cookie) {
        this.mAuthCookie = cookie;
        return this;
    }


    /**
     * Builder method to construct fluid builder style API.
     *
     * @param appID
     * @return
     */
    public ScalarCommand setAppID(String appID) {
        this.mAppID = appID;
        return this;
    }

    public ScalarCommand setRequestURL(String requestURL) {
        this.mRequestURL = requestURL;
        return this;
    }


    // ----------------------------------------------------------------
    //
    // Override methods
    //
    // ----------------------------------------------------------------


    /**
     * Executes an operation with a callback: builds the header and the
     * JSON message and posts them to the request URL. Stops early if
     * building either one failed.
     * @param callback
     */
    @Override
    public void action(ICommandCallback<Boolean> callback) {
        // This must be stored before the header and message are built, because either step can
        // call notifyFailure, which reports through mCallback.
        mCallback = callback;
        // A retry runs this again: the earlier attempt's failure must not stop it.
        mFailed = false;
        // Create header for the request
        HashMap<String,String> headers = createHeader();
        // A failed header step returns null after notifying; mFailed, not the return value, is the
        // signal, so an override of createHeader must fail through notifyFailure.
        if (mFailed) {
            return;
        }

        // Create JSON message for the request
        JSONObject message = createJSONMessage();
        // The same rule applies here: an override of createJSONMessage may return null or a
        // partial message once mFailed is set.
        if (mFailed) {
            return;
        }

        Logger.v(LOG_TAG, "Action: sending message ="
                + message.toString());

        // Send the JSON message over HTTP POST request
        AsyncHttp.getInstance().postJSON(mRequestURL, headers,
                message, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                       // The base handlers only validate and record state and never report
                       // success, so a subclass must call mCallback itself or the caller gets no
                       // result.
                       onSuccessResponse(statusCode, headers, response);
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        onFailureResponse(statusCode, headers, errorResponse, e);
                    }
                });
    }

    /**
     * Straight-forward default implementation. Can be overridden
     * as needed.
     * @param e
     */
    public void notifyFailure(Throwable e) {
        // mFailed is set before the callback runs, so subclass code that checks it after a super
        // call stops even when mCallback is null.
        mFailed = true;
        if (mCallback != null) {
            // e must not be null here because it is dereferenced; its localized message may itself
            // be null.
            mCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
        }
    }

    /**
     * Creates header for the request.
     * @return
     */
    public HashMap<String,String> createHeader() {
        // Subclasses override this to change headers; the default fails the command when no auth
        // cookie is set.
        return constructSonyRequestHeaderWithAuth();
    }

    /**
     * Creates JSONMessage payload.
     * @return
     */
    public JSONObject createJSONMessage() {
        JSONObject message = new JSONObject();
        try {
            // The response is matched to this request through this id.
            message.put(ID, myID);
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "JSONException = " + e.toString());
            notifyFailure(e);
            return null;
        }
        return message;
    }

    /**
     * Handle the response received.
     * @param statusCode
     * @param headers
     * @param response
     */
    public void onSuccessResponse(int statusCode, Header[] headers, byte[] response) {
        // The field is cleared so a reply with no body never leaves an earlier body in place.
        mResponseString = null;
        if (response != null) {
            // This decodes with the platform default charset.
            mResponseString = new String(response);
            Logger.v(LOG_TAG, "onSuccess: response = " + mResponseString);
        }

        Logger.v(LOG_TAG, "onSuccess: status code = " + statusCode);
        for (Header header : headers) {
            Logger.v(LOG_TAG, "onSuccess: header name=" + header.getName() +  " value=" + header.getValue());
        }

        // Only 200 with a body counts as success; a 200 with no body falls into the else branch
        // and reports "Unexpected success code : 200".
        if (statusCode == 200 && mResponseString != null) {
            // SUCCESS - Response string must be parsed for further info
            try {
                mResponseJSON = new JSONObject(mResponseString);

                if (!mResponseJSON.has(ID)) {
                    Logger.v(LOG_TAG, "Did not find ID key in response!");
                    notifyFailure(new Exception("No ID"));
                    return;
                }

                // getInt throws JSONException when the id is not numeric, which the catch below
                // reports as a failure.
                if (myID != mResponseJSON.getInt(ID)) {
                    Logger.v(LOG_TAG, "Did not find correct ID value in response!");
                    notifyFailure(new Exception("Wrong ID"));
                    return;
                }

            } catch (JSONException e) {
                notifyFailure(e);
                return;
            }

        } else {
            // Status code indicates error - no point parsing the
            // response string as a JSON object
            notifyFailure(new Exception(String.format("%s : %d",
                    ScalarCommand.ERROR_MSG_UNEXPECTED_STATUS_CODE,
                    statusCode)));
            return;
        }
    }

    /**
     * Handle the failure response.
     * @param statusCode
     * @param headers
     * @param errorResponse
     * @param e
     */
    public void onFailureResponse(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        Logger.v(LOG_TAG, "onFailure: status code = " + statusCode);

        // headers can be null with status code != 200 so its
        // wrong to assume this will never be null
        if (headers != null) {
            for (Header header : headers) {
                Logger.v(LOG_TAG, "onFailure: header name=" + header.getName() + " value=" + header.getValue());
            }
        }

        // This only records the error text; it neither sets mFailed nor notifies, so subclasses
        // decide how to report the failure.
        this.mError = null;
        if (errorResponse != null) {
            this.mError = new String(errorResponse);
            Logger.v(LOG_TAG, "onFailure: error = " + mError);
        }
    }

    // ----------------------------------------------------------------
    //
    // Exposed methods
    //
    // ----------------------------------------------------------------



    /**
     * Get the cookie from header response.
     *
     * @param headerField
     * @return
     */
    public String getCookieFromHeader(String headerField) {
        // The first segment starting with "auth" is returned with its name, so "auth=abc;Path=/"
        // gives "auth=abc". Segments after a ';' keep their leading space and so never match. A
        // null argument throws, and null is returned when no segment matches.
        String[] splits = headerField.split(";");
        for (String aSplit : splits) {
            String cookie = aSplit;
            if (cookie.startsWith("auth")) {
                Logger.v(LOG_TAG, "Cookie = " + cookie);
                return cookie;
            }
        }
        return null;
    }



    // ----------------------------------------------------------------
    //
    // Construction of request headers
    //
    // ----------------------------------------------------------------

    /**
     * construct sony request header
     * @return
     */
    public HashMap<String,String> constructSonyRequestHeaderWithAuth() {

        // First check if we have the cookie needed for this request
        // We don't want to send a request without cookie when cookie is needed
        if(this.mAuthCookie == null) {
            Logger.v(LOG_TAG, "No cookie to set in header!");
            // The failure is reported here; the null return is followed by action's mFailed check,
            // so no request is sent.
            notifyFailure(new Exception(ScalarCommand.ERROR_MSG_AUTH_COOKIE_NULL));
            return null;
        }

        HashMap<String, String> headers = ScalarCommand.this.constructSonyRequestHeaderForJSON();
        // Set cookie header
        headers.put("cookie", mAuthCookie);
        return headers;
    }


    /**
     * construct sony request header for json
     * @return
     */
    public HashMap<String,String> constructSonyRequestHeaderForJSON() {
        HashMap<String, String> headers = new HashMap<String,String>();

        // Content type for an HTTP POST with our JSON message
        headers.put("Content-Type", APPLICATION_JSON);

        return headers;
    }

    /**
     * Add the JSON objects to the request
     * @param idRequest
     * @param methodName
     * @param params
     */
    public JSONObject addToRequest(JSONObject idRequest, String methodName, JSONArray params) {
        if (methodName == null) {
            methodName = "";
        }
        if (params == null) {
            params = new JSONArray();
        }


        try {
            idRequest.put(METHOD, methodName);
            idRequest.put(PARAMS, params);
            // Every request is sent with version "1.0".
            idRequest.put(VERSION, "1.0");
        } catch (JSONException e) {
            e.printStackTrace();
            // The partly filled request is still returned, so callers must check mFailed rather
            // than the result.
            notifyFailure(e);
        }
        return idRequest;
    }



}
