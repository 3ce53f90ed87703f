/*
 * Shows a cast bar whose content follows a CastBarState stream from a view model that is usually
 * scoped to the host activity. Between onStart and onStop, an observer handles each state. When
 * that state's UiConfigManager flag is off, it hides the fragment. When the flag is on, it places
 * either the CastBarLayout controller or the MiniPlayerLayout alone in base_layout and shows the
 * fragment. showMiniCastBar and hideMiniCastBar act only when the visibility actually changes, and
 * mirror it into the view model and an optional MiniCastBarVisibilityListener.
 */
package tv.belsario.api

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import tv.belsario.R
import tv.belsario.ui.castbar.view.CastBarLayout
import tv.belsario.ui.castbar.view.MiniPlayerLayout
import tv.belsario.ui.castbar.viewmodel.CastBarState
import tv.belsario.ui.castbar.viewmodel.CastBarFragmentViewModel
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.utils.Logger

class MiniCastBarFragment : Fragment(), View.OnClickListener {

    companion object {
        const val TAG = "VZBSDK_MiniCastBarFragment"
    }

    private lateinit var fragmentView: View
    private lateinit var baseLayout: FrameLayout

    private var miniPlayerLayout: MiniPlayerLayout? = null
    private var controller: CastBarLayout? = null
    private var visibilityListener: MiniCastBarVisibilityListener? = null

    /**
     * Resolved on first use. When the fragment is attached, this is keyed to the activity, so the
     * state and isCastBarVisible are shared with other fragments of that activity. Otherwise it is
     * scoped to this fragment alone.
     */
    private val viewModel: CastBarFragmentViewModel by lazy {
        return@lazy if (activity != null) {
            ViewModelProviders.of(activity as FragmentActivity).get(CastBarFragmentViewModel::class.java)
        } else {
            ViewModelProviders.of(this).get(CastBarFragmentViewModel::class.java)
        }
    }

    // Single instance so that onStop removes the same observer that onStart registered
    private val stateObserver = Observer<CastBarState>(createStateObserver())

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger.d(TAG, "onActivityCreated")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.d(TAG, "onCreateView")

        return inflater.inflate(
            R.layout.vzb_mini_cast_bar_fragment,
            container,
            false
        )
    }

    /**
     * This runs before onStart, so fragmentView exists when the observer first fires.
     * hideMiniCastBar runs here before baseLayout is assigned, so it skips clearing views but
     * still resets the state and sets the view to GONE.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.d(TAG, "onViewCreated")

        fragmentView = view
        // Init
        initController()
        hideMiniCastBar()
        baseLayout = view.findViewById(R.id.base_layout)

        // Add click listener
        fragmentView.setOnClickListener(this)
    }

    /**
     * Every state follows one pattern: if the flag is off, hide. If it is on, create the view
     * lazily, swap it into base_layout and show. Any other state is ignored.
     */
    private fun createStateObserver(): (CastBarState) -> Unit = { state ->
        when (state) {
            CastBarState.NO_DEVICE_AVAILABLE -> {
                Logger.d(TAG, "NO_DEVICE_AVAILABLE")
                val uiConfig = UiConfigManager.getInstance()
                if (uiConfig.flowCastBarNoDeviceAvailableVisibility) {
                    initController()
                    controller?.let { addLayoutView(it) }
                    showMiniCastBar()
                } else {
                    hideMiniCastBar()
                }
            }

            CastBarState.NOT_CONNECTED -> {
                Logger.d(TAG, "NOT_CONNECTED")
                val uiConfig = UiConfigManager.getInstance()
                if (uiConfig.flowCastBarNotConnectedVisibility) {
                    initController()
                    controller?.let { addLayoutView(it) }
                    showMiniCastBar()
                } else {
                    hideMiniCastBar()
                }
            }

            CastBarState.CONNECTING -> {
                Logger.d(TAG, "CONNECTING")
                val uiConfig = UiConfigManager.getInstance()
                if (uiConfig.flowCastBarConnectingVisibility) {
                    initController()
                    controller?.let { addLayoutView(it) }
                    showMiniCastBar()
                } else {
                    hideMiniCastBar()
                }
            }

            CastBarState.CONNECTED -> {
                Logger.d(TAG, "CONNECTED")
                val uiConfig = UiConfigManager.getInstance()
                if (uiConfig.flowCastBarConnectedVisibility) {
                    // CONNECTED builds the mini player but displays the controller, so a following
                    // PLAYING can reuse this instance unless a hide clears it first.
                    initMiniPlayerLayout()
                    initController()
                    controller?.let { addLayoutView(it) }
                    showMiniCastBar()
                } else {
                    hideMiniCastBar()
                }
            }

            CastBarState.PLAYING -> {
                Logger.d(TAG, "PLAYING")
                val uiConfig = UiConfigManager.getInstance()
                if (uiConfig.flowCastBarPlayingVisibility) {
                    initMiniPlayerLayout()
                    miniPlayerLayout?.let { addLayoutView(it) }
                    showMiniCastBar()
                } else {
                    hideMiniCastBar()
                }
            }

            else -> {}
        }
    }

    /**
     * Keeps base_layout holding exactly one child, because the given view replaces whatever was
     * there. Does nothing before onViewCreated assigns baseLayout.
     */
    private fun addLayoutView(view: View) {
        if (this::baseLayout.isInitialized) {
            Logger.d(TAG, "addLayoutView view added")
            baseLayout.removeAllViews()
            baseLayout.addView(view)
        }
    }

    override fun onStart() {
        super.onStart()
        Logger.d(TAG, "onStart miniPlayerLayout = $miniPlayerLayout")

        // observeForever is not tied to the lifecycle, so only the matching removeObserver in
        // onStop stops delivery. LiveData delivers its current value immediately if one is set.
        viewModel.stateLiveData.observeForever(stateObserver)

        viewModel.onStart()

        // These are non-null only when an earlier run of the observer built them.
        controller?.onStart()
        miniPlayerLayout?.onStart()
    }

    override fun onStop() {
        super.onStop()
        Logger.d(TAG, "onStop")

        // Kept so the layout that onStart started is stopped after hideMiniCastBar drops it.
        val startedMiniPlayerLayout = miniPlayerLayout

        // Hiding before stopping means a restarted fragment begins hidden until the next state
        // arrives.
        hideMiniCastBar()

        viewModel.stateLiveData.removeObserver(stateObserver)

        viewModel.onStop()

        controller?.onStop()
        startedMiniPlayerLayout?.onStop()
    }

    /**
     * A tap anywhere on the fragment view lands here. Nothing happens if the view model has no
     * session manager.
     */
    override fun onClick(v: View) {
        Logger.d(TAG, "onClick")
        viewModel.sessionManager?.onCastIconClicked(requireActivity())
    }

    private fun showMiniCastBar() {
        Logger.d(TAG, "showMiniCastBarFragment")
        // An already visible view leaves the flag and listener untouched, so the listener gets one
        // call per change.
        if (this::fragmentView.isInitialized) {
            when (fragmentView.visibility) {
                View.VISIBLE -> {}
                else -> {
                    fragmentView.visibility = View.VISIBLE
                    viewModel.isCastBarVisible = true
                    visibilityListener?.miniCastBarVisible()
                }
            }
        }
    }

    private fun hideMiniCastBar() {
        Logger.d(TAG, "hideMiniCastBarFragment")
        // The next CONNECTED or PLAYING state then builds a fresh MiniPlayerLayout, while the
        // controller is kept.
        miniPlayerLayout = null
        if (this::baseLayout.isInitialized) {
            baseLayout.removeAllViews()
        }
        // Set only on a change: the observer hides again on it, and LiveData would redeliver forever.
        if (viewModel.lastCastBarState != CastBarState.NO_DEVICE_AVAILABLE) viewModel.setState(CastBarState.NO_DEVICE_AVAILABLE)
        if (this::fragmentView.isInitialized) {
            when (fragmentView.visibility) {
                View.GONE -> {}
                else -> {
                    fragmentView.visibility = View.GONE
                    viewModel.isCastBarVisible = false
                    visibilityListener?.miniCastBarHidden()
                }
            }
        }
    }

    /**
     * Needs the fragment to be attached. Otherwise controller stays null, and the callers' ?.let
     * blocks skip adding it.
     */
    private fun initController() {
        if (controller == null && isAdded) {
            controller = CastBarLayout(requireActivity())
        }
    }

    private fun initMiniPlayerLayout() {
        if (miniPlayerLayout == null && isAdded) {
            miniPlayerLayout = MiniPlayerLayout(requireActivity())
        }
    }

    /**
     * fragmentView is read for logging, so call this only after onViewCreated. The result comes
     * from the view model and can reflect another fragment sharing the activity scope.
     */
    fun isMiniPlayerVisible(): Boolean {
        Logger.d(TAG, "isMiniPlayerVisible = ${fragmentView.visibility}")
        return viewModel.isCastBarVisible
    }

    /**
     * A fixed pixel height from resources, whether or not the bar is shown.
     */
    fun getMiniPlayerHeight(): Int {
        return resources.getDimensionPixelOffset(R.dimen.BELSARIO_MINI_CASTBAR_height)
    }

    fun setCallback(callback: MiniCastBarVisibilityListener) {
        this.visibilityListener = callback
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
