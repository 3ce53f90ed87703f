/*
 * Builds one horizontal, vertically centred row that shows a number on the left and its
 * instruction text on the right, each in its own styled BelsarioTextView. The constructor creates
 * both children in that order and reads the gap between them from styled attributes. Callers then
 * fill both texts through setInstruction.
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
        const val TAG = "NumberedInstructionView"
    }

    private lateinit var numberTextView: BelsarioTextView
    private lateinit var instructionTextView: BelsarioTextView


    init {
        orientation = HORIZONTAL

        gravity = Gravity.CENTER_VERTICAL

        // The number view must be added first so that it sits on the left. Its right margin is
        // what separates it from the instruction view.
        createNumberTextView(attrs, defStyleAttr)
        createInstructionTextView(attrs)

    }

    private fun createNumberTextView(attrs: AttributeSet?, defStyleAttr: Int) {
        // The outer attrs are passed on, so XML attributes given to this row also reach the child,
        // combined with the child's own style attribute.
        numberTextView = BelsarioTextView(context, attrs, R.attr.vzb_numberedTextViewStyle)
        addView(numberTextView)

        val typedArray = context.theme.obtainStyledAttributes(
                attrs, R.styleable.VZBOverlayNumberedInstructionView, defStyleAttr, 0)

        // Add spacing between the number and instruction text views
        val defaultDimensionPixelOffset = resources.getDimensionPixelOffset(R.dimen.vzb_number_to_instruction_space)
        // If the theme or XML does not set the spacing attribute, the dimension resource is used
        // instead.
        val spaceInBetween = typedArray.getDimensionPixelOffset(
                R.styleable.VZBOverlayNumberedInstructionView_vzb_numberToInstructionSpace,
                defaultDimensionPixelOffset)
        typedArray.recycle()

        // The cast works only because addView has already given the child LinearLayoutCompat
        // layout params. Moving this above addView would leave layoutParams null.
        val numLayoutParam = numberTextView.layoutParams as LayoutParams
        numLayoutParam.rightMargin = spaceInBetween
    }

    private fun createInstructionTextView(attrs: AttributeSet?) {
        instructionTextView = BelsarioTextView(context, attrs, R.attr.vzb_instructionTextViewStyle)
        addView(instructionTextView)
    }

    /**
     * Both values are shown exactly as given; the number is never formatted here.
     */
    fun setInstruction(number: String, instruction: String) {
        numberTextView.text = number
        instructionTextView.text = instruction
    }
}
