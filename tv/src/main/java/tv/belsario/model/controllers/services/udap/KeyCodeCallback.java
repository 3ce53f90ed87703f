package tv.belsario.model.controllers.services.udap;

import java.util.HashMap;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Receives the result of hiding the cursor, then sends the key code as a HandleKeyInput command;
 * VirtualKeyResponseHandler hands that result to callback. A cursor failure ends there.
 */
class KeyCodeCallback implements ICommandCallback<Boolean> {
    final UDAPController owner;
    final int keyCode;
    final ICommandCallback<Boolean> callback;

    KeyCodeCallback(UDAPController owner, int keyCode, ICommandCallback<Boolean> callback) {
        this.owner = owner;
        this.keyCode = keyCode;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Boolean cursorHidden) {
        Logger.v(UDAPController.TAG, "sendVirtualKeyCode " + keyCode);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "UDAP/2.0");

        AsyncHttp.getInstance().postXML(owner.buildUrl(UDAPController.COMMAND_PATH), headers,
                owner.buildKeyInputMessage(keyCode), new VirtualKeyResponseHandler(this));
    }

    @Override
    public void onFailure(BelsarioError error) {
        callback.onFailure(error);
    }
}
