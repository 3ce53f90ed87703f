/*
 * Drives a cast bar fragment's display state from two sources: the session manager's connection
 * state and, once a device is connected, the player state reported by that session's video client.
 * onStart registers for session changes and pushes the current state at once. Reaching the
 * connected state subscribes to the video client and replays its current status, which can switch
 * the bar to PLAYING. onStop removes both subscriptions. lastCastBarState filters repeats, so
 * stateLiveData only emits when the mapped state actually changes.
 */
package tv.belsario.ui.castbar.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.SessionStateListener
import tv.belsario.api.session.VideoClient
import tv.belsario.api.session.VideoStatus
import tv.belsario.api.session.BelsarioSessionManager
import tv.belsario.utils.Logger

class CastBarFragmentViewModel : ViewModel(), SessionStateListener,
    VideoClient.VideoStatusListener {

    private val LOG_TAG: String = "VZBSDK_CastBarFragmentViewModel"

    /**
     * Filled in by onStart; while it is null every listener call and session lookup below is
     * skipped through the safe calls.
     */
    var sessionManager: BelsarioSessionManager? = null

    private val _stateLiveData = MutableLiveData<CastBarState>()
    val stateLiveData : LiveData<CastBarState> = _stateLiveData

    var isCastBarVisible: Boolean = false

    /**
     * Starts as NO_DEVICE_AVAILABLE, so a first session state of 1 emits nothing and stateLiveData
     * keeps no value until a different state arrives.
     */
    var lastCastBarState: CastBarState = CastBarState.NO_DEVICE_AVAILABLE

    /**
     * Last status passed to onVideoStatusUpdated, including null; it is overwritten even when the
     * bar state does not change.
     */
    var videoStatus: VideoStatus? = null

    /**
     * Sets the state the bar shows; the session's next change is compared with it.
     */
    fun setState(state: CastBarState) {
        lastCastBarState = state
        // LiveData.setValue must run on the main thread, so setState and the listener callbacks
        // below are expected there.
        _stateLiveData.value = state
    }

    fun onStart() {
        Logger.d(LOG_TAG, "onStart")
        sessionManager = BelsarioContext.getInstance().getSessionManager()
        sessionManager?.addSessionStateListener(this)
        // Without a session manager, treat the state as "no device available"
        onSessionStateChanged(sessionManager?.getSessionState()?: 1)
    }

    fun onStop() {
        Logger.d(LOG_TAG, "onStop")
        sessionManager?.removeSessionStateListener(this)
        // Stops player updates while stopped; onStart re-adds them only if the session is
        // connected again.
        removeVideoStatusListener()
    }

    override fun onSessionStateChanged(newState: Int) {
        Logger.d(LOG_TAG, "onSessionStateChanged newState = " + newState)

        // Values outside 1 to 4 match no branch and leave both the LiveData and lastCastBarState
        // untouched.
        when (newState) {
            1 -> {
                // Example: two reports of 1 in a row emit once; the second finds lastCastBarState
                // already NO_DEVICE_AVAILABLE and does nothing.
                if (lastCastBarState != CastBarState.NO_DEVICE_AVAILABLE) {
                    // No need to show Cast Icon
                    removeVideoStatusListener()
                    _stateLiveData.value = CastBarState.NO_DEVICE_AVAILABLE
                    lastCastBarState = CastBarState.NO_DEVICE_AVAILABLE
                }
            }

            2 -> {
                if (lastCastBarState != CastBarState.NOT_CONNECTED) {
                    // Show Cast Icon
                    removeVideoStatusListener()
                    _stateLiveData.value = CastBarState.NOT_CONNECTED
                    lastCastBarState = CastBarState.NOT_CONNECTED
                }
            }

            3 -> {
                if (lastCastBarState != CastBarState.CONNECTING) {
                    // Show Cast Icon
                    _stateLiveData.value = CastBarState.CONNECTING
                    lastCastBarState = CastBarState.CONNECTING
                }
            }

            4 -> {
                // Only the LiveData update is filtered here; the listener call below runs on every
                // report of 4.
                if (lastCastBarState != CastBarState.CONNECTED) {
                    // Show Cast Icon
                    _stateLiveData.value = CastBarState.CONNECTED
                    lastCastBarState = CastBarState.CONNECTED
                }
                // Add Video Listener
                addVideoStatusListener()
            }
        }
    }

    /**
     * A null status gives a null playerState, which matches neither group below, so the bar state
     * stays as it was.
     */
    override fun onVideoStatusUpdated(videoStatus: VideoStatus?) {
        Logger.d(LOG_TAG, "onVideoStatusUpdated playerState = " + videoStatus?.getPlayerState())
        val playerState: Int? = videoStatus?.getPlayerState()
        this.videoStatus = videoStatus

        // Player states shown as playing on the cast bar
        if (playerState == 2 || playerState == 3 || playerState == 4 || playerState == 5 || playerState == 1) {
            if(lastCastBarState != CastBarState.PLAYING) {
                lastCastBarState = CastBarState.PLAYING
                _stateLiveData.value = CastBarState.PLAYING
            }
        }
        // Player states that fall back to the connected cast bar (9: stopped on disconnect, 0: unknown)
        else if (playerState == 8 || playerState == 7 || playerState == 6 || playerState == 9 || playerState == 0) {
            if(lastCastBarState != CastBarState.CONNECTED) {
                _stateLiveData.value = CastBarState.CONNECTED
                lastCastBarState = CastBarState.CONNECTED
            }
        }
    }

    fun addVideoStatusListener() {
        Logger.d(LOG_TAG, "VideoStatusListener Added")
        /** Add Video Status Listener **/
        sessionManager?.getCurrentSession()?.getVideoClient()?.addVideoStatusListener(this)

        /** Get the VideoStatus incase when Video is already playing **/
        val videoStatus = sessionManager?.getCurrentSession()?.getVideoClient()?.getVideoStatus()
        // Replaying the current status makes a session that is already playing show PLAYING
        // without waiting for its next callback; with no current session the status is null and
        // nothing changes.
        onVideoStatusUpdated(videoStatus)
    }

    fun removeVideoStatusListener() {
        Logger.d(LOG_TAG, "VideoStatusListener Removed")
        sessionManager?.getCurrentSession()?.getVideoClient()?.removeVideoStatusListener(this)
    }
}
