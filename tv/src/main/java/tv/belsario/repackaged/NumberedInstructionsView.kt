/*
 * Builds a vertical list of numbered steps from a JSONObject keyed "1", "2", "3" and so on.
 * renderInstructions reads one key at a time and calls itself with the next index. It stops at the
 * first key that is missing or empty. When a DeviceInstance is given, each text is passed through
 * UiConfigTextEnricher. Each step becomes a NumberedInstructionView, and every step except the
 * first gets a top margin.
 */
package tv.belsario.repackaged

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.LinearLayoutCompat
import org.json.JSONObject
import tv.belsario.R

class NumberedInstructionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_overlayNumberedInstructionsViewStyle
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    companion object {
        const val TAG: String = "NumberedInstructionsView"
    }

    private var spacing: Int = 0

    /**
     * Created only the first time a device is supplied.
     */
    private val uiConfigTextEnricher by lazy { UiConfigTextEnricher(context) }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL

        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.VZBOverlayNumberedInstructionsView,
            defStyleAttr,
            0
        )

        // Taken from the styleable attribute, or from the dimension resource when the attribute is
        // unset.
        spacing = a.getDimensionPixelOffset(
            R.styleable.VZBOverlayNumberedInstructionsView_vzb_spacingBetweenInstructions,
            resources.getDimensionPixelOffset(R.dimen.vzb_spacing_between_instructions)
        )
        a.recycle()

    }

    private fun addInstructionView(number: String, instruction: String, shouldAddSpacing : Boolean) {
        val instructionView = NumberedInstructionView(context)

        addView(instructionView)

        if (shouldAddSpacing) {
            // The margin is set after addView because that call assigns the params. Skipping the
            // first row keeps the spacing between rows only.
            val params = instructionView.layoutParams as LayoutParams
            params.topMargin = spacing
        }

        instructionView.setNumberAndInstruction(number, instruction)
    }

    public fun renderInstructions(
        index: Int = 1, instructionsObject: JSONObject,
        deviceInstance: DeviceInstance?
    ) {
        // optString returns an empty string for a missing key, and that ends the recursion. For
        // example, with {"1":"a","2":"b","4":"d"}, steps 1 and 2 are shown and key 3 stops the
        // run.
        val instruction = instructionsObject.optString(index.toString())

        if (instruction.isNotEmpty()) {
            var finalInstruction = instruction
            deviceInstance?.let { device ->
                finalInstruction = uiConfigTextEnricher.enrich(instruction, device)
            }

            // The label is the index itself. Existing children are never cleared, so a second call
            // appends to them.
            addInstructionView(index.toString(), finalInstruction, index != 1)

            // The recursion depth equals the number of steps rendered.
            renderInstructions(index + 1, instructionsObject, deviceInstance)
        }
    }
}
