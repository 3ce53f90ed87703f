package tv.belsario.model.controllers.devices.base;

import tv.belsario.utils.BelsarioError;

/**
 * Launching the receiver app on a device and connecting to it.
 */
public interface IAppConnectionController {

    /**
     * Progress, then exactly one of success or failure; a disconnection may follow a success.
     */
    interface IAppConnectionCallback {

        void onProgressUpdate(int step, String message, int totalSteps);

        void onConnectionSuccess();

        void onConnectionFailure(BelsarioError error);

        void onDisconnection(BelsarioError error);
    }
}
