/*
 * Builds the webOS register request for PIN pairing and interprets the replies to it. getRequest
 * extends the base request with a register payload that holds a permission manifest and, when a
 * service ID is set and a saved key exists, the stored client key. handleJSONResponse takes the
 * base handler's IGNORE, FAILURE or SUCCESS result and refines it by reading the error text or the
 * payload. A registered reply stores the returned client key under the service ID, so setServiceID
 * must be called before the request is built for a key to be sent or saved.
 */
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * 
 *  This class is to initiate pairing with WebOS.
 *  {@link ConfirmPairingCommand} should follow this command to specify the pin and confirm the pair
 *
 */

public class CheckPairingCommand extends WSWebOSCommand<Boolean> {

	public static final String LOG_TAG = "CheckPairingCommand";

	/**
	 * While null, no stored key is looked up and a received client key is not saved.
	 */
	public String mServiceID = null;

	public CheckPairingCommand(ICommandCallback<Boolean> iCallback) {
		super(iCallback);
	}

	public void setServiceID(String iServiceID) {
		mServiceID = iServiceID;
	}

	@Override
	public JSONObject getRequest() {

		JSONObject aWSRequest = super.getRequest();

		JSONObject aPayload = new JSONObject();
		JSONObject aManifest = new JSONObject();
		JSONArray aPermissions = new JSONArray();

		try {
            aWSRequest.put("type", "register");
            

            aPayload.put("pairingType", "PIN");

            // A stored value of NONE, matched in any case, means no key was saved; any other value
            // is added to the payload as client-key.
            if (mServiceID != null) {
            	Logger.v(LOG_TAG, "Looking for saved client key for serviceID=" + mServiceID);
				String clientKey = BelsarioStorage.getWebOSPinKey(mServiceID);
				if (!clientKey.equalsIgnoreCase("NONE")) {
					Logger.v(LOG_TAG, "Found saved client key");
					aPayload.put("client-key", clientKey);
				}
				else {
					Logger.v(LOG_TAG, "Did not find client key =" + clientKey);
				}
			}
            
            aManifest.put("manifestVersion", "1");

			// Ten permissions are requested in the manifest.
			aPermissions.put("LAUNCH");
			aPermissions.put("LAUNCH_WEBAPP");
			aPermissions.put("APP_TO_APP");
			aPermissions.put("READ_INSTALLED_APPS");
			aPermissions.put("READ_RUNNING_APPS");
			aPermissions.put("CONTROL_INPUT_TEXT");
			aPermissions.put("CONTROL_MOUSE_AND_KEYBOARD");
			aPermissions.put("CONTROL_DISPLAY");
			aPermissions.put("CONTROL_INPUT_JOYSTICK");
			aPermissions.put("CONTROL_INPUT_TV");

			aManifest.put("permissions", aPermissions);
            aPayload.put("manifest", aManifest);

            aWSRequest.put("payload", aPayload);
            
		} catch (JSONException e) {

			// A JSON error reports failure to the callback and yields null in place of a request.
			onCommandFailure(
                    BelsarioError.newError(
                            "GENERIC_ERROR",
						e.getLocalizedMessage()));
            
			return null;
		}

		return aWSRequest;
    }

	@Override
	public WSCommandResponse handleJSONResponse(JSONObject iResponse) {
		
		WSCommandResponse aResponse = super.handleJSONResponse(false, false, iResponse);
		
		Logger.v(LOG_TAG, "In handleJSONResponse " + iResponse.toString());
		
		if(aResponse == WSCommandResponse.IGNORE) {
			
			return aResponse;
			
		}
		else if(aResponse == WSCommandResponse.FAILURE) {
			
			try {
				
				String aError = iResponse.getString("error"); //error
				// An already running registration is not a failure: onCommandSuccess gets (false,
				// false) and SUCCESS is returned, the same outcome as the PIN reply below.
				if (aError != null && aError.equalsIgnoreCase("409 register already in progress")) {
					
					Logger.v(LOG_TAG, "Registration already in progress!");
					onCommandSuccess(false, false);
					return WSCommandResponse.SUCCESS;
					
				}
				else if (aError != null && aError.equalsIgnoreCase("403 User denied access")) {
					
					// Denied access returns IGNORE without calling the callback.
					Logger.v(LOG_TAG, "Ignoring redundant message = " + aError);
					return WSCommandResponse.IGNORE;
					
				}
				else {
					
					Logger.v(LOG_TAG, "Got unknown error during confirm pairing");
					// Any other error text fails the callback and returns FAILURE.
					onCommandFailure(BelsarioError.newError("COMMAND_FAILED", "Unknown error during confirm pairing"));
					
					return WSCommandResponse.FAILURE;
					
				}
				
			} catch (JSONException e) {
				
				onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
				return WSCommandResponse.FAILURE;
			}
		
		}
		else if(aResponse == WSCommandResponse.SUCCESS) {
			
			try {
				
				// The payload is read before the type is checked, so a reply with no payload
				// throws and fails the command even if it would otherwise be ignored.
				JSONObject aPayload = iResponse.getJSONObject("payload"); //payload
				
				// All three values are compared case-insensitively; getString throws when a key is
				// absent, which lands in the catch below.
				if ( 	iResponse.getString("type").equalsIgnoreCase("response")
					&& 	aPayload.getString("returnValue").equalsIgnoreCase("true")
					&& 	aPayload.getString("pairingType").equalsIgnoreCase("PIN")) {
					
					Logger.v(LOG_TAG, "Got pairing response with pairingType = pin");
					onCommandSuccess(false, false);
					return WSCommandResponse.SUCCESS;
					
				}
				else if (iResponse.getString("type").equalsIgnoreCase("registered")) {
					
					// The client key is stored only when a service ID was set, and
					// onCommandSuccess then gets (true, true).
					String aClientKey = aPayload.getString("client-key");
					if (mServiceID != null) {
						BelsarioStorage.setWebOSPinKey(mServiceID, aClientKey);
					}
					Logger.v(LOG_TAG, "Already paired; saving client-key");
					onCommandSuccess(true, true);
					
					return WSCommandResponse.SUCCESS;
					
				}
				else {
					
					// Any other SUCCESS-classified message returns IGNORE and leaves the callback
					// untouched.
					return WSCommandResponse.IGNORE;
					
				}
				
			} catch (JSONException e) {
				
				// Parse errors fail the callback and return FAILURE.
				onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
				return WSCommandResponse.FAILURE;
			}

		}
		
		return aResponse;
	}
}
