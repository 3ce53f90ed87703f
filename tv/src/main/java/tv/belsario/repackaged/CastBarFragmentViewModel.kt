/*
 * Tracks the cast session and the cast video's player state and turns them into one CastBarState,
 * which observers read through getStateLiveData. start takes the session manager from
 * BelsarioContext, registers for session-state changes and replays the current state. stop
 * unregisters both listeners. Session state 4 publishes CONNECTED and attaches a video-status
 * listener, whose updates then move the bar between PLAYING and CONNECTED. States 1 and 2 detach
 * that listener first. castState mirrors the last value published, so each transition compares
 * against it and skips repeats.
 */
package tv.belsario.repackaged

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.SessionStateListener
import tv.belsario.api.session.VideoClient
import tv.belsario.api.session.VideoStatus
import tv.belsario.api.session.BelsarioSessionManager
import tv.belsario.utils.Logger

class CastBarFragmentViewModel : ViewModel(), SessionStateListener, VideoClient.VideoStatusListener {
    private val logTag = "VZBSDK_CastBarFragmentViewModel"
    private var sessionManager: BelsarioSessionManager? = null

    private val mutableState = MutableLiveData<CastBarState>()
    /**
     * Read-only view of mutableState handed to observers; LiveData.setValue must run on the main
     * thread, so the callbacks that write mutableState need to arrive there.
     */
    private val state: LiveData<CastBarState> = mutableState

    private var sessionActive = false

    fun getSessionManager3(): BelsarioSessionManager? {
        return this.sessionManager
    }

    fun setSessionManager(sessionManager: BelsarioSessionManager?) {
        this.sessionManager = sessionManager
    }

    fun getStateLiveData(): LiveData<CastBarState> {
        return state
    }

    fun isSessionActive(): Boolean {
        return sessionActive
    }

    fun setSessionActive(sessionActive: Boolean) {
        this.sessionActive = sessionActive
    }

    fun getState(): CastBarState {
        return castState
    }

    fun setState(state: CastBarState) {
        this.castState = state
    }

    fun getVideoStatus(): VideoStatus? {
        return videoStatus
    }

    fun setVideoStatus(videoStatus: VideoStatus?) {
        this.videoStatus = videoStatus
    }

    /**
     * Starts equal to what session state 1 maps to: when start finds no session manager it replays
     * 1, the comparison sees no change, and the LiveData stays without a value.
     */
    private var castState = CastBarState.NO_DEVICE_AVAILABLE
    private var videoStatus: VideoStatus? = null

    fun start() {
        Logger.d(logTag, "onStart")

        val vzbContext = BelsarioContext.getInstance()

        this.sessionManager = vzbContext.sessionManager

        sessionManager?.addSessionStateListener(this)

        // Without a session manager, treat it as "no devices available" (1)
        var sessionState = sessionManager?.sessionState ?: 1
        // Replays the current state through the same handler, so the bar is right even if no
        // change event follows the registration.
        onSessionStateChanged(sessionState)
    }

    fun stop() {
        Logger.d(logTag, "onStop")
        sessionManager?.removeSessionStateListener(this)
        detachVideoStatusListener()
    }

    override fun onSessionStateChanged(sessionState: Int) {
        Logger.d(logTag, "onSessionStateChanged newState = $sessionState")
        when (sessionState) {
            1 -> {
                // no devices available
                val newState = CastBarState.NO_DEVICE_AVAILABLE
                if (castState != newState) {
                    // turn off video status listener
                    detachVideoStatusListener()
                    mutableState.value = newState
                    castState = newState
                }
            }
            2 -> {
                // not connected; turn off video status listener
                // only call this if current state doesn't reflect it
                val newState = CastBarState.NOT_CONNECTED
                if (castState != newState) {
                    detachVideoStatusListener()
                    mutableState.value = newState
                    castState = newState
                }

            }
            3 -> {
                val newState = CastBarState.CONNECTING
                if (castState != newState) {
                    mutableState.value = newState
                    castState = newState
                }
            }
            // Unlike the other cases, the video-status listener is attached on every report of 4,
            // even when castState is already CONNECTED. The attach replays the current video
            // status at once, so the state may end up PLAYING.
            4 -> {
                val newState = CastBarState.CONNECTED
                if (castState != newState) {
                    mutableState.value = newState
                    castState = newState
                }

                // attach video status listener
                attachVideoStatusListener()
            }
        }
    }

    /**
     * Stores the status even when it is null, then maps the player state: 1 to 5 show PLAYING, 0
     * and 6 to 9 show CONNECTED, and null or any other value leaves castState unchanged. For
     * example, playerState 7 while PLAYING posts CONNECTED.
     */
    override fun onVideoStatusUpdated(videoStatus: VideoStatus?) {
        Logger.d(logTag, "onVideoStatusUpdated playerState = " + videoStatus?.playerState)
        this.videoStatus = videoStatus
        val playerState = videoStatus?.playerState
        // Player states shown as playing
        if(playerState == 2 ||
            playerState == 3 ||
            playerState == 4 ||
            playerState == 5 ||
            playerState == 1
        ) {
            if (castState != CastBarState.PLAYING) {
                val newState = CastBarState.PLAYING
                castState = newState
                mutableState.value = newState
            }
        }
        // Player states shown as connected
        else if (playerState == 8 ||
            playerState == 7 ||
            playerState == 6 ||
            playerState == 9 ||
            playerState == 0) {
            if(castState != CastBarState.CONNECTED) {
                mutableState.value = CastBarState.CONNECTED
                castState = CastBarState.CONNECTED
            }
        }
    }

    /**
     * Registers on the current session's video client and feeds its present status through
     * onVideoStatusUpdated immediately; if the manager, session or client is null, nothing is
     * registered and the null status changes no state.
     */
    private fun attachVideoStatusListener() {
        Logger.d(logTag, "VideoStatusListener Added")
        sessionManager?.currentSession?.videoClient?.addVideoStatusListener(this)

        val videoStatus = sessionManager?.currentSession?.videoClient?.videoStatus
        this.onVideoStatusUpdated(videoStatus)
    }

    private fun detachVideoStatusListener() {
        Logger.d(logTag, "VideoStatusListener Removed")
        sessionManager?.currentSession?.videoClient?.removeVideoStatusListener(this)
    }
}
