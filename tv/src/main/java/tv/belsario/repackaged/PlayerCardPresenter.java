/*
 * Drives the player card step. On start it shows a card from the card source, unless no video is
 * current or config suppresses it. It finishes the step on stop, on a route change away from the
 * player, or when the user stops playback. While in the state it listens for device, video info
 * and route broadcasts, and for sync messages through a weak wrapper. Button handlers forward
 * play, pause, seek, captions and audio track actions to the session or the connected device.
 */
package tv.belsario.repackaged;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class PlayerCardPresenter extends BaseStep implements PlayerCardContract.PlayerCardPresenter, SyncMessageEmitter.SyncMessageReceiver {

    /**
     * Weak wrapper added to the session's sync emitter in onEnterState and removed in onExitState;
     * the same instance must be kept so that removal matches.
     */
    private SyncMessageEmitter.SyncMessageReceiver receiver;

    public PlayerCardPresenter(StateManager stateManager) {
        super(stateManager);
    }

    // dismiss card if device is not connected for any reason
    private void failIfNoDevice() {
        if (SessionStateManager.getInstance().getActiveSession() == null) {
            onFailure();
        }
    }

    private void onVideoInfoUpdated() {
        // Only a held card is refreshed; it is cast to the view contract.
        if (card != null) {
            ((PlayerCardContract.PlayerCardView)card).refresh();
        }
    }

    private void onRouteChanged() {
        final RouteType newRoute = SessionStateManager.getInstance().getRouteType();

        Logger.d(tag, "Route updated to " + newRoute);

        if (newRoute != RouteType.PLAYER) {
            // if route doesn't return to player, we can't do much, so
            // we'll gracefully finish.
            ownsCard = false;
            onFinish();
        }
    }

    private boolean shouldShowPlayerCard() {

        // Display the player card if the current video is not null
        ActiveApp currentVideo = SessionManager.getInstance().getCurrentVideo();
        if (currentVideo == null) {
            Logger.d(tag, "Current video is null, so not showing the player card");
            return false;
        }

        // The flag is looked up with the video's live flag as the second argument. Only the exact
        // value "yes" suppresses the card; null or any other value shows it.
        String shouldSuppressPlayerCard = CardManager.getConfig().getStringFlag("shouldSuppressPlayerCard", currentVideo.isLive());
        if (( shouldSuppressPlayerCard != null && shouldSuppressPlayerCard.equals("yes")) ) {
            return false;
        }

        return true;
    }

    @Override
    protected boolean show() {
        // The base show() returns false when a card is already held, so no second card is
        // requested.
        if (!super.show()) return false;

        // A suppressed card ends the step but still returns true, since the show request was
        // handled.
        if (!shouldShowPlayerCard()) {
            onFinish();
            return true;
        }
        card = CardManager.getCardSource().requestCard(this);

        // A null card means the source supplied none, so the step fails.
        if (card == null) {
            onFailure();
            return false;
        }
        return true;
    }

    @Override
    public boolean start() {
        if (!super.start()) return false;


        // The result of show() is ignored; start reports success whenever the base start accepts.
        show();
        return true;
    }

    @Override
    public boolean stop() {
        if (!super.stop()) return false;

        onFinish();
        return true;
    }

    @Override
    protected void onEnterState() {
        super.onEnterState();

        // Each of the three receivers only forwards to one handler on this presenter; they are
        // registered through the base step's registerReceiver.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                failIfNoDevice();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                onVideoInfoUpdated();
            }
        }, new IntentFilter("tv.belsario.action.CURRENT_VIDEO_INFO_UPDATED"));

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                onRouteChanged();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_ROUTE_STATE_CHANGED"));

        // The emitter holds only the weak wrapper, so it does not keep this presenter reachable,
        // and messages are delivered on the UI thread.
        receiver = new WeakSyncReceiver(this);
        SyncMessageEmitter sme = SessionManager.getInstance();
        sme.addReceiver(receiver);
    }

    @Override
    protected void onExitState() {
        super.onExitState();

        SyncMessageEmitter sme = SessionManager.getInstance();
        sme.removeReceiver(receiver);
    }




    @Override
    public void onReceive(SyncMessage message) {
        Logger.v(tag, "Status: " + (message != null ? message.getStatus() : "NULL"));
    }

    // Over-ride methods

    @Override
    protected boolean canEnter(StateManager stateManager) {
        if (!super.canEnter(stateManager)) return false;
        // Coming back from audio track selection enters normally; any other previous step finishes
        // the step, yet entry is still allowed.
        if( this.currentStep instanceof AudioTrackSelectionState) return true;

        // if we are coming from anywhere else
        onFinish();
        return true;
    }

    // Routing Methods

    @Override
    public void onChangeDevice(ActiveApp videoInfo, long position) {
        Logger.d(tag, "Change device clicked");

    }

    // Playback Methods
    @Override
    public void onPlayClicked() {

        Logger.d(tag, "Play button clicked");
        SessionManager.getInstance().play();
    }

    @Override
    public void onPauseClicked() {

        Logger.d(tag, "Pause button clicked");
        SessionManager.getInstance().pause();
    }

    @Override
    public void onStopClicked() {
        Logger.d(tag, "Stop button clicked");
        // Switches to content browsing and clears ownsCard before stopping the session with reason
        // stop_by_user and then finishing the step.
        SessionStateManager.getInstance().setMode("content-browsing");
        ownsCard = false;

        SessionManager.getInstance().stop("stop_by_user");

        onFinish();
    }

    @Override
    public void onCaptionsToggled(boolean enable) {
        Logger.d(tag, "Closed captions button clicked" + ": enable captions = " + enable);

        Device connectedDevice = SessionStateManager.getInstance().getConnectedDevice();
        if (connectedDevice == null) {
            Logger.w(tag, "Not sending active tracks: connected device = null");
            return; // should never get here
        }
        AppInstallManager videoTracks =connectedDevice.videoTracks;
        // Nothing is sent when the device has no track manager or the manager reports it is not
        // available.
        if(videoTracks== null || videoTracks.isAvailable()==false) {
            return;
        }

        // track type 1 is closed captions
        if(videoTracks.getTrackStatus(1)==null) {
            Logger.w(tag, "Not sending active tracks: VideoTrackStatus = null");
            return;
        }

        // Type 1 status was checked for null just above, so its available tracks can be read here.
        List<VideoTrackInfo> allTracks = videoTracks.getTrackStatus(1).getAvailableTracks();
        ActiveApp videoInfo = SessionManager.getInstance().getCurrentVideo();

        if(videoInfo == null) return ;

        if (enable) {
            VideoTrackInfo track = null;
            // Takes the first track whose lowercased language contains "en", such as "en-US" or
            // "English". If none matches, captions are left unchanged.
            for (VideoTrackInfo trackInfo : allTracks) {
                if((trackInfo.getLanguage().toLowerCase()).contains("en")) {
                    track  = trackInfo;
                    break;
                }
            }

            if (track != null) {
                List<VideoTrackInfo> selectedTracks = new ArrayList<VideoTrackInfo>();
                selectedTracks.add(track);
                videoTracks.setActiveTracks(videoInfo, selectedTracks, 1);
            }
        } else {
            // Turning captions off sends an empty list of type 1 tracks.
            videoTracks.setActiveTracks(videoInfo, new ArrayList<VideoTrackInfo>(), 1);
        }

    }

    @Override
    public void onAudioTrackClicked() {
        Logger.d(tag, "Audio track selection button clicked");
        // canEnter lets a return from the audio track step proceed without finishing.
        goTo(AudioTrackSelectionState.class);
    }

    @Override
    public void onSeek(long position) {
        Logger.d(tag, "Seeking to: " + position);
        SessionManager.getInstance().seekTo(position);
    }

    // Weak Reference handling

    private static class WeakSyncReceiver implements SyncMessageEmitter.SyncMessageReceiver {

        private final WeakReference<PlayerCardPresenter> ref;

        public WeakSyncReceiver(@NonNull PlayerCardPresenter pcp) {
            // Holds the presenter weakly so that the sync emitter does not keep it alive.
            ref = new WeakReference<>(pcp);
        }

        @Override
        public void onReceive(final SyncMessage message) {
            // Moves to the UI thread and drops the message if the presenter has been collected by
            // then.
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    final PlayerCardPresenter pcp = ref.get();
                    if (pcp != null) {
                        pcp.onReceive(message);
                    }
                }
            });
        }

    }

}
