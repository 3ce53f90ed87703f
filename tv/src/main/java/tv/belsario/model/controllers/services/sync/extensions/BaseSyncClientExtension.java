/*
 * Wraps another BaseSyncClient and forwards most calls straight to it, so extensions can be
 * stacked around a base client. The constructor registers this instance as a receiver on the
 * wrapped client and then runs the extend() hook. start, play, pause, seek and stop first ask a
 * before* hook, which returns true by default; a subclass returns false to keep that call from
 * reaching the wrapped client. Incoming messages go through beforeOnReceive in the same way.
 * getBaseClient and logExtensionsStack walk nested extensions down to the innermost client that is
 * not an extension.
 */
package tv.belsario.model.controllers.services.sync.extensions;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class BaseSyncClientExtension extends BaseSyncClient {

	/**
	 * The client this extension decorates, which may itself be another extension.
	 */
	@VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public BaseSyncClient mExtendedClient;

	public BaseSyncClientExtension(BaseSyncClient extendedClient) {
		this.mExtendedClient = extendedClient;
		// Registering here lets messages that the wrapped client hands to its receivers reach this
		// extension's onReceive.
		extendedClient.addReceiver(this);
		// extend() runs inside the constructor, before a subclass constructor body. So in
		// ConnectionWithHelloExtension(client, 3000) the default timeout set in extend() is
		// replaced by 3000 afterwards.
		extend();
	}

    /**
     * Recurses through the chain: if A wraps B and B wraps base C, A.getBaseClient() calls
     * B.getBaseClient(), which returns C.
     */
    public BaseSyncClient getBaseClient() {
        if (mExtendedClient instanceof BaseSyncClientExtension) {
            return ((BaseSyncClientExtension) mExtendedClient).getBaseClient();
        }

        return mExtendedClient;
    }

    /**
     * Logs this extension, then recurses, so the stack prints from outermost to innermost and ends
     * with the base client's class name.
     */
    public void logExtensionsStack() {
        Logger.v("BaseSyncClient", String.format("[Sync Extension] %s", this.getClass().getSimpleName()));

        if (mExtendedClient instanceof BaseSyncClientExtension) {
            ((BaseSyncClientExtension) mExtendedClient).logExtensionsStack();
        } else {
            Logger.v("BaseSyncClient", String.format("[Sync Base] %s", mExtendedClient.getClass().getSimpleName()));
        }

    }
	/**
	 * Hook for subclasses to set up their own state; called once, from the constructor.
	 */
	public void extend() { }

	@Override
	public void connect(SyncChannelConfig syncConfig, String channelId, boolean reconnecting, final IChannelProvider.IChannelStatusCallback callback) {
		mExtendedClient.connect(syncConfig, channelId, reconnecting, callback);
	}

    @Override
    public void disconnect() {
        mExtendedClient.disconnect();
    }

	/**
	 * Delegated unless a subclass tracks its own status.
	 */
	@Override
	public SyncConnectionStatus getConnectionStatus() {
		return mExtendedClient.getConnectionStatus();
	}

	@Override
	public void send(SyncMessage message, ICommandCallback callback) {
		mExtendedClient.send(message, callback);
	}

    @Override
    public void launchApplet(String deepLink) { mExtendedClient.launchApplet(deepLink); }

	/**
	 * Returning false swallows start, so neither the wrapped client nor anything below it sees the
	 * call; the other before* hooks work the same way.
	 */
	public boolean beforeStart(VideoInfo videoInfo, long positionMS) {
		return true;
	}

	@Override
	public void start(VideoInfo videoInfo, long positionMS) {
		if (beforeStart(videoInfo, positionMS))
			mExtendedClient.start(videoInfo, positionMS);
	}

	public boolean beforePlay(VideoInfo videoInfo) {
	    return true;
	}

	@Override
	public void play(VideoInfo videoInfo) {
		if (beforePlay(videoInfo))
			mExtendedClient.play(videoInfo);
	}

	public boolean beforePause(VideoInfo videoInfo) {
	    return true;
	}

	@Override
	public void pause(VideoInfo videoInfo) {
		if (beforePause(videoInfo))
			mExtendedClient.pause(videoInfo);
	}

	public boolean beforeSeek(VideoInfo videoInfo, long positionMS) {
	    return true;
	}

	@Override
	public void seek(VideoInfo videoInfo, long positionMS) {
		if (beforeSeek(videoInfo, positionMS))
			mExtendedClient.seek(videoInfo, positionMS);
	}

    public boolean beforeStop(VideoInfo videoInfo, String error) {
        return true;
    }

	@Override
	public void stop(VideoInfo videoInfo, String error) {
		if (beforeStop(videoInfo, error))
			mExtendedClient.stop(videoInfo, error);
	}

    @Override
    public boolean isVideoPlaying() {
        return mExtendedClient.isVideoPlaying();
    }

	@Override
	public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> activeTracks) {
		mExtendedClient.setActiveTracks(videoInfo, activeTracks);
	}

	@Override
	public VideoTrackStatus getTrackStatus() {
		return mExtendedClient.getTrackStatus();
	}

	@Override
	public void exit(String reason) {
		mExtendedClient.exit(reason);
	}

	@Override
	public void hello(String type) {
		mExtendedClient.hello(type);
	}

    @Override
    public void sendEventWithName(@NonNull String name, @NonNull JSONObject data) {
        mExtendedClient.sendEventWithName(name, data);
    }

    @Override
	public long getTimeSinceLastMessage() {
		return mExtendedClient.getTimeSinceLastMessage();
	}

	@Override
	public void setTimeSinceLastMessage(Date d) {
		mExtendedClient.setTimeSinceLastMessage(d);
	}

	public boolean beforeOnReceive(SyncMessage message) {
	    return true;
    }

	@Override
	public void onReceive(SyncMessage message) {
		if (beforeOnReceive(message)) {
            // Calls BaseSyncClient's own handling on this instance, not mExtendedClient, because
            // the message already came from the wrapped client as its receiver.
            super.onReceive(message);
        }
	}

	@Override
	public IChannelProvider.IChannelStatusCallback getConnectionCallback() {
		return mExtendedClient.getConnectionCallback();
	}

	@Override
	public SyncChannelConfig getSyncChannelConfig() {
		return mExtendedClient.getSyncChannelConfig();
	}

	@Override
	public BaseChannel getSyncChannel() {
		return mExtendedClient.getSyncChannel();
	}

	@Override
	public String getSyncChannelId() {
		return mExtendedClient.getSyncChannelId();
	}

	@Override
	public String getSyncChannelAlias() {
		return mExtendedClient.getSyncChannelAlias();
	}

}
