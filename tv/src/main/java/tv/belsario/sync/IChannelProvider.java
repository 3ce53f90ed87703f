package tv.belsario.sync;

import tv.belsario.utils.BelsarioError;

/**
 * A provider of sync channels. It only names the callback through which a channel, or a sync
 * client over one, reports its connection.
 */
public interface IChannelProvider {

    interface IChannelStatusCallback {
        void onConnectionSuccess();

        void onConnectionFailure(BelsarioError error);

        /**
         * The connection ended after it had succeeded.
         */
        void onDisconnection(BelsarioError error);
    }
}
