/*
 * Converts a synced audio track status into a VideoTrackStatus. The current track and each
 * available track become a VideoTrackInfo with track type 2, carrying their id, language and name.
 * A null status gives an empty VideoTrackStatus and a warning, and available tracks that convert
 * to null are left out.
 */
package tv.belsario.repackaged

import tv.belsario.api.VideoTrackInfo
import tv.belsario.api.session.VideoTrackStatus
import tv.belsario.sync.message.SyncAudioTrack
import tv.belsario.sync.message.SyncAudioTrackStatus
import tv.belsario.utils.Logger

class SyncAudioTrackStatusHelper {

    companion object {

        private const val TAG = "SyncAudioTrackStatusHelper"

        /**
         * This maps trackId, languageCode and displayName onto the builder. A null input logs a
         * warning and returns null.
         */
        private fun toVideoTrackInfo(syncAudioTrack: SyncAudioTrack?): VideoTrackInfo? {
            val videoTrackInfo = syncAudioTrack?.let {
                // Track type 2 is the audio track type
                VideoTrackInfo.Builder(it.trackId, 2)
                    .setLanguage(it.languageCode)
                    .setName(it.displayName)
                    .build()
            }
            if (videoTrackInfo == null) {
                Logger.w(
                    TAG,
                    "Warning: Trying to convert a null SyncAudioTrack to VideoTrackInfo!"
                )
            }
            return videoTrackInfo
        }

        @JvmStatic
        fun toVideoTrackStatus(syncAudioTrackStatus: SyncAudioTrackStatus?): VideoTrackStatus {
            val videoTrackStatus = VideoTrackStatus()
            // For a null status, neither the current track nor the available tracks are set on the
            // returned object.
            if (syncAudioTrackStatus == null) {
                Logger.w(
                    TAG,
                    "Warning: Trying to create VideoTrackStatus with a null SyncAudioTrackStatus!"
                )
                return videoTrackStatus
            }
            // When there is no current audio track, setCurrentTrack is not called at all.
            syncAudioTrackStatus.currentAudioTrack?.let {
                videoTrackStatus.setCurrentTrack(
                    toVideoTrackInfo(it)
                )
            }
            val videoTrackInfoList = mutableListOf<VideoTrackInfo>()
            // Entries that convert to null are skipped, so an input of [a, null, b] gives two
            // tracks.
            syncAudioTrackStatus.availableTracks.forEach {
                toVideoTrackInfo(it)?.let { it1 ->
                    videoTrackInfoList.add(it1)
                }
            }
            // The list is handed over as a read-only copy of the local list.
            videoTrackStatus.setAvailableTracks(videoTrackInfoList.toList())
            return videoTrackStatus
        }
    }

}
