/*
 * Card plugin that keeps a search query in sync between its views and the shared device UI state.
 * Views are built on demand in getView and need the context set by onShow. onHide unregisters the
 * UI-state listener and drops the views and context, so the next show rebuilds them. Queries typed
 * in either view are written to the UI state as a JSON object under a query key. UI-state changes
 * push the query back into the full view on the main thread. Tapping the mini view emits an
 * OnViewTapped event on the events flow.
 */
package tv.belsario.repackaged

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import tv.belsario.api.plugin.CardPlugin
import tv.belsario.api.plugin.CardPluginEvent
import tv.belsario.api.plugin.CardPluginViewType
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.utils.Logger

/**
 * Search plugin implementation
 *
 * It handles these view types:
 * - MINI: shows `SearchMiniView` with keyboard hidden
 * - FULL and FULL_MINUS_MINI: shows `SearchPluginFullView` with keyboard visible
 *
 * For MINI state, it shows the search bar and hides the keyboard.
 * For FULL states, it shows the full search plugin view and shows the keyboard.
 *
 */
class SimpleSearchPlugin : CardPlugin {

    companion object {
        private const val TAG = "SimpleTVSearchPlugin"
        const val PLUGIN_ID = "simple_search"
    }

    override val pluginId: String
        get() = PLUGIN_ID

    override fun canShow(): Boolean = true

    override fun hasIME(): Boolean = true

    /**
     * No replay or extra buffer is set, so an event emitted while nothing collects is lost, and
     * emit suspends until every current collector has taken it.
     */
    private val mutableEvents = MutableSharedFlow<CardPluginEvent>()
    override val eventsObservable: SharedFlow<CardPluginEvent> = mutableEvents.asSharedFlow()

    private var context: Context? = null
    private var fullSearchView: SearchPluginFullView? = null
    private var miniSearchView: SearchMiniView? = null

    // coroutine scope to launch coroutines
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun getView(viewType: CardPluginViewType): View? {
        return when (viewType) {
            CardPluginViewType.FULL_MINUS_MINI, CardPluginViewType.FULL -> getOrCreateFullSearchView()
            CardPluginViewType.MINI -> getOrCreateMiniSearchView()
        }
    }

    /**
     * FULL offers no animatable view. The other types return the cached view, which stays null
     * until getView has built it.
     */
    override fun getAnimatableView(viewType: CardPluginViewType): View? {
        return when (viewType) {
            CardPluginViewType.FULL_MINUS_MINI -> fullSearchView
            CardPluginViewType.MINI -> miniSearchView
            CardPluginViewType.FULL -> null
        }
    }

    override fun onShow(activityContext: Context) {
        Logger.d(TAG, "onShow")
        this.context = activityContext

        // Set initial query into the search view if available
        val existingQuery = CurrentDeviceModelFactory.getInstance().uiState.optString("query")
        if (existingQuery != null) {
            Logger.d(TAG, "Initial UI state query: $existingQuery")
            // The query is applied on the main thread. If the full view has not been created yet,
            // nothing receives it here.
            scope.launch {
                if(isActive) {
                    fullSearchView?.updateSearchQuery(existingQuery)
                }
            }
        }

        CurrentDeviceModelFactory.getInstance().addUiStateListener(uiStateListener)
    }

    override fun onHide() {
        Logger.d(TAG, "onHide")

        CurrentDeviceModelFactory.getInstance().removeUiStateListener(uiStateListener)

        // Only the full view gets cleanup. Both views are then released, so getView after the next
        // onShow creates fresh ones.
        fullSearchView?.cleanup()
        context = null
        fullSearchView = null
        miniSearchView = null
    }

    private fun getOrCreateFullSearchView(): View? {
        // Reusing an existing view still posts a keyboard request, so switching back to a FULL
        // type shows the keyboard again.
        fullSearchView?.let {
            it.post {
                Logger.d(TAG, "Full search view already exists, requesting focus and showing keyboard")
                fullSearchView?.requestKeyboardOnFocus()
            }
            return it
        }

        // Before onShow or after onHide there is no context, so no view is returned.
        if (context == null) return null

        val view = SearchPluginFullView(context!!)
        view.onSearchQueryChanged = { query -> sendQueryState(query) }
        view.post {
            Logger.d(TAG, "Full search view created, requesting focus and showing keyboard")
            view.requestKeyboardOnFocus()
        }

        fullSearchView = view
        Logger.d(TAG, "Created new full search view: $fullSearchView")
        return fullSearchView
    }

    private fun getOrCreateMiniSearchView(): View? {
        miniSearchView?.let {
            // Ensure keyboard is hidden
            it.post {
                miniSearchView?.hideKeyboard()
            }
            return miniSearchView
        }

        if (context == null) return null

        val view = SearchMiniView(context!!)
        view.onSearchQueryChanged = { query -> sendQueryState(query) }
        view.post {
            view.hideKeyboard()
        }
        // Taps on the mini view are forwarded as plugin events rather than handled inside the
        // view.
        view.setOnClickListener {
            onMiniSearchTapped(it)
        }

        miniSearchView = view
        return miniSearchView
    }

    // Shared query publisher
    private fun sendQueryState(query: String) {
        Logger.d(TAG, "Sending updated query state: '$query'")
        val uiState = JSONObject()
        uiState.put("query", query)
        // This replaces the whole UI state with an object that holds only the query.
        CurrentDeviceModelFactory.getInstance().uiState = uiState
    }

    /**
     * Registered in onShow and removed in onHide, so updates reach the full view only while the
     * plugin is shown.
     */
    private val uiStateListener = object : UiStateListener {
        override fun onUiStateChanged(uiState: JSONObject) {
            val query = uiState.optString("query")
            Logger.d(TAG, "UI state changed callback received, query: $query")
            scope.launch {
                if (isActive) {
                    fullSearchView?.updateSearchQuery(query)
                }
            }
        }
    }

    // Mini search tapped handler
    private fun onMiniSearchTapped(view: View) {
        Logger.d(TAG, "Mini search view tapped, sending event, scope: $scope, is scope active: ${scope.isActive}")
        scope.launch {
            mutableEvents.emit(CardPluginEvent.OnViewTapped(pluginId))
        }
    }
}
