/*
 * Bridges the HTTP request's outcome to the command callback stored on the KeyCodeCallback, so
 * callers of the key send see only true or an error.
 */
package tv.belsario.model.controllers.services.udap;

import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Maps the HTTP result onto KeyCodeCallback's callback. The status code and body are ignored, and
 * every failure becomes a GENERIC_ERROR.
 */
class VirtualKeyResponseHandler extends AsyncHttpResponseHandler {
    /**
     * Only its callback field is read; the handler keeps no state of its own.
     */
    final KeyCodeCallback keyCodeCallback;

    VirtualKeyResponseHandler(KeyCodeCallback keyCodeCallback) {
        this.keyCodeCallback = keyCodeCallback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        Logger.v(UDAPController.TAG, "sendVirtualKeyCode Success");
        keyCodeCallback.callback.onSuccess(true);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Logger.v(UDAPController.TAG, "sendVirtualKeyCode Failure");
        // The Throwable is not passed on, so a network fault and a rejected key look the same to
        // the caller.
        keyCodeCallback.callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "UDAP error sending virtual key code"));
    }
}
