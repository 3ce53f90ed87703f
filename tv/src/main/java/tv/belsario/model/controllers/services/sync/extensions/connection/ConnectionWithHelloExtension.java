/*
 * Adds a hello handshake on top of the wrapped client's connect. Once the channel reports success,
 * a SyncCheckHelloCommand wrapped in a retrying MetaCommand must see a message before the status
 * becomes CONNECTED and the caller hears of success. The connection status is kept in this
 * instance instead of being delegated. mHelloCmd and mConnectionCallback are shared between
 * connect, disconnect and onReceive. Each new connect or disconnect cancels a handshake still in
 * flight. Incoming hello requests are answered, and an olleh while connected ends the connection.
 */
package tv.belsario.model.controllers.services.sync.extensions.connection;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.model.controllers.services.sync.factory.SyncClientFactory;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.OllehMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.MetaCommand;
import tv.belsario.utils.BelsarioError;

/**
 * Make SyncClient a connection, with retry built-in
 *
 */
public class ConnectionWithHelloExtension extends BaseSyncClientExtension {

    /**
     * Non-null only while a handshake is running; it is cleared on success, on failure and on
     * disconnect.
     */
    public MetaCommand mHelloCmd;
    /**
     * Overall hello time limit for a first connect; reconnects use the factory's reconnection
     * timeout instead.
     */
    public long mConnectionHelloTimeout;

    public ConnectionWithHelloExtension(BaseSyncClient extendedClient) {
        super(extendedClient);
    }

    public ConnectionWithHelloExtension(BaseSyncClient extendedClient, long helloTimeout) {
        this(extendedClient);
        // Overwrites the default that extend() set during super(extendedClient).
        mConnectionHelloTimeout = helloTimeout;
    }

    /**
     * Sets the default hello timeout and the initial connection status
     *
     */
    @Override
    public void extend() {
        mConnectionHelloTimeout = SyncClientFactory.CONNECT_DEFAULT_TIMEOUT;
        // Set on this instance, because getConnectionStatus below reads this field and does not
        // ask the wrapped client.
        mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
    }

    // -------------------------------------------------------------------------
    // Connection Operations
    // -------------------------------------------------------------------------

    @Override
    public void connect(SyncChannelConfig syncConfig,
                        String deviceDescription,
                        final boolean reconnecting,
                        final IChannelProvider.IChannelStatusCallback callback) {

        // Cancel any existing hello command (if the first one failed)
        if (mHelloCmd != null) {
            // Cancelling keeps a late result from an earlier attempt from changing the status or
            // firing an old callback.
            mHelloCmd.cancel();
            mHelloCmd = null;
        }

        // Switch status to CONNECTING until the hello check completes
        mConnectionCallback = callback;
        mConnectionStatus = SyncConnectionStatus.CONNECTING;

        // This callback goes to the wrapped client, so the caller's callback sees success only
        // after the hello check passes.
        IChannelProvider.IChannelStatusCallback status = new IChannelProvider.IChannelStatusCallback() {

            @Override
            public void onConnectionSuccess() {
                // If connection is successful, send a hello msg
                SyncCheckHelloCommand helloCommand = new SyncCheckHelloCommand(ConnectionWithHelloExtension.this);
                // Time to wait for the Hello action to complete
                helloCommand.setTimeout(5000L);
                mHelloCmd = new MetaCommand(helloCommand);

                // A reconnect uses SyncClientFactory.RECONNECTION_TIMEOUT; a fresh connect uses
                // mConnectionHelloTimeout.
                if (reconnecting) {
                    mHelloCmd.setTimeout(SyncClientFactory.RECONNECTION_TIMEOUT)
                            .setRetries(100);
                } else {
                    mHelloCmd.setTimeout(mConnectionHelloTimeout)
                            .setRetries(100);
                }

                mHelloCmd.execute(new ICommandCallback<Boolean>() {

                    // If hello successful, notify onConnectionSuccess
                    @Override
                    public void onSuccess(Boolean value) {
                        mConnectionStatus = SyncConnectionStatus.CONNECTED;
                        log();

                        // Clear old command
                        mHelloCmd = null;
                        // The hello result goes to the callback passed into this connect call,
                        // whereas the channel failures below go to mConnectionCallback.
                        callback.onConnectionSuccess();
                    }

                    // If hello failed, no point proceeding
                    @Override
                    public void onFailure(BelsarioError error) {
                        mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
                        log();

                        // Clear old commad
                        mHelloCmd = null;
                        callback.onConnectionFailure(error);
                    }
                });
            }

            // In case connection failed, return a connection failure
            @Override
            public void onConnectionFailure(BelsarioError error) {
                mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
                log();

                mConnectionCallback.onConnectionFailure(error);
            }

            // In case we get disconnected for some reason
            @Override
            public void onDisconnection(BelsarioError error) {
                // A dropped channel is reported to the caller as a connection failure, not as a
                // disconnection.
                mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
                log();

                mConnectionCallback.onConnectionFailure(error);
            }
        };

        mExtendedClient.connect(syncConfig, deviceDescription, reconnecting, status);
    }

    @Override
    public SyncConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    /**
     * Status is set to NOT_CONNECTED and any pending handshake is cancelled before the wrapped
     * client disconnects, so a hello result that arrives late cannot mark the client connected.
     */
    @Override
    public void disconnect() {
        mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
        log();

        if (mHelloCmd != null) {
            mHelloCmd.cancel();
            mHelloCmd = null;
        }

        super.disconnect();

    }

    // -------------------------------------------------------------------------
    // SyncMessage Receiver Implementation
    // -------------------------------------------------------------------------

    @Override
    public void onReceive(SyncMessage message) {

        // Runs the base receive path, including the beforeOnReceive check, before the hello and
        // olleh handling.
        super.onReceive(message);

        // If we receive a hello from the device, respond
        if (message.getClass().equals(HelloMessage.class)
                && message.getType().equalsIgnoreCase("req")) {
            hello("rsp");
        }

        // If we receive an olleh from the device, disconnect
        if (message.getClass().equals(OllehMessage.class)) {
            // An olleh that arrives while the status is CONNECTING or NOT_CONNECTED is ignored
            // here.
            if (mConnectionStatus == SyncConnectionStatus.CONNECTED) {
                // disconnect() runs first, so the status is already NOT_CONNECTED when the
                // callback fires.
                disconnect();
                mConnectionCallback.onDisconnection(BelsarioError.newError(
                        "SCREEN_EXIT_WITH_OLLEH",
                        "Device sent olleh"));
            }
        }
    }

}
