package tv.belsario.repackaged

import android.content.Context
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import tv.belsario.R
import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.ScreenInfo
import tv.belsario.api.session.VideoClient
import tv.belsario.api.session.VideoStatus
import tv.belsario.api.session.BelsarioSessionManager
import tv.belsario.utils.Logger

/**
 * Mini Player View Model
 */
class MiniPlayerViewModel : ViewModel(), VideoClient.VideoStatusListener {

    private val tag = "VZBSDK_MiniPlayerViewModel"

    // Session manager to get current session
    private var sessionManager: BelsarioSessionManager? = null

    // Video client to get updated video status
    var videoClient: VideoClient? = null

    // Mutable live data backing videoStatusLiveData
    private val statusData = MutableLiveData<VideoStatus>()

    // Live data holding video status
    val videoStatusLiveData: LiveData<VideoStatus> = statusData

    /**
     * Register media player state listener
     */
    private fun registerListener() {
        Logger.d(tag, "VideoStatusListener Added")
        // This does nothing when there was no current session at init, so no status updates will
        // arrive.
        videoClient?.addVideoStatusListener(this)
    }

    /**
     * Init SessionManager, VideoClient
     *
     */
    fun init() {
        Logger.d(tag, "init")
        sessionManager = BelsarioContext.getInstance().sessionManager
        // The client is read once here. A later session change is not seen until init() runs
        // again.
        videoClient = sessionManager?.currentSession?.videoClient
        registerListener()
    }

    /**
     * Remove media player state listener
     */
    fun detach() {
        unregisterListener()
    }

    /**
     * Unregister media player state listener
     */
    fun unregisterListener() {
        Logger.d(tag, "VideoStatusListener Removed")
        // This removes the listener from whatever videoClient holds now. The property is public
        // and mutable, so it may no longer be the client registered in init().
        videoClient?.removeVideoStatusListener(this)
    }

    // VideoStatusListener interface implementation

    /**
     * On status update, sets [videoStatusLiveData] and triggers UI update
     *
     * @param videoStatus
     */
    override fun onVideoStatusUpdated(videoStatus: VideoStatus) {
        Logger.d(tag, "onVideoStatusUpdated")
        // Updates with playerState 0 are dropped, so observers keep the last non-zero status.
        if (videoStatus.playerState != 0) {
            // LiveData.setValue throws when called off the main thread, so this callback must
            // arrive on the main thread.
            statusData.setValue(videoStatus)
        }
    }

    /**
     * Resolves the image URL from PlayerConfig if available, otherwise uses the
     * image URL from [videoStatus] for images
     *
     * @param videoStatus
     * @return image URL for the video
     */
    fun resolveImageUrl(videoStatus: VideoStatus): String {
        val playerConfig = ConfigManager.getInstance().getCurrentPlayerConfig()
        return if (playerConfig != null) {
            val imageURL = playerConfig.getImageUrl()
            // Only a null config URL falls back to the status URL. An empty config URL is returned
            // as is.
            imageURL ?: videoStatus.imageUrl
        } else {
            videoStatus.imageUrl
        }
    }

    /**
     * Resolves the video title from PlayerConfig. If the title is empty,
     * the casting to text is shown; if there is no PlayerConfig, null is returned
     *
     * @param context
     * @return video title for the video
     */
    fun resolveTitle(context: Context): String? {
        var title: String? = null
        val playerConfig = ConfigManager.getInstance().getCurrentPlayerConfig()
        if (playerConfig != null) {
            title = playerConfig.getTitle()
            // A null title is returned as null. Only an empty title is replaced by the casting
            // message.
            if (title != null && title.isEmpty()) {
                title = getCastingToMessage(context)
            }
        }
        return title
    }

    /**
     * Resolves the video subtitle from PlayerConfig. If the title is empty,
     * the subtitle is empty; otherwise an empty subtitle is replaced by the casting to text
     *
     * @param context
     * @return video subtitle for the video
     */
    fun resolveSubtitle(context: Context): String? {
        var subtitle: String? = null
        val playerConfig = ConfigManager.getInstance().getCurrentPlayerConfig()
        if (playerConfig != null) {
            val title = playerConfig.getTitle()
            // When the title shows the casting message, the subtitle is blanked so the message
            // appears once.
            if (title != null && title.isEmpty()) {
                subtitle = ""
            } else {
                subtitle = playerConfig.getSubtitle()
                if (subtitle != null && subtitle.isEmpty()) {
                    subtitle = getCastingToMessage(context)
                }
            }
        }
        return subtitle
    }

    /**
     * Resolves a text message to display the device that is being casted to
     *
     * @param context
     * @return formatted string "casting to \<device name\>" for the device, if device name is null "TV" is used
     */
    fun getCastingToMessage(context: Context): String {
        Logger.d(tag, "getCastingToMessage")
        val currentSession = sessionManager?.currentSession
        val belsarioScreen = currentSession?.belsarioScreen
        val screenInfo: ScreenInfo? = belsarioScreen?.screenInfo
        // sessionManager is set only by init(). Before init() this always yields "TV".
        val deviceName = screenInfo?.friendlyName ?: "TV"
        return context.resources.getString(R.string.belsario_casting_to, deviceName)
    }

    /**
     * Returns the stream duration as int, or 1 for live streams without DVR
     *
     * @param status
     * @return video duration as int
     */
    fun getDurationSeconds(status: VideoStatus): Int {
        // For live streams without DVR, duration and position are both 1. A position/duration
        // ratio then gives 1 instead of dividing by zero.
        val result: Int = if (status.isStreamLive && !status.isDVRSupported) {
            1
        } else {
            status.streamDuration.toInt()
        }
        return result
    }

    /**
     * Returns the stream position as int, or 1 for live streams without DVR
     *
     * @param status
     * @return video position as int
     */
    fun getPositionSeconds(status: VideoStatus): Int {
        val result: Int = if (status.isStreamLive && !status.isDVRSupported) {
            1
        } else {
            status.streamPosition.toInt()
        }
        return result
    }

    /**
     * Returns image view's scale type identified by scaleTypeId.
     * Default is FIT_CENTER.
     *
     * @param scaleTypeId - image scale type id
     * @return If scaleTypeId is one of {0, 1, 2}, returns image view's scale type identified by scaleTypeId,
     * else returns default ImageView.ScaleType.FIT_CENTER
     */
    fun toScaleType(scaleTypeId: Int): ImageView.ScaleType {
        // Only ids 0 to 2 are mapped. For example, -1 or 3 gives FIT_CENTER.
        return when (scaleTypeId) {
            0 -> ImageView.ScaleType.CENTER
            1 -> ImageView.ScaleType.CENTER_CROP
            2 -> ImageView.ScaleType.CENTER_INSIDE
            else -> ImageView.ScaleType.FIT_CENTER
        }
    }

}
