/*
 * Shows a compact cast playback bar (thumbnail, title, subtitle, progress bar and one
 * play/pause/stop button) driven by a VideoStatus. Construction inflates the layout, applies the
 * cast bar style attributes, then renders the given status once. After that, the view model's
 * videoStatusLiveData pushes each new status through updateView and updateButtonState. The fields
 * isStreamLive and isPlaying are shared state: status updates and button taps both write them, and
 * setPlayPauseIcon reads them to pick the icon. Taps are sent to the view model's VideoClient, and
 * the host's onStop is forwarded to the view model.
 */
package tv.belsario.ui.castbar.view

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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import tv.belsario.R
import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.VideoClient
import tv.belsario.api.session.VideoStatus
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.castbar.viewmodel.MiniPlayerLayoutViewModel
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

class MiniPlayerLayout : RelativeLayout {

    /**
     * Context used for inflation, styling and text lookup; the lazy viewModel casts it to
     * FragmentActivity, so any other Context fails on first access.
     */
    private var activity: Context
    /**
     * Status rendered once in init; later statuses arrive only through the LiveData observer.
     */
    private var videoStatus: VideoStatus

    // View Model
    private val viewModel by lazy {
        // Scoped to the activity, so every MiniPlayerLayout in the same activity shares one view
        // model instance.
        ViewModelProviders.of(activity as FragmentActivity)
            .get(MiniPlayerLayoutViewModel::class.java)
    }

    lateinit var baseView: RelativeLayout
    lateinit var thumbnailView: ImageView
    lateinit var titleLabelView: TextView
    lateinit var subtitleLabelView: TextView
    lateinit var playbackButton: ImageView
    lateinit var progressBar: ProgressBar

    /**
     * URL last applied to the thumbnail, so the image is reset and reloaded only when the URL
     * changes.
     */
    private var lastThumbnailUrl: String = ""
    /**
     * Starting values of the gate in updateButtonState: a first status whose state differs from
     * -1, or whose ad flag is true, updates the button.
     */
    private var lastPlayerState: Int = -1
    private var wasAdPlaying: Boolean = false
    private var isPlaying: Boolean = false
    private var isStreamLive: Boolean = false

    private var miniPlayerThumbnailFallback: Drawable? = null
    private var scaleType = -1
    private var castBarProgressBarVerticalAlignment = 0 // 0=top, 1=bottom
    private var castBarProgressBarHorizontalAlignment = 0 // 0=left, 1=aligned with mini player info

    /**
     * Needs a FragmentActivity that is also a LifecycleOwner, because init reaches the view model
     * and the LiveData observer.
     */
    constructor(activity: Context, videoStatus: VideoStatus) : super(activity) {
        this.activity = activity
        this.videoStatus = videoStatus
        init()
    }

    /**
     * The mini player of MiniCastBarFragment: it starts from the current session's video status.
     */
    constructor(activity: FragmentActivity) : this(activity, currentVideoStatus())

    /**
     * Reads the VZBCastBar attributes from the Futura cast bar default style, since no XML
     * attribute set is passed, and applies them to the already found child views. It must run
     * after the findViewById calls in init.
     */
    fun applyAttributeSet() {
        Logger.d(LOG_TAG, "applyAttributeSet")
        val attrs = activity.obtainStyledAttributes(
            null,
            R.styleable.VZBCastBar,
            0,
            R.style.Widget_Belsario_Futura_BelsarioCastBar
        )
        miniPlayerThumbnailFallback = attrs.getDrawable(R.styleable.VZBCastBar_vzb_castBarPlayingThumbnailFallback)
        val castBarPlayingTitleTextStyle =
            attrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarPlayingTitleLabelStyle, 0)
        TextViewCompat.setTextAppearance(
            titleLabelView,
            castBarPlayingTitleTextStyle
        )
        val castBarPlayingSubtitleTextStyle =
            attrs.getResourceId(R.styleable.VZBCastBar_vzb_castBarPlayingSubtitleLabelStyle, 0)
        TextViewCompat.setTextAppearance(
            subtitleLabelView,
            castBarPlayingSubtitleTextStyle
        )
        // Kept raw and turned into an ImageView scale type by the view model each time a thumbnail
        // loads.
        scaleType = attrs.getInt(R.styleable.VZBCastBar_vzb_castBarPosterImageScaleType, -1)
        castBarProgressBarVerticalAlignment =
            attrs.getInt(R.styleable.VZBCastBar_vzb_castBarProgressBarVerticalPosition, -1)
        castBarProgressBarHorizontalAlignment =
            attrs.getInt(R.styleable.VZBCastBar_vzb_castBarProgressBarHorizontalPosition, -1)
        // Update Progress Bar Vertical Alignment
        val progressBarParams = progressBar.layoutParams as RelativeLayout.LayoutParams
        // Any value other than 1, including the -1 default, pins the bar to the top.
        if (castBarProgressBarVerticalAlignment == 1) {
            progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        } else {
            progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
        }
        // Update Progress Bar Horizontal Alignment
        if (castBarProgressBarHorizontalAlignment == 1) {
            progressBarParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.mini_player_details_container)
        } else {
            progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
        }
        progressBar.layoutParams = progressBarParams
        // The TypedArray must not be read after recycle, so every value is taken out above.
        attrs.recycle()
    }

    fun onStart() {
        Logger.d(LOG_TAG, "onStart")
    }

    fun onStop() {
        Logger.d(LOG_TAG, "onStop")
        // Only the view model does stop work; onStart only logs.
        viewModel.onStop()
    }

    // UI Init
    fun init() {
        Logger.d(LOG_TAG, "init")
        // Inflates into this layout, so the ids below are found among its children.
        LayoutInflater.from(activity).inflate(R.layout.vzb_mini_player, this)

        baseView = findViewById(R.id.mini_player_root)
        thumbnailView = findViewById(R.id.thumbnail_view)
        lastThumbnailUrl = ""
        titleLabelView = findViewById(R.id.title_view)
        subtitleLabelView = findViewById(R.id.subtitle_view)
        playbackButton = findViewById(R.id.button)
        progressBar = findViewById(R.id.progress_bar)

        // Order matters: styling needs the views found above, and the first render below needs the
        // fallback drawable and scaleType set here.
        applyAttributeSet()

        // Initialize view model
        viewModel.init()
        observeLiveData()

        // Update UI
        isStreamLive = videoStatus.isStreamLive()
        // isStreamLive is set just before this because setPlayPauseIcon, reached from
        // updateButtonState, reads it.
        updateView(videoStatus)
        updateButtonState(videoStatus.playerState, videoStatus.isAdPlaying)


        // Setup Play pause Button Click Listener
        playbackButton.setOnClickListener(createPlaybackButtonClickListener())
    }

    /**
     * Observe observable fields or observables from the subscribed ViewModels
     */
    fun observeLiveData() {
        // Same cast as the view model's: the context must be a LifecycleOwner, and updates stop
        // while its lifecycle is inactive.
        val lifecycleOwner = context as LifecycleOwner
        viewModel.videoStatusLiveData.observe(lifecycleOwner, Observer {
            isStreamLive = it.isStreamLive()
            updateView(it)
            updateButtonState(it.playerState, it.isAdPlaying)
        })
    }

    fun updateView(videoStatus: VideoStatus) {
        Logger.d(LOG_TAG, "updateView")

        // For a new URL the fallback is shown at once, the URL is stored as the view's tag, and a
        // non-empty URL starts an async load. An empty URL leaves just the fallback.
        val thumbnailUrl = viewModel.getThumbnailUrl(videoStatus)
        // Update thumbnail view if new item
        if (thumbnailUrl != lastThumbnailUrl) {
            thumbnailView.setImageDrawable(miniPlayerThumbnailFallback)
            thumbnailView.setTag(R.id.thumbnail_view, thumbnailUrl)
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                loadImageURL(thumbnailUrl, thumbnailView)
                thumbnailView.scaleType = viewModel.getScaleType(scaleType)
            }
            lastThumbnailUrl = thumbnailUrl
        }

        // Title and subtitle come from the view model's own state, not from the status passed in.
        titleLabelView.text = viewModel.getTitleText(activity)
        subtitleLabelView.text = viewModel.getSubTitleText(activity)
        // max is set before progress so the position is bounded by the new duration.
        progressBar.max = viewModel.getStreamDuration(videoStatus)
        progressBar.progress = viewModel.getStreamPosition(videoStatus)
    }

    fun loadImageURL(url: String, view: ImageView) {
        Logger.d(LOG_TAG, "loadImageURL with url = $url")
        if (!TextUtils.isEmpty(url)) {
            view.setTag(R.id.thumbnail_view, url)
            UiUtils.getImageAsync(
                url,
                object : ICommandCallback<Bitmap> {
                    override fun onSuccess(result: Bitmap) {
                        // Drops stale results: if the URL tag has moved on to a newer URL, a late
                        // bitmap for URL A is ignored while URL B is current.
                        if (view.getTag(R.id.thumbnail_view) != url) return
                        view.setImageBitmap(result)
                    }

                    override fun onFailure(error: BelsarioError) {
                        if (view.getTag(R.id.thumbnail_view) != url) return
                        view.setImageDrawable(miniPlayerThumbnailFallback)
                        Logger.w(LOG_TAG, "image load failed")
                    }
                })
        }
    }

    /**
     * The button is touched only when the state or ad flag changes. For example, 2 followed by 2
     * keeps the icon, so a tap's local toggle in handlePlayPause stays until a different state
     * arrives.
     */
    fun updateButtonState(playerState: Int, adPlaying: Boolean) {
        Logger.d(LOG_TAG, "updateButtonState adPlaying = $adPlaying playerState = $playerState")

        // Update the buttons only when player state changes
        if (lastPlayerState != playerState || wasAdPlaying != adPlaying) {
            // Only states 2 (playing) and 3 keep the button usable
            if (playerState == 2 ||
                    playerState == 3) {
                // Update buttons
                setPlaybackButtonState(playerState, adPlaying)
            } else {
                // Disable buttons
                playbackButton.isEnabled = false
                isPlaying = false
                setPlayPauseIcon()
            }
            wasAdPlaying = adPlaying
            lastPlayerState = playerState
        }
    }

    fun setPlaybackButtonState(playerState: Int, adPlaying: Boolean) {
        Logger.d(LOG_TAG, "setPlaybackButtonState")

        // For states 2 and 3 the button is disabled while an ad plays. Only state 2 shows the
        // pause icon, so 3 shows play.
        playbackButton.isEnabled = !adPlaying
        isPlaying = (2 == playerState)
        setPlayPauseIcon()
    }

    /**
     * The stop icon is used only for a live stream whose live button type is "stop". Every other
     * case shows pause when isPlaying and play otherwise.
     */
    fun setPlayPauseIcon() {
        val resourceId: Int
        if (isStreamLive &&
            UiConfigManager.getInstance().getPlayActionButtonTypeForLiveContent() == "stop"){
            resourceId = R.drawable.cast_ic_mini_controller_stop
        } else {
            if (isStreamLive &&
                UiConfigManager.getInstance().getPlayActionButtonTypeForLiveContent() == "playpause") {
                resourceId = if (isPlaying) {
                    R.drawable.cast_ic_mini_controller_pause
                } else {
                    R.drawable.cast_ic_mini_controller_play
                }
            } else {
                resourceId = if (isPlaying) {
                    R.drawable.cast_ic_mini_controller_pause
                } else {
                    R.drawable.cast_ic_mini_controller_play
                }
            }
        }
        playbackButton.setImageResource(resourceId)
        Logger.d(LOG_TAG, "setPlaybackButtonState resourceId: $resourceId")
    }

    fun createPlaybackButtonClickListener(): View.OnClickListener {
        Logger.d(LOG_TAG, "createPlaybackButtonClickListener")

        // For live streams, "stop" stops playback and "playpause" toggles unless the cast bar
        // disables it. Any other type, or a null client, makes the tap do nothing.
        return View.OnClickListener {
            val uiConfig = UiConfigManager.getInstance()
            val videoClient = viewModel.videoClient
            videoClient?.apply {
                if (isStreamLive) {
                    when (uiConfig.getPlayActionButtonTypeForLiveContent()) {
                        "stop" -> stop()
                        "playpause" -> {
                            if (!uiConfig.disablePlayPauseButtonForLiveContentCastBar()) {
                                handlePlayPause(videoClient)
                            }
                        }
                    }
                } else {
                    handlePlayPause(videoClient)
                }
            }
        }
    }

    /**
     * Chooses pause or play from the local isPlaying flag, not from the client, and flips the flag
     * and icon right away without waiting for a status update.
     */
    fun handlePlayPause(videoClient: VideoClient){
        isPlaying = if (isPlaying) {
            videoClient.pause()
            false
        } else {
            videoClient.play()
            true
        }
        setPlayPauseIcon()
    }

    companion object {
        const val LOG_TAG = "VZBSDK_MiniPlayerLayout"

        // An empty status when no session plays yet; updates come through the view model.
        private fun currentVideoStatus(): VideoStatus =
            BelsarioContext.getInstance().sessionManager?.currentSession?.videoClient?.videoStatus ?: VideoStatus()
    }
}
