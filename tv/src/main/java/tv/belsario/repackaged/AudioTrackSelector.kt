/*
 * Runs the audio track card as one state in a hierarchy. start opens the card through
 * showAudioTracks, and stop or closing the card ends it through onFinish. Track data is read from
 * the current device's controller on each query, and a chosen track goes back through
 * setActiveTracks. While attached, it watches video status sync messages so the open page can
 * resync when the audio track changes.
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

class AudioTrackSelector(parentStateManager: HierarchicalState) : BaseState(parentStateManager), IAudioTrackController, SyncMessageEmitter.SyncMessageReceiver {

    /**
     * Last current audio track seen in a video status message, compared by trackId to skip
     * repeats.
     */
    private var audioTrack: SyncAudioTrack? = null

    /**
     * Returns false only when the parent refuses. If the card can't be shown, it finishes at once
     * but still returns true.
     */
    override fun showAudioTracks(): Boolean {
        if (!super.showAudioTracks()) return false

        Logger.i(logTag, "show")

        if (!canShowTracks()) {
            onFinish()
            return true
        }
        return true
    }

    /**
     * Passes only when there is a current device, its screen config enables audio tracks for the
     * current video (no video counts as no audio), there is at least one track and there is a
     * current track. It then attaches this card and keeps the page that handleVideoStatus uses.
     */
    @VisibleForTesting
    fun canShowTracks(): Boolean {
        val device = CardManager.get().getCurrentDevice() ?: return false
        val isAudioTracksSupported = ConfigManager.getInstance().getScreenDeviceConfig(device.deviceInfo().deviceId).isAudioTrackEnabled(ChannelManager.getChannel().getCurrentVideo()?.hasAudio() ?: false)
        Logger.i(logTag, "isAudioTracksSupported: $isAudioTracksSupported")
        if (!isAudioTracksSupported) return false

        Logger.i(logTag, "show: availableTracks: ${availableTracks.size}")
        Logger.i(logTag, "Selected Track: $currentTrack")

        if (availableTracks.isEmpty()) return false
        if (currentTrack == null) return false

        page = AnalyticsLogger.get().attachCard(this)
        return true
    }

    override fun getControllerType(): Int = 2

    override fun start(): Boolean {
        if (!super.start()) return false
        showAudioTracks()
        return true
    }

    override fun stop(): Boolean {
        if (!super.stop()) return false

        onFinish()
        return true
    }

    /**
     * Null without a device or controller, so the getters below give an empty list and null.
     */
    private fun fetchTrackStatus(): VideoTrackStatus? {
        val device = CardManager.get().getCurrentDevice()
        return device?.controller?.getVideoTrackStatus(getControllerType())
    }

    override fun getAvailableTracks(): List<VideoTrackInfo> = fetchTrackStatus()?.availableTracks ?: emptyList()

    override fun getCurrentTrack(): VideoTrackInfo? = fetchTrackStatus()?.currentTrack

    /**
     * Registering with the channel is what lets onReceive get sync messages, and detachReceiver
     * removes it again.
     */
    override fun attachReceiver() {
        super.attachReceiver()
        (ChannelManager.getChannel() as SyncMessageEmitter).addReceiver(this)
    }

    override fun detachReceiver() {
        super.detachReceiver()
        (ChannelManager.getChannel() as SyncMessageEmitter).removeReceiver(this)
    }

    /**
     * Ignores a null track, a missing controller or no current video. Otherwise it sends the
     * single track with the value getControllerType returns.
     */
    override fun setActiveTrack(track: VideoTrackInfo?) {
        if (track == null) return
        val device = CardManager.get().getCurrentDevice()
        val controller = device?.controller
        if (controller == null) {
            Logger.e(logTag, "Device controller is null, cannot set active tracks.")
            return
        }

        val requestedVideo = ChannelManager.getChannel().getCurrentVideo()
        if (requestedVideo != null) {
            controller.setActiveTracks(requestedVideo, listOf(track), 2)
        }
    }

    override fun onCardClosed() {
        isActive = false
        onFinish()
    }

    override fun onReceive(message: SyncMessage?) {
        val vMsg = message as? VideoStatusMessage
        vMsg?.let { handleVideoStatus(it) }
    }

    /**
     * Example: trackId a, then a again, changes nothing. A later b is stored and the page resyncs.
     */
    private fun handleVideoStatus(msg: VideoStatusMessage) {
        val incomingTrack = msg.audioTracks.currentAudioTrack ?: return
        if (audioTrack?.trackId == incomingTrack.trackId) return
        audioTrack = incomingTrack
        (page as? TrackSelectionCardOverlayFragment)?.scheduleTrackSync()
    }
}
