/*
 * Shows one numbered step as a horizontal row: a number label followed by the instruction text.
 * Both are BelsarioTextViews created in init, each with its own theme style attribute. The gap
 * between them comes from a styleable attribute, with a dimension resource as the fallback. After
 * construction, setNumberAndInstruction fills in both texts.
 */
package tv.belsario.repackaged

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.LinearLayoutCompat
import tv.belsario.R
import tv.belsario.ui.presentations.views.BelsarioTextView

class NumberedInstructionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_overlayNumberedInstructionViewStyle
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    companion object {
        const val TAG: String = "NumberedInstructionView"
    }

    private lateinit var numberTextView: BelsarioTextView
    private lateinit var instructionTextView: BelsarioTextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        // The number view must be added first so that it sits on the left. Its margin also depends
        // on layout params that addView assigns.
        initNumberView(attrs, defStyleAttr)
        initInstructionView(attrs)
    }

    private fun initNumberView(attrs: AttributeSet?, defStyleAttr: Int) {
        // Receives this view's attrs, but styled through its own theme attribute.
        numberTextView = BelsarioTextView(context, attrs, R.attr.vzb_numberedTextViewStyle)
        addView(numberTextView)

        val a = context.getTheme().obtainStyledAttributes(
            attrs,
            R.styleable.VZBOverlayNumberedInstructionView,
            defStyleAttr,
            0
        )

        // Used when neither the XML attrs nor the default style set the spacing attribute.
        val defaultNumberToInstructionSpace =
            resources.getDimensionPixelOffset(R.dimen.vzb_number_to_instruction_space)
        val numberToInstructionSpace = a.getDimensionPixelOffset(
            R.styleable.VZBOverlayNumberedInstructionView_vzb_numberToInstructionSpace,
            defaultNumberToInstructionSpace
        )
        a.recycle()

        // addView has already given the child default LinearLayoutCompat params, so this cast
        // holds. The margin goes on the number side, which separates it from the instruction.
        val lp = numberTextView.layoutParams as LayoutParams
        lp.rightMargin = numberToInstructionSpace
    }

    private fun initInstructionView(attrs: AttributeSet?) {
        instructionTextView = BelsarioTextView(context, attrs, R.attr.vzb_instructionTextViewStyle)
        addView(instructionTextView)
    }

    /**
     * Both child views exist once construction finishes, so this can be called straight away.
     */
    fun setNumberAndInstruction(number: String, instruction: String) {
        numberTextView.text = number
        instructionTextView.text = instruction
    }
}
