/*
 * Provides the expanded search screen. It inflates its layout and wires a text watcher that
 * recolors the search icon and reports query changes. It routes the back button to the plugin
 * manager as a dpad event rather than closing anything itself. currentQuery records the last
 * reported or externally set text, so typing and updateSearchQuery never report the same value
 * twice. Callers use requestKeyboardOnFocus to raise the soft keyboard, which waits for window
 * focus if needed, and the keyboard is dismissed through hideKeyboard or when the view detaches
 * from the window.
 */
package tv.belsario.repackaged

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageButton

import org.json.JSONObject

import tv.belsario.R
import tv.belsario.api.BelsarioContext
import tv.belsario.ui.presentations.views.DPadView
import tv.belsario.ui.presentations.views.BelsarioImageView

/**
 * Search Plugin Full View
 *
 * The full-screen, interactive search interface.
 * Handles keyboard input and the back button.
 */
class SearchPluginFullView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "SearchPluginFullView"
    }

    // region Views

    private var searchInput: EditText? = null
    private var searchIconView: BelsarioImageView? = null
    private var searchContainer: LinearLayout? = null
    private var dpadView: DPadView? = null
    private var backButton: AppCompatImageButton? = null

    /**
     * Holds the last query that was either reported through onSearchQueryChanged or set by
     * updateSearchQuery. It starts empty, so an empty field is not reported until some text has
     * first been entered and then removed.
     */
    private var currentQuery: String = ""

    /**
     * Callback when the search query changes.
     * Called with the new query string when the user types or clears the search field
     */
    var onSearchQueryChanged: ((String) -> Unit)? = null

    // endregion

    init {
        orientation = VERTICAL

        // Inflates with attachToRoot true, so the layout's views become children of this
        // LinearLayout; bindViews must run after this line to find them.
        LayoutInflater.from(context).inflate(R.layout.search_plugin_full_view, this, true)

        bindViews()
        setupBackButton()
    }

    // region Setup


    private fun setupBackButton() {
        // The back button does not act on this view: each click is forwarded to the plugin manager
        // as a "tv.belsario.dpad" event with direction BACK.
        backButton?.setOnClickListener { view: View ->
            onBackButtonClicked(view)
        }
    }

    /**
     * Sends a dpad event with the given direction to the plugin manager.
     */
    private fun sendDirection(direction: String) {
        // Sends a "tv.belsario.dpad" event whose payload is a single field, for example
        // {"direction": "BACK"}.
        BelsarioContext.getInstance().pluginManager
            .sendEvent("tv.belsario.dpad", JSONObject().apply {
                put("direction", direction)
            })
    }

    private fun bindViews() {
        searchInput = findViewById(R.id.full_view_search_input)
        searchIconView = findViewById(R.id.search_input_search_icon)
        searchContainer = findViewById(R.id.search_container)
        dpadView = findViewById(R.id.dpad_view)
        backButton = findViewById(R.id.back_button)

        // Observe text changes for auto-search
        searchInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The tint depends only on whether the field is empty, with one color for null or
                // empty text and another once any character is present. It is reapplied on every
                // change, including text set by updateSearchQuery.
                val icon = if (s.isNullOrEmpty()) {
                    Color.parseColor("#6B5B91")
                } else {
                    Color.parseColor("#E6E6E6")
                }

                searchIconView?.setColorFilter(icon)

            }

            override fun afterTextChanged(s: Editable?) {
                Log.d(TAG, "Search input changed: ${s?.toString()}")

                if (s != null) {
                    val newQuery = s.toString()
                    // Reports are deduplicated against currentQuery. Typing "b" after "a" reports
                    // "ab" once, while text that already equals currentQuery, such as text just
                    // set by updateSearchQuery, reports nothing.
                    if (newQuery != currentQuery) {
                        onSearchQueryChanged?.invoke(newQuery)
                        currentQuery = newQuery
                    }
                }
            }
        })
    }

    private fun focusAndShowKeyboard(input: EditText) {
        input.requestFocus()
        // showSoftInput is posted to a later pass of the UI thread's message queue, so it runs
        // after the focus request has been handled rather than immediately.
        input.post {
            showKeyboardFor(input)
        }
    }
    // endregion

    // region Event Handlers

    private fun onBackButtonClicked(view: View) {
        Log.d(TAG, "Back button clicked")
        val direction = "BACK"
        sendDirection(direction)
    }


    private fun showKeyboardFor(input: EditText) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT marks this as an implicit keyboard request; the boolean result is only
        // logged and not acted on.
        val result = imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        Log.d(TAG, "Requested to show keyboard, result: $result")
    }

    fun requestKeyboardOnFocus() {
        val input = searchInput
        if (input == null) return

        // If the window already has focus, the keyboard is requested at once; otherwise a one-shot
        // listener waits for the window to gain focus first.
        if (hasWindowFocus()) {
            focusAndShowKeyboard(input)
        } else {
            // Wait for the view to have window focus before showing keyboard
            val listener = object : ViewTreeObserver.OnWindowFocusChangeListener {
                override fun onWindowFocusChanged(hasFocus: Boolean) {
                    Log.d(TAG, "Window focus changed: $hasFocus")
                    if (hasFocus) {
                        // The listener is removed on the first focus gain, so later focus changes
                        // do not refocus the input again. Focus-loss events leave it registered.
                        viewTreeObserver.removeOnWindowFocusChangeListener(this)
                        focusAndShowKeyboard(input)
                    }
                }
            }
            viewTreeObserver.addOnWindowFocusChangeListener(listener)
            Log.d(TAG, "No window focus, waiting for focus before showing keyboard")
        }
    }

    fun hideKeyboard() {
        // The input's focus is cleared and the keyboard is also hidden, using the input's window
        // token to identify the window.
        searchInput?.clearFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchInput?.windowToken, 0)
        Log.d(TAG, "Keyboard hidden")
    }
    // endregion

    // region Public Methods

    /**
     * Update the search query text field
     */
    fun updateSearchQuery(query: String) {
        Log.d(TAG, "Updating search query to: $query, currentQuery: $currentQuery")
        // currentQuery is set before setText, so the text watcher, which fires during setText,
        // sees no change and does not echo the value through onSearchQueryChanged. The cursor is
        // then moved to the end, for example index 5 for "hello".
        if (query != currentQuery) {
            currentQuery = query
            searchInput?.setText(query)
            searchInput?.setSelection(query.length)
        }
    }

    /**
     * Clean up when view is destroyed
     */
    fun cleanup() {
        hideKeyboard()
        Log.d(TAG, "Cleanup completed")
    }
    // endregion

    // region Lifecycle

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.d(TAG, "View detached from window")
        // Detaching from the window always runs cleanup, which hides the keyboard and clears the
        // input's focus.
        cleanup()
    }
    // endregion
}
