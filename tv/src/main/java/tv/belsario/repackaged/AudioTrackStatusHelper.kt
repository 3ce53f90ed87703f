/*
 * Converts a sync audio track status message into a VideoTrackStatus. toVideoTrackStatus always
 * starts from a new empty status and fills in the current track and the available tracks. Each
 * track goes through toVideoTrackInfo, which copies its id, language code and display name into a
 * VideoTrackInfo and logs a warning when the track is null.
 */
package tv.belsario.repackaged

import tv.belsario.api.VideoTrackInfo
import tv.belsario.api.session.VideoTrackStatus
import tv.belsario.sync.message.SyncAudioTrack
import tv.belsario.sync.message.SyncAudioTrackStatus
import tv.belsario.utils.Logger

internal class AudioTrackStatusHelper {

    companion object {
        private const val TAG = "SyncAudioTrackStatusHelper"

        private fun toVideoTrackInfo(track: SyncAudioTrack?): VideoTrackInfo? {
            val trackInfo = track?.let {
                VideoTrackInfo.Builder(
                    it.trackId,
                    2
                ).setLanguage(it.languageCode)
                    .setName(it.displayName)
                    .build()
            }
            if (trackInfo == null) {
                Logger.w(
                    TAG,
                    "Warning: Trying to convert a null SyncAudioTrack to VideoTrackInfo!"
                )
            }
            return trackInfo
        }

        @JvmStatic
        fun toVideoTrackStatus(syncStatus: SyncAudioTrackStatus?): VideoTrackStatus {
            val trackStatus = VideoTrackStatus().apply {
                if (syncStatus == null) {
                    Logger.w(
                        TAG,
                        "Warning: Trying to create VideoTrackStatus with a null SyncAudioTrackStatus!"
                    )
                    // Because apply is inline, this returns the empty status from
                    // toVideoTrackStatus itself and skips the rest of the block.
                    return this
                }

                // When the message has no current track, setCurrentTrack is never called.
                syncStatus.currentAudioTrack?.let {
                    setCurrentTrack(toVideoTrackInfo(it))
                }

                // Any null entries become null, are logged, and are then dropped, so the list
                // holds only converted tracks.
                setAvailableTracks(
                    syncStatus.availableTracks
                        .map(::toVideoTrackInfo)
                        .filterNotNull()
                )
            }
            return trackStatus
        }
    }
}
