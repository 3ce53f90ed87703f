/*
 * Ends an ECP check by reporting the handler's service to its callback, so success and failure of
 * the query give the same result.
 */
package tv.belsario.repackaged;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

class EcpCheckCallback implements ICommandCallback<Boolean> {

    final ServiceInfoResponseHandler handler;
    EcpCheckCallback(ServiceInfoResponseHandler handler){
        this.handler = handler;
    }

    @Override
    public void onSuccess(Boolean result) {
        handler.callback.onSuccess(handler.command.service);
    }

    @Override
    public void onFailure(BelsarioError error) {
        handler.callback.onSuccess(handler.command.service);
    }
}
