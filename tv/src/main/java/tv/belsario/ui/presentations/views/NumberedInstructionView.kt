/*
 * A horizontal row that shows a number label beside an instruction label, both vertically centred.
 * Construction adds the number view first and the instruction view second, so the number sits on
 * the left. Each label takes its look from its own theme attribute. The gap between them is read
 * from this view's styled attributes, falls back to a dimension resource, and is applied as the
 * number's right margin. After construction, callers set both texts through updateContent.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.LinearLayoutCompat
import tv.belsario.R

class NumberedInstructionView @JvmOverloads constructor(context : Context,
                                                        attrs: AttributeSet? = null,
                                                        defStyleAttr : Int = R.attr.vzb_overlayNumberedInstructionViewStyle
                                                       )
    : LinearLayoutCompat(context, attrs, defStyleAttr) {

    companion object {
        const val LOG_TAG = "NumberedInstructionView";
    }

    lateinit var numberTextView : BelsarioTextView
    lateinit var instructionTextView : BelsarioTextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        // The number view must be added first to appear leftmost, and both lateinit fields are
        // assigned here, so updateContent works only after init has run.
        addNumberedView(attrs, defStyleAttr)
        addInstructionTextView(attrs)
    }

    fun updateContent(number : String, instruction : String) {
        numberTextView.text = number
        instructionTextView.text = instruction
    }

    fun addNumberedView(attrs: AttributeSet?, defStyleAttr: Int) {

        // Create the number text and add as a child
        numberTextView = BelsarioTextView(context, attrs, R.attr.vzb_numberedTextViewStyle)
        addView(numberTextView)

        val styledAttributes = context.theme.obtainStyledAttributes(attrs,
                        R.styleable.VZBOverlayNumberedInstructionView, defStyleAttr, 0)
        // This fallback applies when neither the XML attributes nor the style from defStyleAttr
        // supply the spacing.
        val defaultNumberInstructionSpace =
                resources.getDimensionPixelOffset(R.dimen.vzb_number_to_instruction_space)

        val numberToInstructionSpace =
                styledAttributes.getDimensionPixelOffset(
                        R.styleable.VZBOverlayNumberedInstructionView_vzb_numberToInstructionSpace,
                        defaultNumberInstructionSpace)
        styledAttributes.recycle()

        // The cast holds because addView without explicit params gives the child the default
        // LinearLayoutCompat.LayoutParams.
        val numberLayoutParams = numberTextView.layoutParams as LayoutParams
        numberLayoutParams.rightMargin = numberToInstructionSpace
    }

    fun addInstructionTextView(attrs: AttributeSet?) {
        instructionTextView = BelsarioTextView(context, attrs, R.attr.vzb_instructionTextViewStyle)
        addView(instructionTextView)
    }
}
