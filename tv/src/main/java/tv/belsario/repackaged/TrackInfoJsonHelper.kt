/*
 * Builds a JSON object naming the current audio and text tracks from a list of track infos. Tracks
 * are picked by type code, 2 for audio and 1 for text, and each is written under its own key with
 * its id and optional language and name.
 */
package tv.belsario.repackaged

import org.json.JSONObject
import tv.belsario.api.VideoTrackInfo

class TrackInfoJsonHelper {

    companion object {

        @JvmStatic
        fun toTracksJson(tracksInfo: List<VideoTrackInfo>): JSONObject {
            var textTrackInfo: VideoTrackInfo? = null
            var audioTrackInfo: VideoTrackInfo? = null
            // The last track of each type wins. For example, audio tracks with ids 3 then 5 leave
            // 5. Tracks of any other type are ignored.
            for (track in tracksInfo) {
                when(track.type) {
                    // Track type 1: text
                    1 -> {
                        textTrackInfo = track
                    }
                    // Track type 2: audio
                    2 -> {
                        audioTrackInfo = track
                    }
                }
            }

            // An empty list, or one with no type 1 or type 2 tracks, returns {}.
            val tracksJson = JSONObject()

            audioTrackInfo?.let {
                val value = JSONObject()
                value.put("screenTrackId", it.id)
                // A null language or name leaves its key out instead of writing a JSON null.
                it.language?.let { value.put("languageCode", it) }
                it.name?.let { value.put("displayName", it) }
                tracksJson.put("currentAudioTrack", value)
            }
            // The text track gets the same field layout as the audio track, under
            // currentTextTrack.
            textTrackInfo?.let {
                val value = JSONObject()
                value.put("screenTrackId", it.id)
                it.language?.let { value.put("languageCode", it) }
                it.name?.let { value.put("displayName", it) }
                tracksJson.put("currentTextTrack", value)
            }
            return tracksJson
        }
    }
}
