/*
 * Builds a directional-pad control from an inflated layout of four arrow buttons and a center
 * button, with one icon per arrow. Construction runs a fixed sequence. It binds the child views,
 * reads the styled attributes and applies them, then attaches click listeners, touch listeners and
 * accessibility labels. Each click, whether from a tap or from clickDirection, is turned into a
 * direction name and sent as a JSON event through the plugin manager from BelsarioContext. Touch
 * listeners only change icon alpha and scale as press feedback. The public methods adjust enabled
 * state, visibility and alpha per direction constant.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import org.json.JSONObject
import tv.belsario.R
import tv.belsario.api.BelsarioContext

/**
 * A DPad (directional pad) widget.
 *
 * Features:
 * - Center button for select/enter action
 * - Up, Down, Left, Right arrow buttons for navigation
 * - Icon scale-up on press
 *
 * Reads the following XML attributes:
 * - app:vzb_dpadButtonColor
 * - app:vzb_dpadButtonPressedColor
 * - app:vzb_dpadIconColor
 * - app:vzb_dpadButtonSize
 * - app:vzb_dpadCenterButtonSize
 * - app:vzb_dpadShowCenterButton   - Whether to show the center button
 * - app:vzb_dpadUpDrawable         - Custom up arrow drawable
 * - app:vzb_dpadDownDrawable       - Custom down arrow drawable
 * - app:vzb_dpadLeftDrawable       - Custom left arrow drawable
 * - app:vzb_dpadRightDrawable      - Custom right arrow drawable
 * - app:vzb_dpadCenterDrawable
 */
class DPadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_dpadViewStyle
) : FrameLayout(context, attrs, defStyleAttr) {

    // Button views
    private lateinit var upButton: View
    private lateinit var downButton: View
    private lateinit var leftButton: View
    private lateinit var rightButton: View
    /**
     * The center button has no matching icon field, so icon-based changes such as
     * setDirectionEnabled's alpha and the press feedback reach only the four arrows.
     */
    private lateinit var centerButton: View

    // Icon views
    private lateinit var upIcon: ImageView
    /**
     * Alpha and scale changes in this class are applied to these icons, never to the buttons; the
     * buttons only receive enabled state, visibility and listeners.
     */
    private lateinit var downIcon: ImageView
    private lateinit var leftIcon: ImageView
    private lateinit var rightIcon: ImageView

    // Configuration
    @ColorInt
    private var buttonColor: Int = 0

    @ColorInt
    private var buttonPressedColor: Int = 0

    @ColorInt
    private var iconColor: Int = 0

    /**
     * Drawable ids stay 0 unless an attribute sets them, and applyAttributes treats 0 as keeping
     * the icon already defined by the inflated layout.
     */
    @DrawableRes
    private var upDrawable: Int = 0

    @DrawableRes
    private var downDrawable: Int = 0

    @DrawableRes
    private var leftDrawable: Int = 0

    @DrawableRes
    private var rightDrawable: Int = 0

    @DrawableRes
    private var centerDrawable: Int = 0

    /**
     * Sizes hold pixel values, because getDimension converts a dp or sp attribute using the
     * display metrics.
     */
    private var buttonSize: Float = 0f
    private var centerButtonSize: Float = 0f
    /**
     * Defaults to true, so the center button shows when the attribute is absent.
     */
    private var showCenterButton: Boolean = true

    /**
     * Runs after the property initializers above, so every field already holds its default before
     * readAttributes overwrites some of them; defStyleRes is always passed as 0.
     */
    init {
        initView(context, attrs, defStyleAttr, 0)
    }

    /**
     * The order matters: views must be bound before readAttributes, because applyAttributes writes
     * to the icons and center button, and listeners need the bound buttons.
     */
    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        // Inflate layout
        LayoutInflater.from(context).inflate(R.layout.vzb_view_dpad, this, true)

        // Find views
        bindViews()

        // Load attributes
        readAttributes(context, attrs, defStyleAttr, defStyleRes)

        // Setup click listeners
        setClickListeners()

        // Setup accessibility
        setContentDescriptions()

        // Preview icon alpha in the layout editor
        if (isInEditMode) {
            // In the layout editor this replaces the 0.4 resting alpha set by applyAttributes with
            // 0.7.
            setIconsFaded()
        }
    }

    /**
     * Each id must exist in the layout inflated by initView; lookups search this FrameLayout
     * because inflation attached the layout to it.
     */
    private fun bindViews() {
        upButton = findViewById(R.id.dpad_button_up)
        downButton = findViewById(R.id.dpad_button_down)
        leftButton = findViewById(R.id.dpad_button_left)
        rightButton = findViewById(R.id.dpad_button_right)
        centerButton = findViewById(R.id.dpad_button_center)

        upIcon = findViewById(R.id.dpad_icon_up)
        downIcon = findViewById(R.id.dpad_icon_down)
        leftIcon = findViewById(R.id.dpad_icon_left)
        rightIcon = findViewById(R.id.dpad_icon_right)
    }

    /**
     * Only attributes actually supplied by XML, the default style or the theme appear among the
     * typedArray indexes, so any unlisted attribute keeps its field default.
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.VZBDPadView,
            defStyleAttr,
            defStyleRes
        )

        try {
            for (i in 0 until typedArray.indexCount) {
                when (val attr = typedArray.getIndex(i)) {
                    R.styleable.VZBDPadView_vzb_dpadButtonColor -> {
                        // Colors fall back to 0 when a value cannot be resolved.
                        buttonColor = typedArray.getColor(attr, 0)
                    }
                    R.styleable.VZBDPadView_vzb_dpadButtonPressedColor -> {
                        buttonPressedColor = typedArray.getColor(attr, 0)
                    }
                    R.styleable.VZBDPadView_vzb_dpadIconColor -> {
                        iconColor = typedArray.getColor(attr, 0)
                    }
                    R.styleable.VZBDPadView_vzb_dpadButtonSize -> {
                        buttonSize = typedArray.getDimension(attr, 0f)
                    }
                    R.styleable.VZBDPadView_vzb_dpadCenterButtonSize -> {
                        centerButtonSize = typedArray.getDimension(attr, 0f)
                    }
                    R.styleable.VZBDPadView_vzb_dpadShowCenterButton -> {
                        // The fallback of true matches the field default.
                        showCenterButton = typedArray.getBoolean(attr, true)
                    }
                    R.styleable.VZBDPadView_vzb_dpadUpDrawable -> {
                        upDrawable = typedArray.getResourceId(attr, 0)
                    }
                    R.styleable.VZBDPadView_vzb_dpadDownDrawable -> {
                        downDrawable = typedArray.getResourceId(attr, 0)
                    }
                    R.styleable.VZBDPadView_vzb_dpadLeftDrawable -> {
                        leftDrawable = typedArray.getResourceId(attr, 0)
                    }
                    R.styleable.VZBDPadView_vzb_dpadRightDrawable -> {
                        rightDrawable = typedArray.getResourceId(attr, 0)
                    }
                    R.styleable.VZBDPadView_vzb_dpadCenterDrawable -> {
                        centerDrawable = typedArray.getResourceId(attr, 0)
                    }
                }
            }
        } finally {
            // Recycling in finally returns the array to the pool even if a getter throws.
            typedArray.recycle()
        }

        // Apply attributes
        applyAttributes()
    }

    /**
     * Called only at the end of readAttributes, once the fields are filled. It sets all four arrow
     * icons to DIM_ALPHA, the resting level that the touch release also restores.
     */
    private fun applyAttributes() {
        // Apply custom drawables if provided
        if (upDrawable != 0) {
            upIcon.setImageResource(upDrawable)
        }
        if (downDrawable != 0) {
            downIcon.setImageResource(downDrawable)
        }
        if (leftDrawable != 0) {
            leftIcon.setImageResource(leftDrawable)
        }
        if (rightDrawable != 0) {
            rightIcon.setImageResource(rightDrawable)
        }

        // Show/hide center button
        centerButton.visibility = if (showCenterButton) View.VISIBLE else View.GONE

        // Apply default alphas
        setIconAlpha(upIcon, DIM_ALPHA)
        setIconAlpha(downIcon, DIM_ALPHA)
        setIconAlpha(leftIcon, DIM_ALPHA)
        setIconAlpha(rightIcon, DIM_ALPHA)
    }

    private fun setClickListeners() {
        upButton.setOnClickListener { onDirectionClicked(DIRECTION_UP) }
        downButton.setOnClickListener { onDirectionClicked(DIRECTION_DOWN) }
        leftButton.setOnClickListener { onDirectionClicked(DIRECTION_LEFT) }
        rightButton.setOnClickListener { onDirectionClicked(DIRECTION_RIGHT) }
        // Each click listener maps its button to a fixed direction constant, so onDirectionClicked
        // receives only values 0 to 4 from taps.
        centerButton.setOnClickListener { onDirectionClicked(DIRECTION_CENTER) }

        // Setup touch feedback for arrow buttons
        setTouchListeners()
    }

    /**
     * Converts the int code to the name used in both the log and the event payload; any value
     * outside the five constants becomes UNKNOWN.
     */
    private fun onDirectionClicked(direction: Int) {
        val directionName = when (direction) {
            DIRECTION_UP -> "UP"
            DIRECTION_DOWN -> "DOWN"
            DIRECTION_LEFT -> "LEFT"
            DIRECTION_RIGHT -> "RIGHT"
            DIRECTION_CENTER -> "CENTER"
            else -> "UNKNOWN"
        }

        // The log tag is fixed text and is independent of the event name sent below.
        Log.d("SearchDPad", "DPAD Direction clicked: $directionName")

        // Send event to plugin manager
        sendDirectionEvent(directionName)
    }

    /**
     * Looks up the plugin manager on every click instead of holding a reference, and builds a
     * payload with the single key direction.
     */
    private fun sendDirectionEvent(directionName: String) {
        // Send event via plugin manager
        val pluginManager = BelsarioContext.getInstance().pluginManager
        val data = JSONObject().apply {
            put("direction", directionName)
        }
        // For example an up tap sends "tv.belsario.dpad" with {"direction":"UP"}.
        pluginManager.sendEvent("tv.belsario.dpad", data)
    }

    /**
     * Pairs each arrow button with its icon so that one loop can install identical feedback for
     * all four; the center button gets no touch listener.
     */
    private fun setTouchListeners() {
        // Arrow button touch listeners for visual feedback
        val arrowButtons = mapOf(
            upButton to upIcon,
            downButton to downIcon,
            leftButton to leftIcon,
            rightButton to rightIcon
        )

        for ((button, icon) in arrowButtons) {
            button.setOnTouchListener { _, event ->
                when (event.action) {
                    // A press on up, for example, takes upIcon from alpha 0.4 and scale 1.0 to
                    // alpha 1.0 and scale 1.1.
                    MotionEvent.ACTION_DOWN -> {
                        setIconAlpha(icon, FULL_ALPHA)
                        icon.scaleX = 1.1f
                        icon.scaleY = 1.1f
                    }
                    // CANCEL is handled together with UP so that an interrupted gesture also
                    // restores 0.4 alpha and 1.0 scale.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        setIconAlpha(icon, DIM_ALPHA)
                        icon.scaleX = 1.0f
                        icon.scaleY = 1.0f
                    }
                }
                // Returning false lets the button's own touch handling run, which is what still
                // delivers the click listener.
                false // Don't consume the event
            }
        }
    }

    private fun setIconAlpha(icon: ImageView, alpha: Float) {
        icon.alpha = alpha
    }

    /**
     * The labels are fixed English strings set directly rather than taken from resources.
     */
    private fun setContentDescriptions() {
        upButton.contentDescription = "Navigate up"
        downButton.contentDescription = "Navigate down"
        leftButton.contentDescription = "Navigate left"
        rightButton.contentDescription = "Navigate right"
        centerButton.contentDescription = "Select"
    }

    private fun setIconsFaded() {
        setIconAlpha(upIcon, 0.7f)
        setIconAlpha(downIcon, 0.7f)
        setIconAlpha(leftIcon, 0.7f)
        setIconAlpha(rightIcon, 0.7f)
    }

    /**
     * Covers all five constants, including the center, and gives null for any other value so the
     * public setters ignore it.
     */
    private fun getButton(direction: Int): View? {
        return when (direction) {
            DIRECTION_UP -> upButton
            DIRECTION_DOWN -> downButton
            DIRECTION_LEFT -> leftButton
            DIRECTION_RIGHT -> rightButton
            DIRECTION_CENTER -> centerButton
            else -> null
        }
    }

    /**
     * Gives null for DIRECTION_CENTER as well as for unknown values, because the center has no
     * icon field.
     */
    private fun getIcon(direction: Int): ImageView? {
        return when (direction) {
            DIRECTION_UP -> upIcon
            DIRECTION_DOWN -> downIcon
            DIRECTION_LEFT -> leftIcon
            DIRECTION_RIGHT -> rightIcon
            else -> null
        }
    }

    // Public API

    /**
     * Sets whether a specific direction is enabled.
     * Disabled buttons have a dimmed appearance.
     */
    fun setDirectionEnabled(direction: Int, enabled: Boolean) {
        // For example, disabling left sets leftButton.isEnabled to false and leftIcon alpha to
        // 0.2, while enabling it sets the alpha to 0.4, the same as DIM_ALPHA.
        getButton(direction)?.isEnabled = enabled
        getIcon(direction)?.alpha = if (enabled) 0.4f else 0.2f
    }

    /**
     * Sets whether a specific direction is visible.
     */
    fun setDirectionVisible(direction: Int, visible: Boolean) {
        // GONE removes the view from layout rather than just hiding it; the button and its icon
        // change together.
        getButton(direction)?.visibility = if (visible) View.VISIBLE else View.GONE
        getIcon(direction)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Programmatically triggers a direction click.
     */
    fun clickDirection(@SourceRetention direction: Int) {
        // performClick runs the same click listener as a tap, so the same plugin event is sent,
        // but no MotionEvent is involved and the icon shows no press feedback.
        getButton(direction)?.performClick()
    }

    /**
     * A marker annotation without members; with SOURCE retention it is discarded after compilation
     * and does not change behavior at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class SourceRetention

    /**
     * These int codes are the direction values accepted by the public methods and matched by every
     * when in the class.
     */
    companion object {
        // Direction constants
        const val DIRECTION_UP = 0
        const val DIRECTION_DOWN = 1
        const val DIRECTION_LEFT = 2
        const val DIRECTION_RIGHT = 3
        const val DIRECTION_CENTER = 4

        /**
         * The resting icon alpha used at setup and after release; FULL_ALPHA applies only while an
         * arrow is pressed.
         */
        private const val DIM_ALPHA = 0.4f
        private const val FULL_ALPHA = 1.0f
    }
}
