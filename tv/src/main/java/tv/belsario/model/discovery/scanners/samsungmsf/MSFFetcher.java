/*
 * Fetches a service's JSON description over HTTP from its service URL and copies the fields it
 * finds into the same MSFServiceInstance it was given. cmdGetServiceInfo wraps the work in a
 * GetServiceInfoCommand with two retries set, and the command's action sends the request through
 * AsyncHttp. The response handler parses the body and rejects replies whose top-level id differs
 * from the instance's SID. It then fills name, type and the device block's fields, and reports the
 * filled instance or an error to the caller's callback. decodeXmlString turns markup and entities
 * in the friendly name into plain text.
 */
package tv.belsario.model.discovery.scanners.samsungmsf;

import android.text.Html;
import android.util.Log;

import androidx.annotation.VisibleForTesting;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 *
 * Fetches service information for a MSFServiceInstance
 *
 */
public class MSFFetcher {

    public static final String LOG_TAG = "MSFFetcher";

    public MSFFetcher() {
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Fetch service information
    //////////////////////////////////////////////////////////////////////////////////////

    public void cmdGetServiceInfo(final MSFServiceInstance si, final ICommandCallback<MSFServiceInstance> theCallback) {
        // Each call builds a fresh command, so no state is kept between fetches; the result
        // reaches the caller only through theCallback.
        new GetServiceInfoCommand(si).setRetries(2).execute(theCallback);
    }


    @VisibleForTesting
    public class GetServiceInfoCommand extends Command<MSFServiceInstance> {

        public MSFServiceInstance mServiceInstance;
        public String mServiceURL;

        public GetServiceInfoCommand(MSFServiceInstance si) {
            mServiceInstance = si;
            // The URL is read once here, so a later change to si.mServiceURL does not affect this
            // command's request.
            mServiceURL = si.mServiceURL;
        }

        @Override
        public void action(final ICommandCallback<MSFServiceInstance> theCallback) {
            Logger.v(LOG_TAG, "Fetching service data = " + mServiceURL);

            AsyncHttp.getInstance().getFast(mServiceURL, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    // A null body is not parsed at all and goes to onFailure through the else
                    // branch below.
                    if (responseBody != null) {
                        try {
                            // The body is decoded as UTF-8; this charset-name String constructor
                            // is what declares the UnsupportedEncodingException caught below.
                            String response = new String(responseBody, "UTF-8");
                            Logger.v(GetServiceInfoCommand.this.LOG_TAG, "response =" + response);

                            // Parse the response into JSON
                            JSONObject jroot = new JSONObject(response);
                            // getJSONObject throws JSONException when "device" is missing or not
                            // an object, so such a reply fails as "Unable to parse" before the ID
                            // check runs.
                            JSONObject jdevice = jroot.getJSONObject("device");

                            // FILTERING: fail if the response ID doesn't match the SID
                            if (!(jroot.optString("id")).isEmpty()) {
                                if (!mServiceInstance.mSID.equalsIgnoreCase(jroot.optString("id"))) {
                                    Logger.w(GetServiceInfoCommand.this.LOG_TAG, String.format("FILTERING: Received response with wrong SID! sid=%s, id=%s",
                                            mServiceInstance.mSID, jroot.optString("id")));
                                    if (theCallback != null) {
                                        theCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "ID mismatch"));
                                    }
                                    // Returning here leaves mServiceInstance unchanged by this
                                    // reply.
                                    return;
                                }
                            }

                            // Each field is written only when its key is present, so fields
                            // missing from the reply keep whatever the instance already held.
                            if (jroot.has("name")) {
                                String friendlyName = jroot.getString("name");
                                // The name may contain HTML entities. For example, "Living &amp;
                                // Room" is stored as "Living & Room".
                                mServiceInstance.mFriendlyName = decodeXmlString(friendlyName);
                            }
                            if (jroot.has("type")) {
                                mServiceInstance.mManufacturer = jroot.getString("type");
                            }
                            if (jdevice.has("modelName")) {
                                mServiceInstance.mModelName = jdevice.getString("modelName");
                            }
                            if (jdevice.has("model")) {
                                mServiceInstance.mModelNumber = jdevice.getString("model");
                            }
                            if (jdevice.has("id")) {
                                mServiceInstance.mDeviceID = jdevice.getString("id");
                            }
                            // udn is read after id, so when both keys are present mDeviceID ends
                            // up holding the udn value.
                            if (jdevice.has("udn")) {
                                mServiceInstance.mDeviceID = jdevice.getString("udn");
                            }
                            if (jdevice.has("ssid")) {
                                mServiceInstance.mWifiBSSID = jdevice.getString("ssid");
                            }
                            // The same wifiMac value is stored in both MAC fields.
                            if (jdevice.has("wifiMac")) {
                                mServiceInstance.mMACAddress = jdevice.getString("wifiMac");
                                mServiceInstance.mWifiMac = jdevice.getString("wifiMac");
                            }
                            if (jdevice.has("ip")) {
                                mServiceInstance.mInternalIP = jdevice.getString("ip");
                            }

                            // Runs after mInternalIP may have been set from "ip", so it sees this
                            // reply's IP when one was given.
                            mServiceInstance.setIPAsDeviceMapID();


                            theCallback.onSuccess(mServiceInstance);

                        } catch (UnsupportedEncodingException e) {
                            Logger.w(GetServiceInfoCommand.this.LOG_TAG, Log.getStackTraceString(e));
                            theCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Unable to decode MSF service info"));
                        } catch (JSONException e) {
                            Logger.w(GetServiceInfoCommand.this.LOG_TAG, Log.getStackTraceString(e));
                            theCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Unable to parse MSF service info"));
                        }
                    } else {
                        theCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Empty MSF service info response"));
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    // Uses the throwable's localized message when there is one, otherwise this
                    // fixed text; statusCode only goes to the log.
                    String errorMsg = "Unknown error getting MSF service info";
                    if (error != null) {
                        errorMsg = error.getLocalizedMessage();
                    }

                    Logger.v(GetServiceInfoCommand.this.LOG_TAG, "FAILED get to mVideoURL=" + mServiceURL + " with status=" + statusCode + " and error=" + errorMsg);
                    theCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", errorMsg));
                }
            });
        }

    }


    @VisibleForTesting
    public String decodeXmlString(String friendlyName) {
        // fromHtml parses tags as well as entities, and toString keeps only the text, so tags are
        // dropped and entities become characters.
        return Html.fromHtml(friendlyName).toString();
    }

}
