package tv.belsario.model.controllers.services.rendezvous;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.environment.ServiceAddresses;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Leaves a rendezvous at the cloud RSVP service before a web app is launched on a device that
 * cannot pass it launch parameters: the app reads it back when it starts, to learn which app and
 * applet it runs and the device id whose sync channel it joins. POSTs
 * {"appId", "applet", "deviceType", "deviceId"} to {rsvpService}/rsvp; a 2xx answer sets it.
 */
public class RSVP {

    public static final String LOG_TAG = "RSVP";

    /**
     * appletInfo may be null, and is then left out.
     */
    public void cmdSetRSVP(String appId, String appletInfo, String deviceType, String deviceUniqueId,
                           final ICommandCallback<Boolean> callback) {
        JSONObject rsvp = new JSONObject();
        try {
            rsvp.put("appId", appId);
            rsvp.put("applet", appletInfo);
            rsvp.put("deviceType", deviceType);
            rsvp.put("deviceId", deviceUniqueId);
        } catch (JSONException e) {
            callback.onFailure(BelsarioError.newError("BAD_ARGS", e.getLocalizedMessage()));
            return;
        }

        AsyncHttp.getInstance().postJSON(ServiceAddresses.rsvpService() + "/rsvp", null, rsvp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Logger.v(LOG_TAG, "RSVP set for device " + deviceUniqueId);
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Could not set RSVP: "
                        + (error != null ? error.getLocalizedMessage() : statusCode)));
            }
        });
    }
}
