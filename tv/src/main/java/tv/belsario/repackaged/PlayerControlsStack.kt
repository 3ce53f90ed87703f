/*
 * Vertical LinearLayout that builds its player controls in code at construction time, reading from
 * its style attributes a spacing margin and a resource array that lists which controls to add and
 * in what order. Each entry of that array matching one of four known ids adds one control, themed
 * through a ContextThemeWrapper around a per-control style, and exposes it through a read-only
 * property. Entries matching no known id are ignored, and a control missing from the array leaves
 * its property null. The margin and the id list are read before addControls runs, because the add
 * methods use internalMargin. A repeated id adds a second view and the property then points only
 * at the newer one.
 */
package tv.belsario.repackaged

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.LinearLayout
import tv.belsario.R
import tv.belsario.ui.helpers.StyleResHelper
import tv.belsario.ui.presentations.views.AudioControlSeekBar
import tv.belsario.ui.presentations.views.DeviceInfoView
import tv.belsario.ui.presentations.views.PlaybackControlsView
import tv.belsario.ui.presentations.views.VideoControlSeekBar

/**
 * A vertical linear layout that stacks the player controls.
 */
open class PlayerControlsStack @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_playerControlsStackV4Style
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * These four are set only by the add methods during construction; callers must handle null
     * when the style's widget order leaves a control out.
     */
    var deviceInfoView: DeviceInfoView? = null
        private set
    var playbackControlsView: PlaybackControlsView? = null
        private set
    var videoControlSeekBar: VideoControlSeekBar? = null
        private set
    var audioControlSeekBar: AudioControlSeekBar? = null
        private set

    /**
     * Holds the widget order read from the style; the array position decides the top-to-bottom
     * position of each control.
     */
    private var widgetIds: IntArray = intArrayOf()
    private var internalMargin: Int = 0

    /**
     * Orientation is set before any control is added so the children stack vertically.
     */
    init {
        orientation = VERTICAL
        readStyleAttributes(context, attrs, defStyleAttr)
    }

    private fun readStyleAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val a = context.theme.obtainStyledAttributes(
            attrs, R.styleable.VZBPlayerControlsStackV4, defStyleAttr, 0
        )
        // Controls are built while the styled attributes are still open, and finally recycles them
        // even if building a control throws.
        try {
            // Falls back to 30 dp converted for the screen; at density 2.0 that is 60 px.
            internalMargin = a.getDimensionPixelSize(
                R.styleable.VZBPlayerControlsStackV4_vzb_internalMargin,
                dpToPx(DEFAULT_MARGIN_DP)
            )

            // When the style gives no order, the default widget array is used.
            val widgetResourceId = a.getResourceId(
                R.styleable.VZBPlayerControlsStackV4_vzb_controlsWidgetOrder,
                R.array.belsario_player_control_widgets_default
            )
            widgetIds = loadWidgetIds(context, widgetResourceId)
            addControls(context, attrs, defStyleAttr)
        } finally {
            a.recycle()
        }
    }

    private fun addControls(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        for (id in widgetIds) {
            when (id) {
                // Any id not listed in this when falls through without adding a view.
                R.id.vzb_player_control_device_details ->
                    addDeviceInfoView(context, attrs, defStyleAttr)
                R.id.vzb_player_control_playback_buttons ->
                    addPlaybackControlsView(context, attrs, defStyleAttr)
                R.id.vzb_player_control_video_seek_bar ->
                    addVideoControlSeekBar(context, attrs, defStyleAttr)
                R.id.vzb_player_control_audio_seek_bar ->
                    addAudioControlSeekBar(context, attrs, defStyleAttr)
            }
        }
    }

    private fun addDeviceInfoView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val styleResourceId = StyleResHelper.getStyleResource(
            R.styleable.VZBPlayerControlsStackV4_vzb_deviceInfoViewStyle,
            context, attrs, R.styleable.VZBPlayerControlsStackV4, defStyleAttr
        )
        deviceInfoView = DeviceInfoView(ContextThemeWrapper(context, styleResourceId))
        deviceInfoView!!.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            // The bottom margin spaces this view from whatever control follows it.
            setMargins(0, 0, 0, internalMargin)
            gravity = Gravity.CENTER_HORIZONTAL
        }
        addView(deviceInfoView)
    }

    private fun addPlaybackControlsView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val styleResourceId = StyleResHelper.getStyleResource(
            R.styleable.VZBPlayerControlsStackV4_vzb_playbackControlsViewStyle,
            context, attrs, R.styleable.VZBPlayerControlsStackV4, defStyleAttr
        )
        playbackControlsView = PlaybackControlsView(
            ContextThemeWrapper(context, styleResourceId)
        )
        // The seek bar below carries its own vertical padding, so subtract it from the margin
        val checkBounceCompensation = playbackControlsView!!.resources
            .getDimensionPixelSize(R.dimen.vzb_seekbar_paddingVertical)
        playbackControlsView!!.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            // With internalMargin 60 px and a seek bar padding of 12 px the bottom margin becomes
            // 48 px; a padding larger than the margin gives a negative margin.
            setMargins(0, 0, 0, internalMargin - checkBounceCompensation)
            gravity = Gravity.CENTER
        }
        addView(playbackControlsView)
    }

    private fun addVideoControlSeekBar(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val styleResourceId = StyleResHelper.getStyleResource(
            R.styleable.VZBPlayerControlsStackV4_vzb_videoControlSeekBarStyle,
            context, attrs, R.styleable.VZBPlayerControlsStackV4, defStyleAttr
        )
        videoControlSeekBar = VideoControlSeekBar(
            ContextThemeWrapper(context, styleResourceId)
        ).apply {
            // Seek bars take the full width and get no bottom margin, unlike the device info and
            // playback views.
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        addView(videoControlSeekBar)
    }

    private fun addAudioControlSeekBar(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val styleResourceId = StyleResHelper.getStyleResource(
            R.styleable.VZBPlayerControlsStackV4_vzb_audioControlSeekBarStyle,
            context, attrs, R.styleable.VZBPlayerControlsStackV4, defStyleAttr
        )
        audioControlSeekBar = AudioControlSeekBar(ContextThemeWrapper(context, styleResourceId)).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        addView(audioControlSeekBar)
    }

    private fun loadWidgetIds(context: Context, widgetResourceId: Int): IntArray {
        val ta = context.resources.obtainTypedArray(widgetResourceId)
        val length = ta.length()
        val widgetIds = IntArray(length)
        for (i in 0 until length) {
            // An entry that is not a resource reference yields 0, which matches no control id and
            // is skipped in addControls.
            widgetIds[i] = ta.getResourceId(i, 0)
        }
        ta.recycle()
        return widgetIds
    }

    private fun dpToPx(dp: Int): Int {
        // toInt truncates toward zero, so 30 dp at density 1.33 gives 39.9, stored as 39 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    companion object {
        private const val DEFAULT_MARGIN_DP = 30
    }
}
