/*
 * Renders a compact playback bar for a video session, with a thumbnail, title, subtitle, progress
 * bar and one play, pause or stop button. The constructor inflates the layout and reads styling
 * from the default style. It then fills the views from the VideoStatus passed in and observes the
 * shared view model's status LiveData, so later updates take the same updateView and
 * updatePlaybackState path. Player state and live/DVR flags are cached in fields: the button is
 * redrawn only when the state or the ad flag changes, and clicks choose stop or toggle without
 * asking the session. Thumbnails load asynchronously, and only the most recently requested load
 * may touch the image view.
 */
package tv.belsario.repackaged

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import tv.belsario.R
import tv.belsario.api.session.VideoClient
import tv.belsario.api.session.VideoStatus
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

internal class MiniPlayerLayout(
    private val activity: Context,
    private val videoStatus: VideoStatus
) : RelativeLayout(activity) {

    /**
     * Scoped to the hosting activity, so every caller in that activity that asks for this class
     * gets the same instance. The cast requires the context to be a FragmentActivity.
     */
    private val viewModel: MiniPlayerViewModel by lazy {
        ViewModelProviders.of(activity as FragmentActivity).get(MiniPlayerViewModel::class.java)
    }

    private lateinit var rootLayout: RelativeLayout
    private lateinit var thumbnailView: ImageView
    private lateinit var titleLabelView: TextView
    private lateinit var subtitleLabelView: TextView
    private lateinit var playbackButton: ImageView
    private lateinit var progressBar: ProgressBar

    /**
     * URL of the last thumbnail requested; empty means none was requested, so the fallback
     * drawable stays.
     */
    private var currentThumbnailUrl: String = ""

    /**
     * Only the callback stored here may change the image view. Replacing it or clearing it makes
     * any earlier in-flight load be ignored.
     */
    private var pendingThumbnailCallback: ThumbnailCallback? = null

    /**
     * Starts at -1, so the first call with any other state, or with an ad playing, passes the
     * change check in updatePlaybackState.
     */
    private var playerState: Int = -1
    private var adPlaying: Boolean = false
    private var isPlaying: Boolean = false
    private var isStreamLive: Boolean = false
    private var isDvrSupported: Boolean = false

    private var fallbackThumbnail: Drawable? = null
    /**
     * Raw enum value from the style attribute, -1 when unset. It is converted by the view model's
     * toScaleType each time the fallback is shown.
     */
    private var posterScaleType: Int = -1
    private var progressBarVerticalPosition: Int = 0
    private var progressBarHorizontalPosition: Int = 0

    init {
        setupViews()
    }


    private fun setupViews() {
        Logger.d(LOG_TAG, "init")
        LayoutInflater.from(activity).inflate(R.layout.vzb_mini_player, this)

        rootLayout = findViewById(R.id.mini_player_root)
        thumbnailView = findViewById(R.id.thumbnail_view)
        currentThumbnailUrl = ""
        titleLabelView = findViewById(R.id.title_view)
        subtitleLabelView = findViewById(R.id.subtitle_view)
        playbackButton = findViewById(R.id.button)
        progressBar = findViewById(R.id.progress_bar)

        // Must run before the first updateView so that fallbackThumbnail and posterScaleType are
        // already set when the thumbnail is reset.
        applyAttributeSet()

        viewModel.init()

        observeViewModel()

        // Read before the first updatePlaybackState because updatePlayButtonIcon uses these flags
        // to decide whether to show the stop icon.
        isStreamLive = videoStatus.isStreamLive()
        isDvrSupported = videoStatus.isDVRSupported()

        updateView(videoStatus)
        updatePlaybackState(videoStatus.getPlayerState(), videoStatus.isAdPlaying())

        playbackButton.setOnClickListener(createPlaybackClickListener())
    }


    /**
     * Requires the view's context to be a LifecycleOwner. Each emission stores the live and DVR
     * flags before redrawing, so the icon choice sees the new values.
     */
    private fun observeViewModel() {
        (context as LifecycleOwner).also {
            viewModel.videoStatusLiveData.observe(it) { status ->
                val isStreamLive = status.isStreamLive()
                val isDvrSupported = status.isDVRSupported()
                this.isStreamLive = isStreamLive
                this.isDvrSupported = isDvrSupported

                updateView(status)
                updatePlaybackState(status.getPlayerState(), status.isAdPlaying())
            }
        }
    }


    // region Content Update

    private fun updateView(videoStatus: VideoStatus) {
        Logger.d(LOG_TAG, "updateView")

        val newImageUrl = viewModel.resolveImageUrl(videoStatus)
        // An empty URL always resets to the fallback, even when the previous URL was empty too,
        // while an unchanged non-empty URL leaves the loaded image alone. Example: going from A to
        // B shows the fallback, drops A's callback and starts loading B.
        if (newImageUrl.isEmpty() || newImageUrl != currentThumbnailUrl) {
            thumbnailView.setImageDrawable(fallbackThumbnail)
            thumbnailView.scaleType = viewModel.toScaleType(posterScaleType)
            pendingThumbnailCallback = null

            if (!TextUtils.isEmpty(newImageUrl)) {
                loadThumbnail(newImageUrl, thumbnailView)
            }
            currentThumbnailUrl = newImageUrl
        }

        titleLabelView.text = viewModel.resolveTitle(activity)
        subtitleLabelView.text = viewModel.resolveSubtitle(activity)

        // Update progress
        progressBar.max = viewModel.getDurationSeconds(videoStatus)
        // Both values come from the view model, and the progress is drawn as a share of the max.
        progressBar.progress = viewModel.getPositionSeconds(videoStatus)
    }

    private fun loadThumbnail(imageURL: String, imageView: ImageView) {
        Logger.d(LOG_TAG, "loadImageURL with url = $imageURL")
        if (!TextUtils.isEmpty(imageURL)) {
            val callback = MiniPlayerLayout.ThumbnailCallback(imageView, this@MiniPlayerLayout)
            pendingThumbnailCallback = callback
            ImageLoader.loadImage(imageURL, callback)
        }
    }

    /**
     * Applies a loader result only while it is still the layout's pending callback. A slow load
     * for an old URL therefore cannot overwrite the newer image or the fallback.
     */
    private class ThumbnailCallback(
        private val imageView: ImageView,
        private val layout: MiniPlayerLayout
    ) : ICommandCallback<Bitmap> {

        override fun onSuccess(result: Bitmap) {
            if (layout.pendingThumbnailCallback !== this) return
            imageView.setImageBitmap(result)
        }

        override fun onFailure(error: BelsarioError) {
            if (layout.pendingThumbnailCallback !== this) return
            // On failure the fallback drawable is shown, and the scale type set in updateView is
            // left as it is.
            imageView.setImageDrawable(layout.fallbackThumbnail)
            Logger.w(LOG_TAG, "image load failed")
        }
    }

    // endregion


    // region Playback State

    private fun updatePlaybackState(newState: Int, newAdPlaying: Boolean) {
        Logger.d(LOG_TAG, "updateButtonState adPlaying = $newAdPlaying playerState = $newState")
        // Only a change in the state or the ad flag reaches the button, so repeated identical
        // statuses do nothing here.
        if (playerState != newState || adPlaying != newAdPlaying) {
            when (newState) {
                // States 2 and 3 enable the button unless an ad plays, and only state 2 counts as
                // playing. Any other state disables the button and shows the play or stop icon.
                2, 3 -> setPlaybackButtonState(
                    newState,
                    newAdPlaying
                )
                else -> {
                    playbackButton.isEnabled = false
                    isPlaying = false
                    updatePlayButtonIcon()
                }
            }

            adPlaying = newAdPlaying
            playerState = newState
        }
    }

    private fun setPlaybackButtonState(playerState: Int, adPlaying: Boolean) {
        Logger.d(LOG_TAG, "setPlaybackButtonState")

        // The button stays disabled while an ad plays, but the icon still follows the player
        // state.
        playbackButton.isEnabled = !adPlaying
        isPlaying = 2 == playerState
        updatePlayButtonIcon()
    }

    private fun updatePlayButtonIcon() {
        val resId: Int

        // The stop icon takes priority over pause and play only for a live stream without DVR
        // whose layout config asks for stop. The click listener uses the same condition.
        if (isStreamLive && !isDvrSupported && LayoutConfigFacade.getInstance().getLivePlaybackButtonAction() == "stop") {
            resId = R.drawable.cast_ic_mini_controller_stop
        } else if (isPlaying) {
            resId = R.drawable.cast_ic_mini_controller_pause
        } else {
            resId = R.drawable.cast_ic_mini_controller_play
        }

        playbackButton.setImageResource(resId)
    }


    private fun createPlaybackClickListener(): View.OnClickListener {
        Logger.d(LOG_TAG, "createPlaybackButtonClickListener")
        return View.OnClickListener {
            val layoutConfig = LayoutConfigFacade.getInstance()
            // Clicks do nothing while the view model has no client.
            val videoClient = viewModel.videoClient ?: return@OnClickListener

            // Live streams without DVR either stop or, only in "playpause" mode, toggle playback
            if (isStreamLive && !isDvrSupported) {
                val value = layoutConfig.getLivePlaybackButtonAction()
                if (value == "stop") {
                    videoClient.stop()
                    return@OnClickListener
                }
                // Example: a live stream without DVR toggles only when the action is playpause and
                // live play/pause is not disabled, and any other value ignores the click. Non-live
                // streams and DVR streams always toggle.
                if (value != "playpause" || layoutConfig.isLivePlayPauseDisabled()) {
                    return@OnClickListener
                }
            }
            togglePlayback(videoClient)
        }
    }

    /**
     * Flips isPlaying and the icon right away instead of waiting for the next status. The stored
     * playerState is not changed here.
     */
    private fun togglePlayback(videoClient: VideoClient) {
        if (isPlaying) {
            videoClient.pause()
            isPlaying = false
            updatePlayButtonIcon()
        } else {
            videoClient.play()
            isPlaying = true
            updatePlayButtonIcon()
        }
    }

    // endregion


    // region Config

    fun applyAttributeSet() {
        Logger.d(LOG_TAG, "applyAttributeSet")
        // Passing a null attribute set means every value comes from the given default style
        // resource.
        val attrs = activity.obtainStyledAttributes(
            null,
            R.styleable.VZBCastBar,
            0,
            R.style.Widget_Belsario_Futura_BelsarioCastBar
        )

        fallbackThumbnail =
            attrs.getDrawable(R.styleable.VZBCastBar_vzb_castBarPlayingThumbnailFallback)

        val titleStyle =
            attrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarPlayingTitleLabelStyle, 0)
        TextViewCompat.setTextAppearance(titleLabelView, titleStyle)

        val subtitleStyle =
            attrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarPlayingSubtitleLabelStyle, 0)
        TextViewCompat.setTextAppearance(subtitleLabelView, subtitleStyle)

        // The position attributes default to -1. Like any value other than 1, this selects top and
        // parent-left alignment below.
        posterScaleType = attrs.getInt(R.styleable.VZBCastBar_vzb_castBarPosterImageScaleType, -1)
        progressBarVerticalPosition =
            attrs.getInt(R.styleable.VZBCastBar_vzb_castBarProgressBarVerticalPosition, -1)
        progressBarHorizontalPosition =
            attrs.getInt(R.styleable.VZBCastBar_vzb_castBarProgressBarHorizontalPosition, -1)

        val progressBarLayoutParams = progressBar.layoutParams as RelativeLayout.LayoutParams
        // A -1 passed to addRule is RelativeLayout.TRUE. Value 1 aligns the bar to the parent's
        // bottom edge, and any other value to the top.
        when (progressBarVerticalPosition) {
            1 -> progressBarLayoutParams.addRule(ALIGN_PARENT_BOTTOM, -1)
            else -> progressBarLayoutParams.addRule(ALIGN_PARENT_TOP, -1)
        }
        when (progressBarHorizontalPosition) {
            // Value 1 lines the bar up with the left edge of the details container instead of the
            // parent.
            1 -> progressBarLayoutParams.addRule(ALIGN_LEFT, R.id.mini_player_details_container)
            else -> progressBarLayoutParams.addRule(ALIGN_PARENT_LEFT, -1)
        }
        progressBar.layoutParams = progressBarLayoutParams

        // Recycled only after every attribute has been read, since the typed array must not be
        // used afterwards.
        attrs.recycle()
    }

    // endregion


    // region Lifecycle

    fun onStart() {
        Logger.d(LOG_TAG, "onStart")
    }

    fun onStop() {
        Logger.d(LOG_TAG, "onStop")
        // Detaches the shared view model when stopped, while onStart only logs.
        viewModel.detach()
    }

    // endregion


    companion object {
        private const val LOG_TAG = "VZBSDK_MiniPlayerLayout"
    }
}
