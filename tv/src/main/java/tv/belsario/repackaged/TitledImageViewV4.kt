/*
 * Vertical layout showing a title, a subtitle and a fixed-width image container holding a rounded
 * poster, a VideoStatusView overlay and, once loading ends, an extend button. The constructor
 * reads styled attributes, builds the child views in code and shows a tinted default drawable if
 * one is configured. loadPosterImage swaps in a downloaded bitmap through ImageLoadCallback, which
 * resizes the poster to the bitmap's aspect ratio. onMeasure records the image's measured size,
 * and onLayout copies it onto the container and asks for one extra layout pass, gated by
 * layoutPosted.
 */
package tv.belsario.repackaged

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import tv.belsario.R
import tv.belsario.ui.helpers.StyleResHelper
import tv.belsario.ui.presentations.views.BelsarioImageButton
import tv.belsario.ui.presentations.views.BelsarioTextView
import tv.belsario.ui.presentations.views.VideoStatusView
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

open class TitledImageViewV4 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = R.attr.vzb_titledImageV4Style
) : LinearLayout(context, attrs, defStyle) {

    companion object {
        private const val TAG = "TitledImageViewV4"
        private const val DEFAULT_IMAGE_WIDTH_DP = 240
        private const val TITLE_SUBTITLE_MARGIN_DP = 8
        private const val IMAGE_TOP_MARGIN_DP = 20
        private const val CORNER_RADIUS_DP = 12
        private const val EXTEND_BUTTON_SIZE_DP = 56
    }

    private var titleTextView: BelsarioTextView? = null
    private var subTitleTextView: BelsarioTextView? = null
    protected var imageContainer: RelativeLayout? = null
    private var imageView: RoundedCornerImageView? = null
    private var extendButton: BelsarioImageButton? = null
    var videoStatusView: VideoStatusView? = null
        private set

    /**
     * Image size captured in onMeasure; both stay 0 until an image with a drawable has been
     * measured, and onLayout ignores them until then.
     */
    private var imageHeightOnLayout = 0
    private var imageWidthOnLayout = 0
    /**
     * False means the container still owes one requestLayout; updatePosterSize and a successful
     * load reset it.
     */
    private var layoutPosted = false

    /**
     * -1 marks "no default drawable"; it is set from the attribute, defaulting to -1.
     */
    private var backupImageResId: Int? = null
    /**
     * Holds a color read with getColor, not a resource id; Color.TRANSPARENT means no tint is
     * applied.
     */
    private var tintResId = 0
    /**
     * Fraction scaled to a 0–255 drawable alpha, e.g. 0.5 gives 127.
     */
    private var alphaPercent = 1.0f
    /**
     * Width used for both the container and the image, and the base for the poster's height; 240
     * dp at density 2.0 is 480 px.
     */
    private var backupImageWidth = dpToPx(DEFAULT_IMAGE_WIDTH_DP)
    private var backupImageCornerRadius = dpToPx(CORNER_RADIUS_DP).toFloat()
    private var titleToSubTitlePadding = 0
    private var imageViewTopMargin = 0
    private var isExtendButtonVisible = true
    private var extendButtonClickListener: OnClickListener? = null

    /**
     * The cast truncates: 13 dp at density 1.5 is 19.5, giving 19 px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    init {
        orientation = VERTICAL

        // Read attributes
        context.theme.obtainStyledAttributes(attrs, R.styleable.VZBTitledImageViewV4, defStyle, 0).apply {
            // finally ensures the TypedArray is recycled even if reading an attribute throws.
            try {
                backupImageResId = getResourceId(R.styleable.VZBTitledImageViewV4_vzb_defaultImageDrawable, -1)
                tintResId = getColor(R.styleable.VZBTitledImageViewV4_vzb_defaultImageDrawableTint, Color.TRANSPARENT)
                alphaPercent = getFloat(R.styleable.VZBTitledImageViewV4_vzb_defaultImageDrawableAlpha, 1.0f)
                backupImageWidth = getDimensionPixelSize(R.styleable.VZBTitledImageViewV4_vzb_imageWidth, backupImageWidth)
                backupImageCornerRadius = getDimensionPixelSize(R.styleable.VZBTitledImageViewV4_vzb_cornerRadius, dpToPx(CORNER_RADIUS_DP)).toFloat()
                titleToSubTitlePadding = getDimensionPixelSize(R.styleable.VZBTitledImageViewV4_vzb_titleToSubtitleMargin, dpToPx(TITLE_SUBTITLE_MARGIN_DP))
                imageViewTopMargin = getDimensionPixelSize(R.styleable.VZBTitledImageViewV4_vzb_imageTopMargin, dpToPx(IMAGE_TOP_MARGIN_DP))

                Logger.d(TAG, "Image width: $backupImageWidth, corner radius: $backupImageCornerRadius backup image: $backupImageResId")
            } finally {
                recycle()
            }
        }

        // Build the UI
        val titleViewStyle = StyleResHelper.getStyleResource(
            R.styleable.VZBTitledImageViewV4_vzb_titleViewStyle,
            context, attrs, R.styleable.VZBTitledImageViewV4, defStyle
        )

        // Each text view gets its own themed context so its look comes from the style resource
        // resolved for it.
        val titleContextThemedWrapper = ContextThemeWrapper(context, titleViewStyle)
        titleTextView = BelsarioTextView(titleContextThemedWrapper).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }
        addView(titleTextView)

        val subTitleViewStyle = StyleResHelper.getStyleResource(
            R.styleable.VZBTitledImageViewV4_vzb_subtitleViewStyle,
            context, attrs, R.styleable.VZBTitledImageViewV4, defStyle
        )
        val subTitleContextThemedWrapper = ContextThemeWrapper(context, subTitleViewStyle)
        subTitleTextView = BelsarioTextView(subTitleContextThemedWrapper).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, titleToSubTitlePadding, 0, 0)
            }
        }
        addView(subTitleTextView)

        imageContainer = RelativeLayout(context).apply {
            // The container starts at the configured width with wrapping height; onLayout later
            // overrides both with the measured image size.
            layoutParams = LayoutParams(backupImageWidth, LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, imageViewTopMargin, 0, 0)
            }
            // Children may draw beyond the container's bounds.
            clipChildren = false
            clipToPadding = false
        }

        imageView = RoundedCornerImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(backupImageWidth, LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            gravity = Gravity.CENTER_HORIZONTAL
            adjustViewBounds = true
            cornerRadius = backupImageCornerRadius
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        imageContainer!!.addView(imageView)

        // Fills the container and is added after the image, so it draws on top of it.
        videoStatusView = VideoStatusView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        }
        imageContainer!!.addView(videoStatusView)

        // Add the image container to main layout
        addView(imageContainer)

        // Runs last because it needs imageView to exist.
        applyDefaultImage()
    }

    private fun applyDefaultImage() {
        // The return inside let exits applyDefaultImage entirely when no default drawable is set.
        backupImageResId?.let { resId ->
            if (resId == -1) return

            // mutate keeps the tint and alpha from changing other users of the same drawable
            // resource.
            val defaultPoster: Drawable = DrawableCompat.wrap(resources.getDrawable(resId)).mutate().apply {
                if (tintResId != Color.TRANSPARENT) {
                    DrawableCompat.setTint(this, tintResId)
                }
                alpha = (255 * alphaPercent).toInt()
            }

            imageView?.setImageDrawable(defaultPoster)
            imageView?.tag = resources.getString(resId)

            // adjust imageview dimensions correctly
            updatePosterSize()
        }
    }

    /**
     * Width stays fixed while height follows the source aspect ratio: bitmap first, then the
     * current drawable, else a square. For width 480 and a 1920×1080 bitmap, height is 480 × 1080
     * / 1920 = 270.
     */
    private fun updatePosterSize(bitmap: Bitmap? = null) {
        var width = backupImageWidth
        var height = backupImageWidth

        if (bitmap != null) {
            height = (backupImageWidth * bitmap.getHeight()) / bitmap.getWidth()
        }
        else if (imageView?.drawable != null) {
            height =
                (backupImageWidth * imageView!!.drawable.intrinsicHeight) / imageView!!.drawable.intrinsicWidth
        }

        // adjust image dimensions correctly
        val params = imageView?.layoutParams.apply {
            this?.width = width
            this?.height = height
        }
        imageView?.layoutParams = params

        // Re-arms onLayout so the container is laid out again with the new size.
        layoutPosted = false
        requestLayout()
    }

    private fun addExtendButton() {

        // Removing the previous button keeps repeated loads from stacking buttons in the
        // container.
        extendButton?.let {
            imageContainer?.removeView(it)
        }
        extendButton = BelsarioImageButton(context, null, R.attr.vzb_playerExtendButtonStyle).apply {
            // Honours a hideExtendButton call made before the button existed.
            visibility = if (isExtendButtonVisible) VISIBLE else GONE;
            setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.vzb_ic_extend
                )
            )
            // Applies a listener stored before the button was created.
            setOnClickListener(extendButtonClickListener)

        }

        val rlParams = RelativeLayout.LayoutParams(
            dpToPx(EXTEND_BUTTON_SIZE_DP),
            dpToPx(EXTEND_BUTTON_SIZE_DP)
        ).apply {
            // Pins the 56 dp button to the container's bottom-right corner.
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }
        extendButton?.layoutParams = rlParams

        imageContainer?.addView(extendButton)
    }

    // Record the measured image size, keeping its aspect ratio, for the container to match
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super must run first so measuredHeight is valid below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        imageView?.let { imageView ->
            if (imageView.drawable != null && imageView.measuredHeight > 0) {
                imageHeightOnLayout = imageView.measuredHeight
                // Width is derived from measured height and the drawable's aspect: measured height
                // 270 with a 1920×1080 drawable gives 270 × 1920 / 1080 = 480.
                imageWidthOnLayout =
                    (imageView.measuredHeight * imageView.drawable.intrinsicWidth) / imageView.drawable.intrinsicHeight
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        if (imageHeightOnLayout > 0 && imageWidthOnLayout > 0) {
            imageContainer?.layoutParams?.apply {
                height = imageHeightOnLayout
                width = imageWidthOnLayout
            }
        }
        // Without this flag every layout would request another layout of the container, repeating
        // indefinitely.
        if (!layoutPosted) {
            layoutPosted = true
            imageContainer?.requestLayout()
        }
    }

    fun setTitle(title: String?) {
        Logger.d(TAG, "Setting title: $title on title view: $titleTextView")
        titleTextView?.apply {
            text = title
            // Null or empty text hides the view so it takes no space.
            visibility = if (title.isNullOrEmpty()) GONE else VISIBLE
            Logger.d(TAG, "Title view visibility: $visibility")
        }
    }

    fun setSubTitle(subTitle: String?) {
        subTitleTextView?.apply {
            text = subTitle
            visibility = if (subTitle.isNullOrEmpty()) GONE else VISIBLE
        }
    }

    fun loadPosterImage(url: String?, callback: ((Bitmap) -> Unit)? = null) {
        Logger.d(TAG, "Loading image from URL: $url")
        // With no URL nothing is loaded; the default image stays and only the extend button is
        // added.
        if (url != null && imageView != null) {
            imageView?.loadImage(url, ImageLoadCallback(callback, this))
        } else {
            Logger.d(TAG, "Image URL is null, setting default poster image")

            addExtendButton()
        }
    }

    /**
     * Nested rather than inner, so it reaches the view's private members through the titledView
     * reference it is given.
     */
    class ImageLoadCallback(
        private val callback: ((Bitmap) -> Unit)?,
        private val titledView: TitledImageViewV4
    ) : ICommandCallback<Bitmap> {
        override fun onSuccess(result: Bitmap?) {
            Logger.d(TAG, "Image loaded successfully - bitmap: ${result}")
            // A null bitmap ends here: no caller callback, no resize and no extend button.
            val bitmap = result ?: return

            // The caller's callback runs before the view itself is updated.
            callback?.invoke(bitmap)

            titledView.layoutPosted = false
            titledView.imageView?.setImageBitmap(bitmap)
            titledView.updatePosterSize(bitmap)
            // The status overlay is made visible only after a bitmap has loaded.
            titledView.videoStatusView?.visibility = View.VISIBLE
            titledView.addExtendButton()
        }

        override fun onFailure(error: BelsarioError) {
            Logger.e(TAG, "Failed to load image: ${error.message}")
            // On failure the default image remains, but the extend button is still added.
            titledView.addExtendButton()
        }
    }

    fun hideExtendButton() {
        // The flag persists, so a button created later by addExtendButton starts hidden too.
        isExtendButtonVisible = false
        extendButton?.visibility = GONE;
    }

    fun setOnExtendButtonClickListener(listener: OnClickListener?) {
        // Stored so buttons created later get it, and applied to the current button if one exists.
        extendButtonClickListener = listener
        extendButton?.setOnClickListener(listener)
    }
}
