/*
 * Sends the PIN as an ssap pairing/setPin request and reads the replies until the device reports
 * the registration. The first successful response only acknowledges the PIN and is ignored; the
 * later registered message carries the client key, which is stored under the service ID before the
 * callback gets (true, true). A 500 Application error means the PIN was rejected and is reported
 * through onCommandSuccess with (false, false) rather than as a failure.
 */
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * 
 * This class is to confirm the pairing with a pin. It should be called after {@link CheckPairingCommand}
 *
 */

public class ConfirmPairingCommand extends WSWebOSCommand<Boolean> {
	
	public static final String LOG_TAG = "ConfirmPairingCommand";

    public String mPin;
    /**
     * Used as the storage key for the received client key; set it with setServiceID before the
     * registered reply is handled.
     */
    public String mServiceID = null;

	public ConfirmPairingCommand(String iPin, ICommandCallback<Boolean> iCallback) {
		super(iCallback);
        mPin = iPin;
	}

	public void setServiceID(String iServiceID) {
		mServiceID = iServiceID;
	}

	@Override
	public JSONObject getRequest() {
		
		JSONObject aWSRequest = super.getRequest();
		
		JSONObject aPayload = new JSONObject();
		
		try {
			aWSRequest.put("type", "request");
			aWSRequest.put("uri", "ssap://pairing/setPin");
			
			aPayload.put("pin", mPin);
			
			aWSRequest.put("payload", aPayload);
            
		} catch (JSONException e) {
			
			// A JSON error fails the callback and yields null in place of a request.
			onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
            
			return null;
		}
		
		return aWSRequest;
	}

	@Override
	public WSCommandResponse handleJSONResponse(JSONObject iResponse) {
		
		Logger.v(LOG_TAG, "In handleJSONResponse " + iResponse.toString());
		
		WSCommandResponse aResponse = super.handleJSONResponse(true, false, iResponse);
		
		if (aResponse == WSCommandResponse.IGNORE) {
			return aResponse;
		}
		else if(aResponse == WSCommandResponse.FAILURE) {
			try {
                String aError = iResponse.getString("error");
                // A rejected PIN is a handled outcome: the callback gets success with (false,
                // false) and SUCCESS is returned.
                if (aError != null && aError.equalsIgnoreCase("500 Application error")) {
                	
                    Logger.v(LOG_TAG,"Pin entry failed");
                    onCommandSuccess(false, false);
                    return WSCommandResponse.SUCCESS;
                    
                }
                else if (aError != null && aError.equalsIgnoreCase("403 User denied access")) {
					
                	// Denied access returns IGNORE and leaves the callback untouched.
                	Logger.v(LOG_TAG, "Ignoring redundant message - " + aError);
					return WSCommandResponse.IGNORE;
					
				}
                else {
                	
                    // Any other error text fails the callback and returns FAILURE.
                    Logger.v(LOG_TAG, "Got unknown error during confirm pairing");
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
				
				// The payload is read first, so a reply without one throws and fails the command.
				JSONObject aPayload = iResponse.getJSONObject("payload"); //payload
                // The acknowledgement of the PIN returns IGNORE; the command completes only on the
                // registered message.
                if ( (iResponse.getString("type").equalsIgnoreCase("response")) && (aPayload.getString("returnValue").equalsIgnoreCase("true")) ) {
                	
					Logger.v(LOG_TAG, "[Confirm Pairing] : got success response to send pin");
					return WSCommandResponse.IGNORE;
					
                }
				else if (iResponse.getString("type").equalsIgnoreCase("registered")) {

					String aClientKey = aPayload.getString("client-key");
					BelsarioStorage.setWebOSPinKey(mServiceID, aClientKey);
					Logger.v(LOG_TAG, "[Confirm Pairing] : paired successfully; saving client-key with serviceId=" + mServiceID);
					onCommandSuccess(true, true);
					return WSCommandResponse.SUCCESS;
					
				}
				else {
					
					// Any other SUCCESS-classified message returns IGNORE without calling the
					// callback.
					return WSCommandResponse.IGNORE;
					
				}
				
			} catch (JSONException e) {
				// Parse errors report the failure to the callback and return FAILURE.
				onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
				return WSCommandResponse.FAILURE;
			}
			
		}
		
		return aResponse;
	}
}
