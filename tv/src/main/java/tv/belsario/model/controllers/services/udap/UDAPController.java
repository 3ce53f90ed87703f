package tv.belsario.model.controllers.services.udap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/***
 * 
 * Communicate with a device that supports UDAP        
 */
public class UDAPController {

    /**
     * Log tag shared with DelayedOkCallback and RunOnUiCallback, which log under
     * UDAPController.TAG.
     */
    public static final String TAG = "pf";
    
    /**
     * Used both as the port in every URL from buildUrl and as the "port" value sent in the pairing
     * hello envelope.
     */
    private static final String PORT                 = "8080";
    private static final String PAIRING_PATH         = "/udap/api/pairing";
    private static final String DATA_PATH            = "/udap/api/data";
    private static final String EVENT_PATH           = "/udap/api/event";
    static final String COMMAND_PATH         = "/udap/api/command";

    private static final String ROAP_COMMAND_PATH    = "/roap/api/command/";
    
    private static final String TYPE_COMMAND = "command";
    private static final String TYPE_PAIRING = "pairing";
    private static final String TYPE_EVENT   = "event";
    
    private static final String APP_LIST_GET = "applist_get";
    
    /**
     * Store item id, sent URL-encoded as item_id when launching the app store.
     */
    private String itemId;
    /**
     * Supplies the host of every URL (getRealIP) and the id under which the pairing key is stored
     * (mBelsarioUniqueID).
     */
    private SSDPServiceInstance device;
    
    /**
     * Sets up a UDAPController instance to use to send messages to a device.
     * @param itemId Id of the item opened in the app store
     * @param device Device object that will handle the message
     */
    public UDAPController(String itemId, SSDPServiceInstance device) {
        this.itemId = itemId;
        this.device = device;
    }
    
    /**
     * Posts a CursorVisible event. Any HTTP success reports true, and every failure becomes a
     * GENERIC_ERROR whatever its status code.
     */
    private void setMouseCursorVisible(boolean visible, final ICommandCallback<Boolean> callback) {
        String url = buildUrl(EVENT_PATH);
        
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "UDAP/2.0");
        
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", "CursorVisible");
        map.put("value", visible ? "true" : "false");
        map.put("mode", "auto");
        
        String entity = buildEnvelope(TYPE_EVENT, map);
        
        AsyncHttp.getInstance().postXML(url, headers, entity, new AsyncHttpResponseHandler() {
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Logger.v(UDAPController.TAG, "setMouseCursorVisible Success");

                callback.onSuccess(true);
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Logger.v(UDAPController.TAG, "setMouseCursorVisible Failure");
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "UDAP error setting mouse cursor visibility"));
            }
        });
    }

    /**
     * Asks the device to show its pairing key on screen. The key itself comes back later through
     * cmdConfirmPairingKey.
     */
    private class ShowPairingKeyCommand extends Command<Boolean>  {
        /**
         * Sends a showKey pairing envelope. Success carries nothing beyond true; the response body
         * is not read.
         */
        @Override
        protected void action(final ICommandCallback<Boolean> callback) {
            String url = buildUrl(PAIRING_PATH);
            
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "UDAP/2.0");

            HashMap<String,String> formData = new HashMap<String,String>();
            formData.put("name",  "showKey");
            
            String entity = buildEnvelope(TYPE_PAIRING, formData);

            Logger.v(LOG_TAG, "ShowPairingKeyOnTV : " + entity);

            AsyncHttp.getInstance().postXML(url, headers, entity, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Logger.v(ShowPairingKeyCommand.this.LOG_TAG, "ShowPairingKeyOnTV Success");
                    callback.onSuccess(true);
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Logger.v(ShowPairingKeyCommand.this.LOG_TAG, "ShowPairingKeyOnTV Failure");
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "UDAP error show pairing key"));
                }
            });
        }            
    };    
    
    /**
     * A new command is built on each call, and its retry count is set to 2 before it executes.
     */
    public void showPairingKey(final ICommandCallback<Boolean> callback) {
        ShowPairingKeyCommand command = new ShowPairingKeyCommand();
        command.setRetries(2).execute(callback);
    }
    
    /**
     * The cursor is hidden first. KeyCodeCallback is handed the cursor result together with
     * keyCode and the caller's callback.
     */
    void sendKeyCode(int keyCode, final ICommandCallback<Boolean> callback) {
        setMouseCursorVisible(false, new KeyCodeCallback(this, keyCode, callback));
    }

    /**
     * Sends the hello pairing envelope with the key and PORT. There are three outcomes: accepted
     * gives true and stores the key, a 401 gives false, and any other failure gives an error.
     */
    private class ConfirmPairingCommand extends Command<Boolean> {
        private String pairingKey;
        
        ConfirmPairingCommand(String pairingKey) {
            this.pairingKey = pairingKey;
        }
        
        @Override
        protected void action(final ICommandCallback<Boolean> callback) {

            String msg = null;
            String url = null;

            url = buildUrl(PAIRING_PATH);
            
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "UDAP/2.0");

            Map<String,String> formData = new HashMap<String,String>();
            formData.put("name",  "hello");
            formData.put("value", pairingKey);
            formData.put("port",  UDAPController.PORT);
            msg = buildEnvelope(TYPE_PAIRING, formData);
            
            Logger.v(LOG_TAG, "ConfirmPairingKeyOnTV : " + msg);
                        
            AsyncHttp.getInstance().postXML(url, headers, msg, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Logger.v(ConfirmPairingCommand.this.LOG_TAG, "ConfirmPairingKeyOnTV Success");
                    // cmdCheckPairingKey reads this stored key on later calls, so it is saved only after the
                    // device accepts it.
                    BelsarioStorage.setNetCastPinKey(device.mBelsarioUniqueID, pairingKey);
                    callback.onSuccess(true);
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Logger.v(ConfirmPairingCommand.this.LOG_TAG, "ConfirmPairingKeyOnTV Failure");
                    // A 401 is reported as onSuccess(false) rather than as a failure, so callers
                    // tell a rejected key apart from a transport error by the value they receive.
                    if(statusCode == 401){
                        Logger.v(ConfirmPairingCommand.this.LOG_TAG, "Returning command success with NO");
                        callback.onSuccess(false);
                    }
                    else {
                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "UDAP error confirming pairing"));
                    }
                }
            });
        }
    };
    
    /**
     * Each call wraps the given key in its own command; retries are set to 2 before it executes.
     */
    public void cmdConfirmPairingKey(String pairingKey, final ICommandCallback<Boolean> callback) {
        ConfirmPairingCommand command = new ConfirmPairingCommand(pairingKey);
        command.setRetries(2).execute(callback);
    }
    
    /**
     * Posts a SearchCMDPlaySDPContent command with itemId to the ROAP path. The other fields are
     * fixed, and the empty ones produce empty elements such as <exec_id></exec_id>.
     */
    private class LaunchAppStoreCommand extends Command<Boolean> {
        
        @Override
        protected void action(final ICommandCallback<Boolean> callback) {
            
            String videoURL = buildUrl(UDAPController.ROAP_COMMAND_PATH);
            
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "UDAP/2.0");

            Map<String, String> map = new HashMap<String, String>();
            map.put("name",                   "SearchCMDPlaySDPContent");
            map.put("content_type",           "4");
            map.put("conts_exec_type",        "");
            map.put("conts_plex_type_flag",   "");
            map.put("conts_search_id",        "");
            map.put("conts_age",              "12");
            map.put("exec_id",                "");
            // The id is URL-encoded even though it goes into XML; for example "a b&c" is sent as
            // a+b%26c.
            map.put("item_id",                UDAPController.urlEncode(itemId));
            map.put("app_type",               "S");
            
            String msg = buildEnvelope(TYPE_COMMAND, map);
            
            Logger.v(LOG_TAG, "videoURL="+videoURL);
            Logger.v(LOG_TAG, "msg="+msg);

            AsyncHttp.getInstance().postXML(videoURL, headers, msg, new AsyncHttpResponseHandler() {
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "LaunchAppStore Success");
                    callback.onSuccess(true);
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Body and error are logged only when present, and the callback gets the same
                    // generic error either way.
                    if (responseBody != null) {
                        Logger.v(LaunchAppStoreCommand.this.LOG_TAG, new String(responseBody));    
                    }
                    if (error != null) {
                        Logger.v(LaunchAppStoreCommand.this.LOG_TAG, error.toString());
                    }
                    Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "LaunchAppStore Failure");
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "UDAP error launching app store"));
                }
            });
        }
    };

    public void cmdLaunchAppStore(final ICommandCallback<Boolean> callback) {
        LaunchAppStoreCommand command = new LaunchAppStoreCommand();
        command.setRetries(2).execute(callback);
    }

    /**
     * DelayedOkCallback forwards a failure at once. On success it schedules a DelayedOkTask after
     * 1000 ms, and that task holds this callback.
     */
    public void confirmAppInstall(final ICommandCallback<Boolean> callback) {
        Logger.v(TAG, "Sending first OK ...");
        sendKeyCode(20, new DelayedOkCallback(this, callback));
    }

    /**
     * Wraps the key code as a HandleKeyInput command; keyCode 20 gives <value>20</value>.
     */
    String buildKeyInputMessage(int keyCode) {
        String value = String.valueOf(keyCode);
        
        Map<String, String> map = new HashMap<String, String>();
        map.put("name",  "HandleKeyInput");
        map.put("value", value);
        
        return buildEnvelope(TYPE_COMMAND, map);
    }
    
    /**
     * Elements follow HashMap iteration order, not the order of the put calls. Example: type
     * "pairing" with name=showKey gives <?xml version="1.0" encoding="utf-8"?><envelope><api
     * type="pairing"><name>showKey</name></api></envelope>.
     */
    private String buildEnvelope(String apiType, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        
        // header
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<envelope>");
        sb.append("<api type=\"").append(apiType).append("\">");
        
        for(Map.Entry<String, String> map : params.entrySet()) {
            String prop = map.getKey();
            String value = map.getValue();
            
            sb.append(buildElement(prop, value));
        }
        
        // footer
        sb.append("</api>");
        sb.append("</envelope>");
        
        return sb.toString();
    }
    
    /**
     * Produces <name>value</name>. A null value is appended by StringBuilder as the text null.
     */
    private String buildElement(String name, String value) {
        StringBuilder sb = new StringBuilder();
        
            sb.append("<")
                .append(name)
                .append(">")
                    .append(value)
                .append("</")
                .append(name)
                .append(">");
    
        return sb.toString();        
    }

    String buildUrl(String path) {
        return buildUrl(path, null);
    }
    
    private String buildUrl(String path, String target) {
        return buildUrl(path, target, null);
    }
    
    private String buildUrl(String path, String target, String type) {
        return buildUrl(path, target, type, null, null);
    }
    
    /**
     * A query is added only when target is non-null. Type, index and number are appended only
     * inside that branch, so without a target they are dropped.
     */
    private String buildUrl(String path, String target, String type, String index, String number) {
        StringBuilder sb = new StringBuilder();
            
        sb.append("http://");
        sb.append(device.getRealIP());
        sb.append(":");
        sb.append(PORT);
        sb.append(path);
        
        if(target != null) {
            sb.append("?target=");
            sb.append(target);
            
            if(type != null) {
                sb.append("&type=");
                sb.append(type);
            }
            
            if(index != null) {
                sb.append("&index=");
                sb.append(index);
            }
            
            if(number != null) {
                sb.append("&number=");
                sb.append(number);
            }
        }
        
        return sb.toString();
    }

    /**
     * Encodes with UTF-8. In the exception branch it prints the trace and returns null.
     */
    private static String urlEncode(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The key is looked up by device.mBelsarioUniqueID, the same id ConfirmPairingCommand stores
     * it under.
     */
    public void cmdCheckPairingKey(final ICommandCallback<Boolean> callback) {
        String pairingKey = BelsarioStorage.getNetCastPinKey(device.mBelsarioUniqueID);
        
        // "NONE" means no key is stored for this device (getNetCastPinKey never returns null)
        // In that case the key is only shown on the TV and false is reported, so the caller
        // has to obtain the key and call cmdConfirmPairingKey.
        if(pairingKey.equalsIgnoreCase("NONE")) {
            showPairingKey(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                    callback.onSuccess(false);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    callback.onFailure(error);
                }
            });
        }
        else {
            // A stored key is sent again. The callback gets true if it is accepted, false on a 401
            // and an error otherwise, and an accepted key is written to storage again.
            cmdConfirmPairingKey(pairingKey, callback);
        }
    }
}
