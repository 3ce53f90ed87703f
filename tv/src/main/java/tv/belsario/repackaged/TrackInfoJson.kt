/*
 * Builds a JSON summary of the current audio and text tracks from a track list. Each track becomes
 * an object with its screen track id plus an optional language code and display name. When several
 * tracks share a type, the last one in the list wins. Tracks of other types are ignored, and a
 * type with no track leaves its key out.
 */
package tv.belsario.repackaged

import org.json.JSONObject
import tv.belsario.api.VideoTrackInfo

class TrackInfoJson {

    companion object {

        @JvmStatic
        fun toJson(tracksInfo: List<VideoTrackInfo>): JSONObject {
            var mCurrentAudioTrack : VideoTrackInfo? = null
            var mCurrentTextTrack : VideoTrackInfo? = null
            for (trackInfo in tracksInfo) {
                // Track type 1 is a text track, type 2 an audio track
                when (trackInfo.type) {
                    1 -> mCurrentTextTrack = trackInfo
                    2 -> mCurrentAudioTrack = trackInfo
                }
            }

            // An empty list, or one with no audio or text tracks, gives an empty JSON object.
            val jsonObject = JSONObject()
            mCurrentAudioTrack?.let {
                val audioTrack = JSONObject()
                audioTrack.put("screenTrackId", it.id)
                it.language?.let { lang -> audioTrack.put("languageCode", lang) }
                it.name?.let { name -> audioTrack.put("displayName", name) }
                jsonObject.put("currentAudioTrack", audioTrack)
            }

            mCurrentTextTrack?.let {
                val textTrack = JSONObject()
                textTrack.put("screenTrackId", it.id)
                it.language?.let { lang -> textTrack.put("languageCode", lang) }
                it.name?.let { name -> textTrack.put("displayName", name) }
                jsonObject.put("currentTextTrack", textTrack)
            }

            return jsonObject
        }
    }
}
