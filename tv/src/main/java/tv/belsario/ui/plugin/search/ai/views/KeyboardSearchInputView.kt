package tv.belsario.ui.plugin.search.ai.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import tv.belsario.R
import tv.belsario.ui.presentations.views.BelsarioImageView

/**
 * KeyboardSearchInputView extends LinearLayout and contains:
 * - A search icon ImageView.
 * - An EditText for text input.
 * - An ActionButton (ImageView) that toggles between Voice and Submit actions.
 *
 */
class KeyboardSearchInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    // Child view references
    private val editText: EditText
    private val actionButton: BelsarioImageView

    /**
     * Assigned in init. The text watcher reads it only after setupTextWatcher registers the
     * watcher, which runs after this assignment.
     */
    private lateinit var searchIcon: BelsarioImageView

    // Listener to handle user actions.
    interface KeyboardSearchListener {
        /**
         * Called when the text changes.
         * @param text The current text in the input.
         */
        fun onTextChanged(text: String)
        /**
         * Called when the submit action is triggered (the user presses the action button with text entered).
         * @param text The submitted text.
         */
        fun onSubmit(text: String)
        /**
         * Called when the action button is pressed while the input is empty.
         */
        fun onClear()
        fun onFocusChanged(hasFocus: Boolean)
    }

    var listener: KeyboardSearchListener? = null

    /**
     * Set up a TextWatcher to update the ActionButton icon based on whether the EditText has text.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // No action needed.
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // No action needed.
        }
        override fun afterTextChanged(s: Editable?) {
            // A null Editable counts as empty, so it gets the mic icon and the muted tint.
            val text = s?.toString() ?: ""
            updateActionIcon(text.isNotEmpty())
            if (text.isNotEmpty()) {
                searchIcon.setColorFilter(0xFFE6E6E6.toInt()) // light gray
            } else {
                // muted tint while the input is empty
                searchIcon.setColorFilter(0xFF6B5B91.toInt())
            }
            // Notify the listener of the text change.
            listener?.onTextChanged(text)
        }
    }

    init {
        // Inflate the layout defined in keyboard_search_input_view.xml
        LayoutInflater.from(context).inflate(R.layout.keyboard_search_input_view, this, true)
        orientation = HORIZONTAL

        // Find views from the inflated layout
        editText = findViewById(R.id.ai_search_input_view)
        actionButton = findViewById(R.id.ai_search_input_action)
        searchIcon = findViewById(R.id.ai_search_input_search_icon)

        // Set up listeners
        setupActionButton()
        // Must run after the findViewById calls so the watcher never sees an unassigned
        // searchIcon. The watcher does not fire for the initial empty text, so the layout's own
        // icon and tint apply until the first edit.
        setupTextWatcher()
        setupFocusListener()
    }

    /**
     * Set up the click listener for the action button.
     * When clicked, if text exists, it triggers submit; otherwise, it triggers voice.
     */
    private fun setupActionButton() {
        actionButton.setOnClickListener {
            // Trimmed here, but the watcher tests the untrimmed text. So whitespace-only input
            // shows the submit icon, yet a click calls onClear.
            val currentText = editText.text.toString().trim()
            if (currentText.isNotEmpty()) {
                // Submit text action
                listener?.onSubmit(currentText)
                // Clearing fires the watcher after onSubmit returns. The icon returns to the mic,
                // the tint becomes muted, and onTextChanged("") follows the submit.
                editText.setText("")
            } else {
                // Voice search action
                listener?.onClear()
            }
        }
    }

    private fun setupTextWatcher() {
        editText.addTextChangedListener(textWatcher)
    }

    /**
     * Update the ActionButton image resource.
     * When there is text, show the submit icon (ic_arrow_up); otherwise, show the mic icon.
     */
    private fun updateActionIcon(hasText: Boolean) {
        if (hasText) {
            actionButton.setImageResource(R.drawable.ic_arrow_up)
        } else {
            actionButton.setImageResource(R.drawable.mic)
        }
    }

    /**
     * Focus the edit text and show the keyboard.
     */
    fun focusAndShowKeyboard() {
        editText.requestFocus()
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }


    /**
     * Clear focus from the EditText.
     */
    fun clearInputFocus() {
        editText.clearFocus()
    }

    /**
     * Check whether the EditText currently has focus.
     */
    override fun hasFocus(): Boolean {
        // Reports only the EditText's focus, not focus held by this layout or the action button.
        return editText.hasFocus()
    }

    /**
     * Provide public access to the current text in the EditText.
     */
    fun getText(): String {
        // Returns the raw text, untrimmed, unlike the value passed to onSubmit.
        return editText.text.toString()
    }

    private fun setupFocusListener() {
        editText.setOnFocusChangeListener { _, hasFocus ->
            listener?.onFocusChanged(hasFocus)
        }
    }
}
