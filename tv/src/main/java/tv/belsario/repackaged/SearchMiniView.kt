package tv.belsario.repackaged

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsetsController
import android.widget.EditText
import android.widget.FrameLayout

import androidx.core.view.WindowInsetsCompat

import tv.belsario.R
import tv.belsario.utils.Logger

/**
 * Search Plugin Mini View
 *
 * A compact search bar.
 * Acts as an entry point to the full view — it does NOT show the keyboard or handle text input.
 */
class SearchMiniView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // region Views

    private var searchInput: EditText? = null

    /**
     * Callback when the search query changes.
     */
    var onSearchQueryChanged: ((String) -> Unit)? = null

    // endregion

    init {
        LayoutInflater.from(context).inflate(R.layout.search_plugin_mini_view, this)

        bindViews()

        // Make the entire mini view clickable
        isClickable = true
        // Lets performClick from the inner input reach whatever click listener the owner sets on
        // this view.
        isFocusable = true
    }

    // region Setup

    private fun bindViews() {
        searchInput = findViewById(R.id.mini_view_search_input)

        searchInput?.setOnClickListener { onSearchInputClicked(it) }
        searchInput?.setOnFocusChangeListener { view, hasFocus -> onSearchFocusChanged(view, hasFocus) }
    }

    // endregion

    // region Event Handlers

    /**
     * Handle click on the search input
     * This expands the view to full mode
     */
    private fun onSearchInputClicked(view: View) {
        Logger.d("SearchPluginMiniView", "Search input clicked, expanding view")
        // Forwards the tap to this view's own click handler; the input never handles it.
        performClick()
    }

    /**
     * Handle focus changes on the search input
     */
    private fun onSearchFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            // if search input is focused, immediately clear focus
            searchInput?.clearFocus()
            Logger.d("SearchPluginMiniView", "Search input focused, expanding view")
            performClick()
        }
    }

    // endregion

    // region Public Methods

    /**
     * Request to hide keyboard for any input in mini view
     */
    fun hideKeyboard() {
        Logger.d("SearchPluginMiniView", "Hiding keyboard for mini view")
        // Below API 30 this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller: WindowInsetsController? = getWindowInsetsController()
            if (controller != null) {
                controller.hide(WindowInsetsCompat.Type.ime())
            }
        }
    }

    // endregion
}
