/*
 * Shows the audio track selection card for the connected device and keeps it in step with the
 * device's reported current track. start calls tryShow, which builds the card through
 * showAudioTrackSelector only if four things hold: a device is connected, that device's config
 * allows audio tracks for the active app, the controller reports tracks, and it reports a current
 * track. Otherwise the state finishes at once. While entered, the state is a receiver on the sync
 * emitter, so VideoStatusMessages reach onVideoStatus. Track reads go through status(), which
 * queries the controller again on every call.
 */
package tv.belsario.repackaged

import androidx.annotation.VisibleForTesting
import tv.belsario.api.VideoTrackInfo
import tv.belsario.api.session.VideoTrackStatus
import tv.belsario.config.api.ConfigManager
import tv.belsario.sync.channel.base.SyncMessageEmitter
import tv.belsario.sync.message.SyncAudioTrack
import tv.belsario.sync.message.SyncMessage
import tv.belsario.sync.message.VideoStatusMessage
import tv.belsario.utils.Logger

/*
 * State that shows the audio track selection card for the connected device
 * and refreshes it when a VideoStatusMessage reports another current audio track.
 */
class AudioTrackSelectionState(parentStateManager: StateManager) : BaseCardFragment(parentStateManager), TrackSelectionContract.Presenter, SyncMessageEmitter.SyncMessageReceiver {
    /**
     * Null until the first VideoStatusMessage with a current track arrives, so that first message
     * always triggers a resync.
     */
    private var lastAudioTrack: SyncAudioTrack? = null

    /**
     * Returns null when no device is connected or it has no controller; because it is re-queried
     * each call, getAvailableTracks and getCurrentTrack may see different results.
     */
    private fun status(): VideoTrackStatus? {
        val dm = CurrentDeviceHolder.getCurrentDeviceModel()
        val target: Device? = dm.connectedDevice
        return target?.deviceController?.getTrackStatus(getMediaType())
    }

    /*
     * Refresh overlay on VideoStatusMessage when the current audio track changed.
     */
    private fun onVideoStatus(message: VideoStatusMessage) {
        // A message without a current audio track is ignored and leaves lastAudioTrack unchanged.
        val newAudioTrack = message.getAudioTracks().getCurrentAudioTrack() ?: return
        // Tracks compare by id only, so a new track object with the same id causes no resync.
        if (lastAudioTrack != null && newAudioTrack.getTrackId() == lastAudioTrack!!.getTrackId()) {
            return
        }
        lastAudioTrack = newAudioTrack
        // lastAudioTrack is recorded even when the card is not an overlay card and nothing is
        // resynced.
        if (card is TrackSelectionCardOverlayFragment) {
            (card as TrackSelectionCardOverlayFragment).postSyncSelection()
        }
    }

    override fun tryShow(): Boolean {
        // When the base refuses, the state neither builds a card nor finishes.
        if (!super.tryShow()) return false

        Logger.i(tag, "show")

        if (!showAudioTrackSelector()) {
            // Nothing to show, so leave the state right away.
            onFinish()
        }

        // True means the show attempt ran, not that a card exists; when nothing was shown,
        // onFinish has already been called.
        return true
    }

    @VisibleForTesting
    fun showAudioTrackSelector(): Boolean {
        val dm = CurrentDeviceHolder.getCurrentDeviceModel()
        val target = dm.connectedDevice

        if (target == null) {
            return false
        }

        val activeApp = SyncEmitterHolder.getSyncMessageEmitter().activeApp

        // No active app counts the same as an app without audio track support.
        val isAudioSupported = ConfigManager.getInstance().getScreenDeviceConfig(target.info.id)
            .isAudioTrackEnabled(activeApp != null && activeApp.supportsAudioTracks())

        Logger.i(tag, "isAudioTracksSupported: $isAudioSupported")
        if (!isAudioSupported) {
            return false
        }

        Logger.i(tag, "show: availableTracks: ${getAvailableTracks().size}")
        Logger.i(tag, "Selected Track: ${getCurrentTrack()}")
        // Both a non-empty track list and a current track are required, and each getter queries
        // the controller separately.
        if (getAvailableTracks().isEmpty() || getCurrentTrack() == null) {
            return false
        } else {
            // The only place the card is created, with this state passed to the card manager.
            card = CardManager.getInstance().createCard(this)
            return true
        }
    }

    override fun start(): Boolean {
        if (!super.start()) return false
        // The result of tryShow is ignored, so start succeeds even when no card is shown.
        tryShow()
        return true
    }

    // Override stop
    override fun stop(): Boolean {
        if (!super.stop()) {
            return false
        }
        // onFinish runs only when the base stop succeeded.
        onFinish()
        return true
    }

    // override onEnterState
    override fun onEnterState() {
        // Paired with removal in onExitState, so messages are handled only while the state is
        // entered.
        super.onEnterState()
        (SyncEmitterHolder.getSyncMessageEmitter() as SyncMessageEmitter).addReceiver(this)
    }

    // override onExitState
    override fun onExitState() {
        super.onExitState()
        (SyncEmitterHolder.getSyncMessageEmitter() as SyncMessageEmitter).removeReceiver(this)
    }

    override fun setActiveTrack(newTrack: VideoTrackInfo?) {
        if (newTrack == null) {
            return
        }
        val dm = CurrentDeviceHolder.getCurrentDeviceModel()
        val currentDevice = dm.connectedDevice
        val controller = currentDevice?.deviceController

        if (controller == null) {
            Logger.e(tag, "Device controller is null, cannot set active tracks.")
            return
        }

        val activeApp = SyncEmitterHolder.getSyncMessageEmitter().activeApp
        if (activeApp != null) {
            // Only the chosen track is sent, with the same media type value getMediaType returns;
            // with no active app the selection is dropped without a log.
            controller.setActiveTracks(activeApp, listOf<VideoTrackInfo>(newTrack), 2)
        }
    }

    public override fun onDismissed() {
        // Marks the card as no longer owned before onFinish runs.
        mCardOwned = false
        onFinish()
    }

    override fun getAvailableTracks(): List<VideoTrackInfo> {
        // No device or controller yields an empty list, which makes showAudioTrackSelector return
        // false.
        return status()?.availableTracks ?: emptyList()
    }

    override fun getCurrentTrack(): VideoTrackInfo? {
        return status()?.currentTrack
    }

    override fun getMediaType(): Int {
        return 2
    }

    // SyncMessageReceiver interface
    override fun onReceive(message: SyncMessage?) {
        if (message is VideoStatusMessage) {
            onVideoStatus(message)
        }
    }
}
