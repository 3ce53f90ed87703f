/*
 * A vertical block with a title above a numbered list of instructions, built once in the
 * constructor and refreshed through updateUI. The title comes from the shared UI config's
 * guided-install title, passed through UiConfigTextEnricher with the device. The instructions JSON
 * goes to NumberedInstructionsView together with the same device.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.LinearLayoutCompat
import org.json.JSONObject
import tv.belsario.R
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.ui.config.source.UiConfigTextEnricher

class GuidedInstructionsView : LinearLayoutCompat {

    // View references
    private val titleView: BelsarioTextView
    private val instructionsView: NumberedInstructionsView

    @JvmOverloads
    constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyleAttrs: Int = R.attr.vzb_overlayGuidedInstructionsViewStyle
    ) : super(context, attrs, defStyleAttrs) {

        orientation = VERTICAL

        // Load required attributes
        val typedArray = context
            .theme
            .obtainStyledAttributes(
                attrs,
                R.styleable.VZBOverlayGuidedInstructionsView,
                defStyleAttrs,
                0
            )

        // The styled attribute overrides this dimension, and the dimension applies only when
        // neither the layout nor the default style sets the space.
        val defaultTitleBottomMargin = resources.getDimensionPixelOffset(R.dimen.vzb_title_to_numbered_instructions_space)

        val titleBottomMargin =
            typedArray.getDimensionPixelOffset(
                R.styleable.VZBOverlayGuidedInstructionsView_vzb_titleToNumberedInstructionSpace,
                defaultTitleBottomMargin
            )
        typedArray.recycle()

        // Create Title Label View
        titleView = BelsarioTextView(context, attrs, R.attr.vzb_overlayTitleLabelStyle)
        // addView gives the title default LinearLayoutCompat.LayoutParams, which the next line
        // casts and edits; before addView, layoutParams would be null, so the margin can only be
        // set after it.
        addView(titleView)
        (titleView.layoutParams as LayoutParams).bottomMargin = titleBottomMargin

        // Add Instructions block
        instructionsView = NumberedInstructionsView(context, attrs)
        // Both children are built with this view's AttributeSet, so attributes set on this view in
        // XML also reach them.
        addView(instructionsView)
    }

    private fun resolveTitle(deviceInstance: DeviceInstance?) : String {

        val sharedConfig = UiConfigManager.getInstance()
        val uiTextEnricher: UiConfigTextEnricher = UiConfigTextEnricher(context)

        val newTitle = uiTextEnricher.enrichText(
            sharedConfig.getCardGuidedAppInstallTitle(),
            deviceInstance
        )

        return newTitle
    }

    fun updateUI(deviceInstance: DeviceInstance?, instructionsObject: JSONObject) {
        titleView.text = resolveTitle(deviceInstance)
        instructionsView.updateInstructions(instructionsObject = instructionsObject, deviceInstance = deviceInstance)
    }
}
