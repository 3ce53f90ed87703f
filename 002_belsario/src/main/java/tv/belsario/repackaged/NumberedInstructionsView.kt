/*
 * Stacks numbered instruction rows vertically, one for each entry of a JSON object keyed "1", "2",
 * "3" and so on. The constructor reads the vertical gap between rows. addInstructions walks the
 * keys upward from a start number and adds one NumberedInstructionView for each key. When a device
 * is given, each text is first enriched with it. Every row except the one for key "1" gets that
 * gap as its top margin.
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
        const val TAG = "NumberedInstructionsView"
    }

    private var spacingBetweenInstructions = 0


    /**
     * Lazy, so the enricher is only created when some call passes a non-null device.
     */
    private val uiConfigTextEnricher: UiConfigTextEnricher by lazy {
        UiConfigTextEnricher(context)
    }

    init {

        orientation = VERTICAL

        gravity = Gravity.CENTER_VERTICAL

        val typedArray = context.theme.obtainStyledAttributes(
                attrs, R.styleable.VZBOverlayNumberedInstructionsView, defStyleAttr, 0)

        // Get the default spacing from the dimension resources
        val defaultSpacing = resources.getDimensionPixelOffset(R.dimen.vzb_spacing_between_instructions)
        // Add spacing between instructions
        spacingBetweenInstructions = typedArray.getDimensionPixelOffset(
                R.styleable.VZBOverlayNumberedInstructionsView_vzb_spacingBetweenInstructions,
                defaultSpacing)
        typedArray.recycle()
    }

    private fun addInstructionView(number: String, instruction: String, isNotFirst: Boolean) {
        val instructionView = NumberedInstructionView(context)

        addView(instructionView)

        // The layout params exist here because addView has just run. The first row gets no top
        // margin, so the stack starts flush.
        if (isNotFirst) {
            val layoutParams = instructionView.layoutParams as LayoutParams
            layoutParams.topMargin = spacingBetweenInstructions
        }

        instructionView.setInstruction(number, instruction)
    }

    /**
     * The recursion stops at the first key that is missing or empty, because optString yields an
     * empty string then. For example, keys "1", "2" and "4" produce rows 1 and 2, and "4" is never
     * read. Rows are appended and never cleared. Starting at 3 gives that first row a top margin,
     * since only number 1 skips it.
     */
    fun addInstructions(number: Int = 1, instructionsObject: JSONObject, device: Device?) {

        var instruction = instructionsObject.optString(number.toString())

        if (instruction.isNotEmpty()) {

            if (device != null) {
                instruction = uiConfigTextEnricher.enrich(instruction, device)
            }

            addInstructionView(number.toString(), instruction, number != 1)

            addInstructions(number + 1, instructionsObject, device)
        }
    }
}
