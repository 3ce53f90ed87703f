/*
 * Hosts a device card whose body is filled by plugins. onViewCreated creates a
 * MultiViewLayoutEngine and a FullCardLayout. It then waits for the first global layout to learn
 * the usable height, attaches the engine to the plugin container, and tells the plugin manager
 * that the card was shown. Cached IME insets are applied to the content view at creation and again
 * on each local INSETS_CHANGED broadcast. onDestroyView unregisters that receiver, reports the
 * card hidden and clears the engine and container, so the lateinit views are assigned only from
 * onViewCreated on.
 */
package tv.belsario.repackaged

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import tv.belsario.R
import tv.belsario.api.BelsarioContext
import tv.belsario.api.plugin.CardPluginEvent
import tv.belsario.api.plugin.CardPluginPosition
import tv.belsario.ui.presentations.cards.base.BaseFragment
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract
import tv.belsario.utils.Logger

class PluggableDeviceCardFragment : BaseFragment<DeviceCardContract.Controller>(), DeviceCardContract.View {

    companion object {
        private const val TAG = "PluggableDeviceCardFragment"
    }


    private lateinit var pluginContainerView: LinearLayout
    private lateinit var rootView: View
    private lateinit var contentView: View

    private lateinit var layoutEngine: MultiViewLayoutEngine
    private lateinit var layoutSanitizer: FullCardLayout


    // Receivers

    private val insetsReceiver = object : BroadcastReceiver() {
        // This runs only after registerInsetsReceiver, which is called once the views are
        // assigned. The intent's action and extras are only logged; the insets always come from
        // the ImeInsets cache.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val extras = intent.extras
            Logger.d(TAG, "onReceive: $action - $extras rootView: $rootView")

            // Apply the insets to the device card
            contentView.let { applyCachedInsets() }
        }
    }

    private inner class GlobalLayoutListener(private val view: View) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The first global layout is the earliest point at which the view has a real height.
            // For example, height 1080 with cached insets top 48 and bottom 0 gives a usable
            // height of 1032. With no cached insets, the full height is used.
            val totalHeight = view.height
            val systemInsets = ImeInsets.getCachedInsets()
            val usableHeight =
                systemInsets?.let { totalHeight - it.top - it.bottom } ?: totalHeight
            Logger.d(TAG, "Triggering card shown - Total height: $totalHeight, System insets: $systemInsets, Usable height: $usableHeight")

            // The engine is attached to the container before cardShown, so the plugin manager
            // receives an engine that already has its container and height.
            layoutEngine.attach(pluginContainerView, usableHeight)
            val pluginManager = BelsarioContext.getInstance().pluginManager
            pluginManager.cardShown(layoutEngine, layoutSanitizer, CardPluginEvent.OnDeviceCardInitialRendering)

            // Remove layout listener after initial rendering
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    /**
     * Unregistering first keeps a second onViewCreated from registering the same receiver twice.
     */
    private fun registerInsetsReceiver() {
        Logger.d(TAG, "onViewCreated: Unregistering receiver first")
        // Unregister first.
        unregisterInsetsReceiver()

        Logger.d(TAG, "onViewCreated: Registering receiver for insets changed event")
        // Only broadcasts with exactly this action string, sent through LocalBroadcastManager,
        // reach the receiver.
        val filter = IntentFilter("tv.belsario.action.INSETS_CHANGED")
        LocalBroadcastManager.getInstance(contentView.context)
            .registerReceiver(insetsReceiver, filter)
    }

    private fun unregisterInsetsReceiver() {
        // If the fragment is detached and context is null, nothing is unregistered.
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(insetsReceiver)
        }
    }

    private fun applyCachedInsets() {
        // Does nothing when no insets are cached. Otherwise the content view gets zero extra
        // values and a fixed set of flags.
        ImeInsets.getCachedInsets()?.let { insets ->
            Logger.d(TAG, "onViewCreated: Applying cached insets: $insets")
            ImeInsets.applyInsets(
                contentView, 0, 0, 0, 0, false, true, false, true, false
            )
        }
    }



    private fun onDismissClicked(v: View) {
        Logger.d(TAG, "Dismiss button clicked, triggering card close")
        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger.d(TAG, "onCreateView")
        return inflater.inflate(R.layout.vzb_fragment_device_card_pluggable, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val swDp = resources.configuration.smallestScreenWidthDp
        Logger.d(TAG, "onViewCreated, activity: $activity, swDp: $swDp")

        pluginContainerView = view.findViewById(R.id.vzb_device_card_plugins_container_view)
        rootView = view.findViewById(R.id.vzb_device_card)
        contentView = view.findViewById(R.id.vzb_device_card_content_view)

        // Initialize layout components
        layoutEngine = MultiViewLayoutEngine()
        // This layout is handed to the plugin manager as the sanitizer in cardShown.
        layoutSanitizer = FullCardLayout("core_device_card", CardPluginPosition.TOP)

        // Set up dismiss button click listener
        view.findViewById<View>(R.id.device_card_content_dismiss).setOnClickListener { v ->
            onDismissClicked(v)
        }

        // A new listener is added on each view creation, and it removes itself after its first
        // call.
        view.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutListener(view))

        // Apply insets to the device card
        applyCachedInsets()
        registerInsetsReceiver()
    }

    /**
     * Forwards to the plugin manager. The hidden notice itself is sent from onDestroyView.
     */
    fun onCardHiding() {
        BelsarioContext.getInstance().pluginManager.cardHiding()
    }

    fun onCardHidden() {

    }

    /**
     * The plugins follow the device's state through the plugin manager's deviceStateFlow.
     */
    override fun onDeviceStateChanged() {
    }

    override fun onDestroyView() {
        super.onDestroyView()

        Logger.d(TAG, "onDestroyView - triggering card hidden")
        // The receiver is unregistered first, so no broadcast reaches contentView while the view
        // is torn down. Plugins are told the card is hidden before the engine and container are
        // cleared.
        unregisterInsetsReceiver()
        BelsarioContext.getInstance().pluginManager.cardHidden()

        layoutEngine.clear()
        pluginContainerView.removeAllViews()
    }
}
