/*
 * Fragment for the collapsed player card. It inflates the card, forwards extend and disconnect to
 * the presenter, and sends dismiss to the card manager. Device and now-playing details are pulled
 * from shared singletons on resume, or whenever the presenter calls the CardView refresh methods.
 * Cached insets from ImeInsets are applied to the content view once it exists, and again on each
 * local INSETS_CHANGED broadcast, with the receiver registered in onViewCreated and unregistered
 * in onDestroyView.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import tv.belsario.R
import tv.belsario.ui.presentations.views.playerV4.UnextendedPlayerCardV4Layout
import tv.belsario.utils.Logger

internal class UnextendedPlayerCardFragment : BaseFragment<CardPresenter>(),
    CardView {

    private var cardLayout: UnextendedPlayerCardV4Layout? = null
    /**
     * A fragment field, so it survives view recreation. After the first onViewCreated, every later
     * view skips the entry animation.
     */
    private var isFirstLayout = true

    private var rootView: View? = null

    /**
     * Broadcasts that arrive while no content view is known are logged and dropped.
     */
    private val insetsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(
                LOG_TAG,
                "onReceive: " + intent.action + " - " + intent.extras + " rootView: " + rootView
            )
            rootView ?: run {
                Logger.w(LOG_TAG, "rootView is null")
                return
            }
            applyCachedInsets()

        }
    }

    // Applies the cached insets, if any, to the content view
    private fun applyCachedInsets() {
        // The cached value only decides whether to apply. applyInsets gets the content view with
        // fixed zero offsets and flags.
        ImeInsets.getCachedInsets()?.let { insets ->
            Logger.d(LOG_TAG, "onViewCreated: Applying cached insets: $insets")
            rootView?.let {
                ImeInsets.applyInsets(
                    it,
                    0,
                    0,
                    0,
                    0,
                    false,
                    true,
                    false,
                    true,
                    false
                )
            }
        }
    }

    private fun registerInsetsReceiver() {
        Logger.d(LOG_TAG, "onViewCreated: Unregistering receiver first")
        // Unregistering first keeps the receiver from being registered twice if onViewCreated runs
        // again for a new view.
        unregisterInsetsReceiver()
        Logger.d(LOG_TAG, "onViewCreated: Registering receiver for insets changed event")
        val intentFilter = IntentFilter("tv.belsario.action.INSETS_CHANGED")
        // No registration happens when the content view or its context is missing.
        rootView?.let { rootView ->
            rootView.context?.let { context ->
                LocalBroadcastManager.getInstance(context)
                    .registerReceiver(insetsReceiver, intentFilter)
            }
        }
    }

    private fun unregisterInsetsReceiver() {
        // Uses the fragment's own context, which is null once the fragment is detached, and in
        // that case nothing is unregistered.
        context?.let { context ->
            LocalBroadcastManager.getInstance(context).unregisterReceiver(insetsReceiver)
        }
    }

    //*************************************************************************
    // CardView impl
    //*************************************************************************
    override fun refreshDeviceAndState() {
        updateDeviceStatus()
        updateDeviceState()
    }

    override fun refreshPlayingState() {
        updatePlayingState()
    }


    private fun updateDeviceStatus() {
        val device = CurrentDeviceHolder.getInstance().getCurrentDevice()
        cardLayout?.deviceStatusView?.setDevice(device)
    }


    private fun updateDeviceState() {
        val deviceState: CurrentDeviceModel.DeviceState =
            CurrentDeviceHolder.getInstance().getDeviceState() ?: return
        cardLayout?.deviceStatusView?.setState(deviceState)
    }


    private fun updatePlayingState() {
        val playingApp: IChannelApp? = SessionManager.getInstance()
            .getPlayingApp()

        // With no playing app, the title, subtitle and image keep their last values, and only the
        // playing flag turns false.
        cardLayout?.run {
            if (playingApp != null) {
                updateTitle(playingApp.getTitle())
                updateSubtitle(playingApp.getSubtitle())
                updateImage(playingApp.getImageUrl())
            }
            deviceStatusView?.setIsPlayingVideo(playingApp != null)
        }
    }

    private fun onExtendClicked() {
        getPresenter()?.extend()
    }

    private fun onDisconnectClicked() {
        getPresenter()?.disconnect()
    }

    //*************************************************************************
    // View Lifecycle
    //*************************************************************************
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.vzb_fragment_unextended_player_card_v4, container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        cardLayout = view.findViewById(R.id.unextended_player_card)
        cardLayout?.run {
            if (!isFirstLayout) {
                skipEntryAnimation()
            }
        }
        isFirstLayout = false
        cardLayout?.setOnExtendButtonClickListener { onExtendClicked() }
        cardLayout?.setOnDisconnectButtonClickListener { onDisconnectClicked() }

        // Dismiss skips the presenter and closes the card directly through CardManager.
        view.findViewById<View>(R.id.unextended_player_card_content_dismiss)
            .setOnClickListener {
                Logger.d(LOG_TAG, "Dismiss button clicked, triggering card close")
                CardManager.getInstance().closeCard()
            }

        rootView = view.findViewById(R.id.vzb_unextended_player_card_content_view)
        // Applied at once so that insets cached before this view existed take effect without
        // waiting for the next broadcast.
        applyCachedInsets()
        registerInsetsReceiver()
    }

    override fun onResume() {
        super.onResume()

        // Pulls the current device, its state and the playing app on every resume, which is the
        // same work the CardView refresh methods do.
        updateDeviceStatus()
        updateDeviceState()
        updatePlayingState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Logger.d(
            LOG_TAG,
            "onDestroyView: unregistering receiver, context = " + context
        )
        // Paired with registerInsetsReceiver so the receiver is removed whenever the view goes
        // away.
        unregisterInsetsReceiver()
    }

    companion object {
        private const val LOG_TAG: String = "UnextendedPlayerCardFgmtV4"
    }

}
