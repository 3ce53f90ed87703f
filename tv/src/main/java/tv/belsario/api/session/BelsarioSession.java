package tv.belsario.api.session;

import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;

/**
 * The session with the connected screen: its screen, the client of its video and the manager of
 * its app events. BelsarioSessionManager makes one when a screen connects and tears it down when
 * the screen is no longer connected.
 */
public class BelsarioSession {

    private final BelsarioScreen mBelsarioScreen;
    private final BelsarioEventManager mBelsarioEventManager;
    private final ScreenVideoClient mVideoClient;

    BelsarioSession(DeviceInstance device) {
        mBelsarioScreen = new BelsarioScreen(device);
        mBelsarioEventManager = new BelsarioEventManager(device.mDeviceController);
        mVideoClient = new ScreenVideoClient(CurrentVideoModel.getInstance());
    }

    public VideoClient getVideoClient() {
        return mVideoClient;
    }

    public BelsarioScreen getBelsarioScreen() {
        return mBelsarioScreen;
    }

    public BelsarioEventManager getBelsarioEventManager() {
        return mBelsarioEventManager;
    }

    void tearDown() {
        mVideoClient.tearDown();
        mBelsarioEventManager.tearDown();
    }

    /**
     * Drives the current video through the video model, which sends the commands to the connected
     * device's sync channel, and follows the status messages that the model passes on.
     */
    private static final class ScreenVideoClient implements VideoClient, SyncMessageEmitter.SyncMessageReceiver {

        private final CurrentVideoModel mVideoModel;
        private final CopyOnWriteArraySet<VideoStatusListener> mListeners = new CopyOnWriteArraySet<>();
        private volatile VideoStatus mVideoStatus = new VideoStatus();

        ScreenVideoClient(CurrentVideoModel videoModel) {
            mVideoModel = videoModel;
            mVideoModel.addReceiver(this);
        }

        void tearDown() {
            mVideoModel.removeReceiver(this);
            mListeners.clear();
        }

        @Override
        public void play() {
            mVideoModel.play();
        }

        @Override
        public void pause() {
            mVideoModel.pause();
        }

        @Override
        public void stop() {
            mVideoModel.stop();
        }

        @Override
        public void seek(long position) {
            mVideoModel.seek(position);
        }

        @Override
        public VideoStatus getVideoStatus() {
            return mVideoStatus;
        }

        @Override
        public void addVideoStatusListener(VideoStatusListener listener) {
            mListeners.add(listener);
        }

        @Override
        public void removeVideoStatusListener(VideoStatusListener listener) {
            mListeners.remove(listener);
        }

        /**
         * Listeners hear each status on the thread that the model passes it on, the UI thread.
         */
        @Override
        public void onReceive(SyncMessage message) {
            VideoStatus videoStatus = VideoStatusHelper.toVideoStatus(message, mVideoStatus);
            if (videoStatus != null) {
                mVideoStatus = videoStatus;
                for (VideoStatusListener listener : mListeners) {
                    listener.onVideoStatusUpdated(videoStatus);
                }
            }
        }
    }
}
