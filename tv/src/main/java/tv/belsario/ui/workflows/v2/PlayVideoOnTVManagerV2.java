/*
 * Manages playing a video on the connected TV screen. On start it checks that a screen device is
 * connected. If the requested video differs by GUID from the current one, it asks
 * CurrentVideoModel to start it and lets StartVideoCommandCallback decide what happens next; if a
 * video is already current, it reports playback and launches a player child. That child is either
 * the full player card or the unextended player, chosen from the layouts config, and it is
 * restarted whenever it finishes. A weakly held SyncMessageReceiver feeds status messages in so
 * that terminal statuses stop the child, and onFinish and onFailure detach the start callback so a
 * late result cannot drive a finished manager.
 */
package tv.belsario.ui.workflows.v2;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.api.session.BelsarioScreen;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideo.PlayOnPhoneManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayVideoOnTVManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayerCardManager;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class PlayVideoOnTVManagerV2 extends PlayVideoOnTVManager {

    /**
     * Created in addModelListeners and kept so that removeModelListeners unregisters the same
     * instance that was added.
     */
    public PlayVideoOnTVManagerV2.SyncMessageReceiver mSyncMessageReceiver;
    /**
     * Kept so that onFinish and onFailure can detach it from this manager before a pending start
     * result arrives.
     */
    public StartVideoCommandCallback mStartVideoCommandCallback;


    /**
     * Holds the last VideoStatusMessage received; every status message overwrites it, not only
     * terminal ones.
     */
    public VideoStatusMessage mSyncPlaybackStatus;

    public PlayVideoOnTVManagerV2(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start() {

        // If the base start refuses, none of the device or video checks below run.
        if (!super.start()) {
            return false;
        }

        // Check if we have a connected device
        DeviceInstance connectedDeviceInstance = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();
        // With no connected screen the state fails, but start still returns true because the start
        // request itself was handled.
        if (connectedDeviceInstance == null) {
            Logger.w(LOG_TAG, "device is null, so not going to show player card");
            onFailure();
            return true;
        }

        // Check if we need to start the video
        VideoInfo requestedVideo = CurrentVideoModel.getInstance().getRequestedVideo();
        long requestedPos = CurrentVideoModel.getInstance().getRequestedVideoPosition();

        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();

        // The video is started only when a requested video exists and either nothing is current or
        // the GUIDs differ. For example, requested "a" with current "b" starts playback, while
        // requested "a" with current "a" falls through and is treated as already running.
        if (requestedVideo != null && (currentVideo == null || !currentVideo.getGUID().equals(requestedVideo.getGUID())))  {

            // Start it ourself
            // TODO:
            // 1. Find a better way to do this
            // 2. Is this being called twice?
            Logger.v(LOG_TAG, String.format("Starting video [\"%s\" %s on %s", requestedVideo.getTitle(), String.valueOf(requestedPos),
                    connectedDeviceInstance.mFriendlyName));

            // Callback will advance the state
            mStartVideoCommandCallback = new StartVideoCommandCallback(this);
            // This returns without waiting; the callback's onSuccess or onFailure later launches
            // the child or finishes the state.
            CurrentVideoModel.getInstance().start(mStartVideoCommandCallback);

        } else if (currentVideo != null) {

            // Already running, let's advance the state
            Logger.v(LOG_TAG, String.format("[\"%s\" on %s] Launching child", currentVideo.getTitle(), connectedDeviceInstance.mFriendlyName));

            // Notify a device was selected for playback
            didPlayOnTV();

            // Launch child
            launchChild();

        } else {
            // With neither a requested nor a current video there is nothing to play, so the state
            // simply finishes.
            Logger.w(LOG_TAG, "Came to PlayVideoOnTVManager when both requested and current video is null");
            onFinish();
        }

        // Every path past super.start returns true, including the failure and finish paths.
        return true;
    }

    @Override
    public boolean onFinish(TreeStateManager nextStateManager) {
        // Detaching first means a start result that arrives later finds a null manager and only
        // logs.
        if (mStartVideoCommandCallback != null) {
            mStartVideoCommandCallback.clear();
        }
        return super.onFinish(nextStateManager);
    }

    @Override
    public boolean onFailure() {
        // Detaches for the same reason as in onFinish, so a late start result cannot finish an
        // already failed state.
        if (mStartVideoCommandCallback != null) {
            mStartVideoCommandCallback.clear();
        }
        return super.onFailure();
    }

    /**
     * Reports the playing screen to the callback of the last workflow state's smart play request.
     * The screen comes from the current session if there is one, otherwise it is built from the
     * connected device; if no screen can be resolved, nothing is reported.
     */
    public final void didPlayOnTV() {
        // Tell the smart play request callback that the video is now playing on the TV
        UIWorkflowState uiWorkflowState = BelsarioUi.getWorkflowManager().getLastWorkflowState();
        // Without a workflow state there is no smart play request to notify.
        if (uiWorkflowState == null) {
            return;
        }

        BelsarioRequest playRequest = uiWorkflowState.getSmartPlayRequest();
        if (playRequest != null && playRequest.getCallback() != null) {

            BelsarioScreen currBelsarioScreen = null;
            // The connected-device fallback is tried only when a session manager exists but has no
            // current session; a null session manager leaves the screen null.
            if (BelsarioContext.getInstance().getSessionManager() != null) {
                if (BelsarioContext.getInstance().getSessionManager().getCurrentSession() != null) {
                    currBelsarioScreen = BelsarioContext.getInstance().getSessionManager().getCurrentSession().getBelsarioScreen();
                } else if (CurrentDeviceModelFactory.getInstance().getConnectedDevice() != null) {
                    currBelsarioScreen = new BelsarioScreen(CurrentDeviceModelFactory.getInstance().getConnectedDevice());
                }
            }

            // The callback is skipped entirely when no screen was found.
            if (currBelsarioScreen != null) {
                playRequest.getCallback().didPlayOnTV(currBelsarioScreen);
            }

        } else {
            Logger.v("PlayVideoOnTVManagerV2", "In didPlayOnTV -- unexpected requested");
        }
    }

    /**
     * A finished player child of either kind is started again, so the player stays up until some
     * other child finishes or this workflow ends.
     */
    @Override
    public boolean onChildFinished(TreeStateManager childStateManager) {

        // Child has finished - restart a player child or finish this workflow
        if (childStateManager instanceof PlayerCardManager) {
            // Return to the player card manager workflow
            startChild(PlayerCardManager.class);
        } else if(childStateManager instanceof UnextendedPlayerManager) {
            startChild(UnextendedPlayerManager.class);
        } else {
            // Any other kind of child ends this workflow.
            onFinish();
        }
        return true;
    }

    @Override
    public void addModelListeners() {
        super.addModelListeners();
        // The receiver holds this manager only weakly, so being registered with the model does not
        // keep the manager alive.
        mSyncMessageReceiver = new PlayVideoOnTVManagerV2.SyncMessageReceiver(this);
        CurrentVideoModel.getInstance().addReceiver(mSyncMessageReceiver);
    }

    @Override
    public void removeModelListeners() {
        super.removeModelListeners();
        CurrentVideoModel.getInstance().removeReceiver(mSyncMessageReceiver);
    }

    @Override
    public void onReceive(SyncMessage syncMessage) {

        // Only VideoStatusMessage is handled; other sync messages are ignored.
        if (syncMessage instanceof VideoStatusMessage) {
            // End the player card when video finishes or fails

            mSyncPlaybackStatus = (VideoStatusMessage) syncMessage;

            // The status is terminal when the video status is FINISHED, FAILED, INTERRUPTED or
            // STOPPED_ON_DISCONNECT, or when the ad status is INTERRUPTED.
            if ("FINISHED".equals(mSyncPlaybackStatus.getVideoStatus()) ||
                    "FAILED".equals(mSyncPlaybackStatus.getVideoStatus()) ||
                    "INTERRUPTED".equals(mSyncPlaybackStatus.getVideoStatus()) ||
                    "INTERRUPTED".equals(mSyncPlaybackStatus.getAdStatus()) ||
                    "STOPPED_ON_DISCONNECT".equals( mSyncPlaybackStatus.getVideoStatus())) {
                // The log shows the ad status when the video is PAUSED_BY_AD and the video status
                // otherwise. For example, a video status of PAUSED_BY_AD with an ad status of
                // INTERRUPTED logs "Video INTERRUPTED".
                Logger.v(LOG_TAG, "Video " + (!"PAUSED_BY_AD".equals(mSyncPlaybackStatus.getVideoStatus()) ?
                        mSyncPlaybackStatus.getVideoStatus() :
                        mSyncPlaybackStatus.getAdStatus()));

                // Notify the player card manager which is the child of this workflow
                // This should end the player card manager
                // TODO:
                // Better approach is to pass the SyncMessage to the childStateManager, which it can
                // handle to call its onFinish() or finishActivity()
                // Then, is the onChildFinished() needed?
                if (childStateManager != null) {
                    // The reference is dropped after stopping, so a second terminal message does
                    // not stop the same child again.
                    childStateManager.stop();
                    childStateManager = null;
                }
            }
        }
    }

    /**
     * Chooses the first player from the "firstPlayerCard" setting for live or non-live video;
     * "unextended" (in any case) selects UnextendedPlayerManager, and any other value selects the
     * full PlayerCardManager.
     */
    public final void launchChild() {
        // See if we should show a player or not
        VideoInfo currVideo = CurrentVideoModel.getInstance().getCurrentVideo();
        boolean isLiveVideo = (currVideo != null && currVideo.isLive());
            if(BelsarioUi.getLayoutsConfig().getPlayerCardConfiguration("firstPlayerCard",isLiveVideo).equalsIgnoreCase("unextended")) {
                Logger.v(LOG_TAG, "In launchChild - starting unextended player");
                startChild(UnextendedPlayerManager.class);
            } else {
                Logger.v(LOG_TAG, "In launchChild - starting full player card");
                startChild(PlayerCardManager.class);
            }

    }

    public static class SyncMessageReceiver implements SyncMessageEmitter.SyncMessageReceiver {
        /**
         * Once the manager has been garbage-collected, incoming messages are silently dropped.
         */
        public final WeakReference<PlayVideoOnTVManagerV2> playVideoOnTVManagerWeakReference;

        public SyncMessageReceiver(@NonNull PlayVideoOnTVManagerV2 playVideoOnTVManager) {
            this.playVideoOnTVManagerWeakReference = new WeakReference<>(playVideoOnTVManager);
        }
        @Override
        public void onReceive(SyncMessage syncMessage) {
            // The manager is read once into a local, so it cannot vanish between the null check
            // and the call.
            PlayVideoOnTVManagerV2 playVideoOnTVManager = this.playVideoOnTVManagerWeakReference.get();
            if(playVideoOnTVManager!=null) {
                playVideoOnTVManager.onReceive(syncMessage);
            }
        }
    }

    /**
     * Holds the manager strongly until clear() is called; the accessors synchronize on the
     * callback, so clear and the result handlers read the field under the same lock.
     */
    public static class StartVideoCommandCallback implements ICommandCallback<Boolean> {
        public PlayVideoOnTVManagerV2 playVideoOnTVManager;

        public StartVideoCommandCallback(PlayVideoOnTVManagerV2 playVideoOnTVManager) {
            this.playVideoOnTVManager = playVideoOnTVManager;
        }
        @Override
        public void onSuccess(Boolean result) {
            Logger.v("PlayVideoOnTVManagerV2","StartVideoCallback onSuccess(" + result + ")");
            // A null manager means onFinish or onFailure already ran, so the result is ignored
            // apart from the log.
            PlayVideoOnTVManagerV2 manager = getManager();
            if (manager != null) {

                // Notify a device was selected for playback
                manager.didPlayOnTV();

                Logger.v("PlayVideoOnTVManagerV2", "Video successfully started");
                VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();
                boolean isLiveVideo = currentVideo!=null && currentVideo.isLive();
                // The "shouldShowPlayerCardForNewVideo" value "yes" (in any case) launches the
                // player child; any other value dismisses all cards and ends the workflow without
                // a player.
                if(BelsarioUi.getLayoutsConfig().getPlayerCardConfiguration("shouldShowPlayerCardForNewVideo",isLiveVideo).equalsIgnoreCase("yes")){
                    // Launch child FLOW now that the video is playing
                    manager.launchChild();
                }else {
                    BelsarioUi.getStackManager().dismissAllCards();
                    manager.onFinish();
                }

            } else {
                Logger.e("PlayVideoOnTVManagerV2","Unable to proceed, manager reference is null");
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            Logger.v("PlayVideoOnTVManagerV2","StartVideoCallback onFailure(" + error + ")");
            PlayVideoOnTVManagerV2 manager = getManager();
            if (manager != null) {
                Logger.v("PlayVideoOnTVManagerV2","Video failed to start");

                 // A cancelled command just closes the cards and finishes, while any other error
                 // finishes with a PlayOnPhoneManager as the next state.
                 if (error.getError().equals("COMMAND_CANCELLED")) {
                     Logger.v("PlayVideoOnTVManagerV2","Called StartVideo");
                     BelsarioUi.getStackManager().dismissAllCards();
                     manager.onFinish();
                 } else {
                     BelsarioUi.getStackManager().dismissAllCards();
                     manager.onFinish(new PlayOnPhoneManager(manager));
                 }
            } else {
                Logger.e("PlayVideoOnTVManagerV2","Unable to proceed, manager reference is null");
            }
        }

        /**
         * After clearing, both result handlers take their null-manager branch and only log.
         */
        public void clear() {
            setManager(null);
        }

        public final synchronized PlayVideoOnTVManagerV2 getManager() {
            return playVideoOnTVManager;
        }

        public final synchronized void setManager(PlayVideoOnTVManagerV2 playVideoOnTVManager) {
            this.playVideoOnTVManager = playVideoOnTVManager;
        }
    }
}
