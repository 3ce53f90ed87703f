package tv.belsario.ui.presentations.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.LinearLayoutCompat
import org.json.JSONObject
import tv.belsario.R
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.config.source.UiConfigTextEnricher

class NumberedInstructionsView @JvmOverloads constructor(context: Context,
                                                        attrs: AttributeSet? = null,
                                                        defStyleAttr : Int = R.attr.vzb_overlayNumberedInstructionsViewStyle
                                                       )
    : LinearLayoutCompat(context, attrs, defStyleAttr) {

    companion object {
        const val LOG_TAG = "NumberedInstructionsView";
    }

    var spaceBetweenInstructions : Int = 0

    private val uiConfigTextEnricher: UiConfigTextEnricher by lazy {
        UiConfigTextEnricher(context)
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL

        val styledAttributes = context.theme.obtainStyledAttributes(attrs,
                        R.styleable.VZBOverlayNumberedInstructionsView, defStyleAttr, 0)

        val defaultSpaceBetweenInstructions =
                resources.getDimensionPixelOffset(R.dimen.vzb_spacing_between_instructions)

        // Pixel gap above each instruction after the first; falls back to the dimension resource
        // when the style does not set it.
        spaceBetweenInstructions =
                styledAttributes.getDimensionPixelOffset(
                        R.styleable.VZBOverlayNumberedInstructionsView_vzb_spacingBetweenInstructions,
                        defaultSpaceBetweenInstructions
                )
        styledAttributes.recycle()
    }

    /**
     * Show instructions recursively with instruction number is used to
     * indicate the flow
     * For e.g. For instructions like
     * "1" : "Press 1 on your remote",
     * "2" : "Press 2 under menu",
     * "3" : "Press 3 to confirm"
     * input parameter key = 1, instructionsObject returns instructions from
     * the JSONObject and deviceInstance is used for text enrichment in UI
     */
    fun updateInstructions(key: Int = 1, instructionsObject: JSONObject, deviceInstance: DeviceInstance?) {
        // optString yields an empty string for a missing key, and that ends the recursion; with
        // keys 1, 2 and 4, only 1 and 2 are shown.
        val instruction = instructionsObject.optString(key.toString())
        var instructionText = instruction

        if (instruction.isNotEmpty()) {
            // Without a device the raw instruction text is shown.
            deviceInstance?.let {
                instructionText = uiConfigTextEnricher.enrichText(instruction, it)
            }

            val instructionNumber = key.toString()
            /**
             * Every instruction after the first one gets a top margin
             */
            val shouldSetMarginBetweenInstructions = key != 1
            addInstructionView(instructionNumber, instructionText, shouldSetMarginBetweenInstructions)

            /**
             * Recursively invoke the method with increasing order of key
             * with confidence that order of keys will be sequentially
             * increasing from 1, 2, 3, ...
             */
            updateInstructions(key+1, instructionsObject, deviceInstance)
        }
    }

    fun addInstructionView(instructionNumber: String, instruction: String, shouldAddMargin: Boolean) {
        val instructionView = NumberedInstructionView(context)
        addView(instructionView)

        // Setting topMargin through the cast works only after addView has given the child layout
        // params.
        if (shouldAddMargin) {
            (instructionView.layoutParams as LayoutParams).topMargin = spaceBetweenInstructions
        }

        instructionView.updateContent(instructionNumber, instruction)
    }

}
