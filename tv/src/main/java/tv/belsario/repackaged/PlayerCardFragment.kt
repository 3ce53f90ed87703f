/*
 * Drives the V4 player card. onViewCreated wires the layout's device info view, playback controls
 * and seek bar to the card controller, and onResume refills the video info and the connected
 * device from the CurrentVideoModel and CurrentDeviceModelFactory singletons. Status updates
 * arrive through updateStatus and go to the status view, the controls and the seek bar. Insets are
 * applied to the content container when the view is created and again on each local INSETS_CHANGED
 * broadcast. The receiver lives from onViewCreated until onDestroyView, and rootView must be
 * assigned before insets are applied or the receiver is registered, since both read it.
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
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.session.video.CurrentVideoModel
import tv.belsario.sync.message.VideoStatusMessage
import tv.belsario.ui.presentations.cards.base.BaseFragment
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract.Controller as PlayerCardPresenter
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract.View as PlayerCardView
import tv.belsario.ui.presentations.views.PlaybackControlsView
import tv.belsario.ui.presentations.views.VideoControlSeekBar
import tv.belsario.ui.presentations.views.playerV4.PlayerCardV4Layout
import tv.belsario.utils.Logger

/**
 * Player card (V4) showing the current video's info, playback controls
 * and seek bar for the session device.
 */
class PlayerCardFragment : BaseFragment<PlayerCardPresenter>(), PlayerCardView {

    companion object {
        private const val TAG = "PlayerCardFragmentV4"
    }

    // region --- Members ---

    private var cardLayout: PlayerCardV4Layout? = null

    /**
     * Content container holding the card's content; insets are applied to it.
     */
    private var rootView: View? = null

    // endregion Members

    // region --- Insets handling ---

    private val insetsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Apart from logging, the action and extras are not used; any matching broadcast just
        // re-applies the cached insets.
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(TAG, "onReceive: ${intent.action} - ${intent.extras} rootView: ${rootView}")
            // This covers a broadcast that arrives while there is no content container to apply
            // insets to.
            if (rootView == null) {
                Logger.w(TAG, "rootView is null")
                return
            }
            applyCachedInsets()
        }
    }

    /**
     * Applies the cached insets, if any, to the content container.
     */
    private fun applyCachedInsets() {
        // The cached value only decides whether the call happens; applyInsets receives zero
        // offsets and fixed flags, not the cached object.
        val cached = ImeInsets.getCachedInsets()
        if (cached != null) {
            Logger.d(TAG, "onViewCreated: Applying cached insets: $cached")
            rootView?.let { ImeInsets.applyInsets(it, 0, 0, 0, 0, false, true, false, true, false) }
        }
    }

    /**
     * Unregisters any previously-registered receiver first, then registers
     * for insets-changed broadcasts.
     */
    private fun registerInsetsReceiver() {
        Logger.d(TAG, "onViewCreated: Unregistering receiver first")
        // Unregistering first prevents a repeated onViewCreated from adding the receiver twice,
        // which would deliver each broadcast twice.
        unregisterInsetsReceiver()
        Logger.d(TAG, "onViewCreated: Registering receiver for insets changed event")
        val filter = IntentFilter("tv.belsario.action.INSETS_CHANGED")
        // When rootView is null, nothing is registered. LocalBroadcastManager resolves to the
        // application context, so registering with this context and unregistering with the
        // fragment's context reach the same manager.
        rootView?.context?.let { context ->
            LocalBroadcastManager.getInstance(context).registerReceiver(insetsReceiver, filter)
        }
    }

    /**
     * Unregisters the insets receiver, if the fragment has a context.
     */
    private fun unregisterInsetsReceiver() {
        // Unregistering a receiver that was never registered does nothing in
        // LocalBroadcastManager, so this call is fine on the first registration.
        context?.let { ctx ->
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(insetsReceiver)
        }
    }

    // endregion Insets handling

    // region --- Actions ---

    /**
     * Fires when the device-info view is clicked.
     */
    private fun onActionClicked() {
        // With no controller the click is dropped.
        val p = cardController ?: return
        val session = CurrentVideoModel.getInstance()
        // The video and its position are read at click time, so the controller receives the values
        // of that moment.
        p.onChangedDeviceClick(session.getCurrentVideo(), session.getCurrentVideoPosition())
    }

    // endregion Actions

    // region --- Lifecycle ---

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.vzb_fragment_player_card_v4, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the layout lacks this id, cardLayout stays null and every later UI update here does
        // nothing.
        cardLayout = view.findViewById<PlayerCardV4Layout>(R.id.player_card)?.apply {
            deviceInfoView?.setOnClickListener { onActionClicked() }
            playbackControlsView?.setOnVideoControlButtonClickListener(controlsListener)
            videoControlSeekBar?.setOnVideoPositionChangeListener(seekListener)
        }

        // Set up dismiss
        view.findViewById<View>(R.id.player_card_content_dismiss).setOnClickListener {
            Logger.d(TAG, "Dismiss button clicked, triggering card close")
            dismiss()
        }

        // Insets handling (content container + receiver)
        rootView = view.findViewById(R.id.vzb_player_card_content_view)
        // Cached insets are applied immediately, because a broadcast sent before the receiver is
        // registered would otherwise be missed.
        applyCachedInsets()
        registerInsetsReceiver()
    }

    override fun onResume() {
        super.onResume()
        // Video info and the device are refreshed on each resume, which picks up changes made
        // while the card was paused.
        updateUIForVideo()
        cardLayout?.deviceInfoView?.setDevice(CurrentDeviceModelFactory.getInstance().getConnectedDevice())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The receiver is removed here, while the fragment still has the context that the
        // unregister step needs.
        Logger.d(TAG, "onDestroyView: unregistering receiver, context = $context")
        unregisterInsetsReceiver()
    }

    // endregion Lifecycle

    // region --- PlayerCardView ---

    override fun updateUIForVideo() {
        val session = CurrentVideoModel.getInstance()
        val playback = session.getCurrentVideo()
        val layout = cardLayout

        // Video info is shown only when both a video and the layout exist; otherwise the
        // placeholder is shown, which does nothing if there is no layout.
        if (playback != null && layout != null) {
            layout.apply {
                setTitle(playback.getTitle())
                setSubtitle(playback.getSubTitle())
                setThumbnail(playback.getImageURL())
            }
        } else {
            cardLayout?.showPlaceholder()
        }
    }

    override fun updateStatus(status: VideoStatusMessage?) {
        // A null status is ignored, so the views keep the last status they received.
        val layout = cardLayout ?: return
        if (status != null) {
            layout.videoStatusView?.updateStatus(status)
            layout.playbackControlsView?.updateStatus(status)
            layout.videoControlSeekBar?.updateStatus(status)
        }
    }

    /**
     * These four updates are empty, so only updateStatus changes the card's status views.
     */
    override fun updatePlayingStatus(position: Long, duration: Long) {}

    override fun updateAdStatus(position: Long, duration: Long) {}

    override fun showPausedStatus() {}

    override fun showLoadingStatus() {}

    // endregion PlayerCardView

    // region --- Listeners ---

    private val controlsListener = object : PlaybackControlsView.OnVideoControlButtonClickListener {
        override fun onPlayButtonClick() {
            // With no controller, button clicks are dropped silently, as in onActionClicked.
            cardController?.onPlayButtonClick()
        }

        override fun onStopButtonClick() {
            cardController?.onStopButtonClick()
        }

        override fun onPauseButtonClick() {
            cardController?.onPauseButtonClick()
        }

        override fun onClosedCaptionsButtonClick(isEnabled: Boolean) {
            cardController?.onClosedCaptionsButtonClick(isEnabled)
        }

        // Seeks from the controls and from the seek bar both go to the controller's
        // onSeekVideoPosition with the position in milliseconds.
        override fun onSeek(positionMs: Long) {
            cardController?.onSeekVideoPosition(positionMs)
        }
    }

    /**
     * Both listener properties are initialized with the instance, before onViewCreated reads them,
     * even though they are declared further down.
     */
    private val seekListener = VideoControlSeekBar.OnVideoPositionChangeListener { positionMs ->
        cardController?.onSeekVideoPosition(positionMs)
    }

    // endregion Listeners
}
