/*
 * Feeds a mini player bar with the casting session's video state and the text, artwork and
 * progress values derived from it. init finds the current session's video client and registers
 * this object as its status listener. Each status update then reaches videoStatusLiveData, which
 * the UI observes. The helper getters combine that status with the shared current-video model,
 * preferring the model's data. Pair onStop with init so the client stops calling back.
 */
package tv.belsario.ui.castbar.viewmodel

import android.content.Context
import android.widget.ImageView

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import tv.belsario.R
import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.VideoClient
import tv.belsario.api.session.VideoStatus
import tv.belsario.api.session.BelsarioSessionManager
import tv.belsario.model.session.video.CurrentVideoModel
import tv.belsario.utils.Logger

class MiniPlayerLayoutViewModel : ViewModel(), VideoClient.VideoStatusListener {

    private val LOG_TAG = "VZBSDK_MiniPlayerViewModel"

    /**
     * Captured once in init from the session current at that moment. Add and remove both act on
     * whatever this field holds, so reassigning it between them leaves the listener on the earlier
     * client.
     */
    var videoClient: VideoClient? = null
    private var sessionManager: BelsarioSessionManager? = null

    private val _videoStatusLiveData : MutableLiveData<VideoStatus> = MutableLiveData()
    val videoStatusLiveData : LiveData<VideoStatus> = _videoStatusLiveData

    fun init() {
        Logger.d(LOG_TAG, "init")
        sessionManager = BelsarioContext.getInstance().sessionManager
        videoClient = sessionManager?.currentSession?.videoClient
        addVideoStatusListener()
    }

    fun onStop() {
        removeVideoStatusListener()

    }

    fun removeVideoStatusListener() {
        Logger.d(LOG_TAG, "VideoStatusListener Removed")
        videoClient?.removeVideoStatusListener(this)
    }

    /**
     * Assigning a LiveData value requires the main thread. A skipped status leaves observers on
     * the last published one.
     */
    override fun onVideoStatusUpdated(videoStatus: VideoStatus) {
        Logger.d(LOG_TAG, "onVideoStatusUpdated")
        // Player state 0 updates are not published
        if (videoStatus.playerState != 0) {
            _videoStatusLiveData.value = videoStatus
        }
    }

    /**
     * Example: model image a and status image b give a. With no model video, or a null model
     * image, the status URL is used, and a null there becomes an empty string.
     */
    fun getThumbnailUrl(videoStatus: VideoStatus) : String {
        val currentPlayingVideo = CurrentVideoModel.getInstance().currentVideo
        return if (currentPlayingVideo != null) {
            currentPlayingVideo.imageURL ?: videoStatus.imageUrl.orEmpty()
        } else {
            videoStatus.imageUrl.orEmpty()
        }
    }

    /**
     * Only a non-null but empty title is replaced by the casting-to message. A missing video or a
     * null title returns null.
     */
    fun getTitleText(context: Context) : String? {
        val currentVideo = CurrentVideoModel.getInstance().currentVideo
        val currentTitle = currentVideo?.title
        if (currentVideo != null && currentTitle != null && currentTitle.length == 0) {
            return getCastingToMessage(context)
        } else {
            return currentVideo?.title
        }
    }

    /**
     * Checks run in order: an empty title gives an empty subtitle, since getTitleText then shows
     * the casting message. Otherwise an empty subtitle gets the casting message, and otherwise the
     * raw subtitle is returned, which may be null.
     */
    fun getSubTitleText(context: Context) : String? {
        val currentVideo = CurrentVideoModel.getInstance().currentVideo
        val currentTitle = currentVideo?.title
        val currentSubTitle = currentVideo?.subTitle
        if (currentVideo != null && currentTitle != null && currentTitle.length == 0) {
            return ""
        } else if (currentVideo != null && currentSubTitle != null && currentSubTitle.length == 0) {
            return getCastingToMessage(context)
        } else {
            return currentVideo?.subTitle
        }
    }

    /**
     * Uses the literal TV when the session, screen, screen info or friendly name is missing.
     */
    fun getCastingToMessage(context: Context) : String {
        Logger.d(LOG_TAG, "getCastingToMessage")
        val friendlyName: String =
            sessionManager?.currentSession?.belsarioScreen?.screenInfo?.friendlyName ?: "TV"

        return context.resources.getString(R.string.belsario_casting_to, friendlyName)
    }

    /**
     * Live streams report 1 here and in getStreamPosition, so duration and position are equal for
     * them.
     */
    fun getStreamDuration(videoStatus: VideoStatus) : Int {
        return if (videoStatus.isStreamLive) {
            1
        } else {
            videoStatus.streamDuration.toInt()
        }
    }

    fun getStreamPosition(videoStatus: VideoStatus) : Int {
        return if (videoStatus.isStreamLive) {
            1
        } else {
            videoStatus.streamPosition.toInt()
        }
    }

    /**
     * Indexes 0 to 3 map in order to CENTER, CENTER_CROP, CENTER_INSIDE and FIT_CENTER. Any other
     * index falls back to FIT_CENTER.
     */
    fun getScaleType(scaleTypeIndex: Int) : ImageView.ScaleType {
        var scaleType = ImageView.ScaleType.FIT_CENTER
        when (scaleTypeIndex) {
            0 -> {
                scaleType = ImageView.ScaleType.CENTER
            }
            1 -> {
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            2 -> {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            }
            3 -> {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
        }
        return scaleType
    }

    fun addVideoStatusListener() {
        Logger.d(LOG_TAG, "VideoStatusListener Added")
        videoClient?.addVideoStatusListener(this)
    }
}
