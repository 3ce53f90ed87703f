/*
 * Runs a voice search overlay that starts hidden: startVoiceSearch checks RECORD_AUDIO, starts the
 * ripple, builds a SpeechRecognizer if none exists and begins listening, and the recognizer's
 * callbacks then drive the on-screen text, the mic button scale and the listener. Two flags are
 * shared by the click handlers and the callbacks. isListening decides whether a mic tap cancels or
 * starts, and active gates error handling and the delayed text clear so late callbacks after
 * stopVoiceSearch are ignored. The recognizer is reused across searches and destroyed only on
 * detach.
 */
package tv.belsario.ui.plugin.search.ai.views

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.Locale
import tv.belsario.R
import tv.belsario.repackaged.RippleAnimator
import tv.belsario.utils.Logger

/**
 * Voice search overlay.
 *
 * Owns the [SpeechRecognizer] lifecycle and the ripple animation. Communicates
 * results and dismissal via [VoiceSearchListener].
 */
class VoiceSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface VoiceSearchListener {
        /** Voice search produced a recognition result. */
        fun onSpeechResult(text: String)
        /** Voice search failed; UI already reflects this. */
        fun onSpeechError(message: String)
        /** User closed the overlay via the keyboard button. */
        fun onClosed()
        /** User tapped the overlay itself. */
        fun onRootTapped()
        /** RECORD_AUDIO permission is missing — caller should request it. */
        fun onPermissionNeeded()
    }

    var listener: VoiceSearchListener? = null

    private val listeningText: TextView
    private val micButton: FrameLayout
    private val keyboardButton: ImageButton
    private val ripple1: View
    private val ripple2: View

    /**
     * Created lazily by createRecognizer and reset to null in onDetachedFromWindow, so every use
     * goes through a safe call.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Decides what a mic tap does. It is set once listening starts and cleared by a mic cancel,
     * stopVoiceSearch or an active error.
     */
    private var isListening = false
    /**
     * Set only by a granted startVoiceSearch and cleared by stopVoiceSearch. onError and the
     * delayed clear in onResults read it.
     */
    private var active = false

    init {
        LayoutInflater.from(context).inflate(R.layout.voice_search_full_view, this, true)
        // Stays hidden after inflation; the keyboard button is the only code here that hides it
        // again.
        visibility = View.GONE

        listeningText = findViewById(R.id.voice_listening_text)
        micButton = findViewById(R.id.voice_mic_button)
        keyboardButton = findViewById(R.id.voice_keyboard_button)
        ripple1 = findViewById(R.id.voice_ripple_1)
        ripple2 = findViewById(R.id.voice_ripple_2)

        setupClickListeners()
    }

    private fun setupClickListeners() {
        micButton.setOnClickListener {
            // When tapped while listening, this cancels and resets the mic scale and label but
            // does not touch active or the ripple, unlike stopVoiceSearch.
            if (isListening) {
                speechRecognizer?.cancel()
                showListeningText("Tap to speak")
                isListening = false
                micButton.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(200)
                    .start()
            } else {
                showListeningText("listening...")
                startVoiceSearch()
            }
        }

        keyboardButton.setOnClickListener {
            // Stopping before hiding and notifying keeps recognizer callbacks from updating a
            // closed overlay.
            stopVoiceSearch()
            this@VoiceSearchView.visibility = View.GONE
            listener?.onClosed()
        }

        // Tapping the overlay itself stops voice search and notifies the listener.
        this.setOnClickListener {
            // A tap on the overlay stops listening but leaves visibility unchanged, so the
            // listener decides whether to hide it.
            stopVoiceSearch()
            listener?.onRootTapped()
        }
        // Making the root clickable and focusable lets taps on empty overlay area reach the click
        // listener above.
        this.isClickable = true
        this.isFocusable = true
    }

    private fun createRecognizer() {
        // The null check means the RecognitionListener is attached once per recognizer instance,
        // not on every search.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
            speechRecognizer?.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    Logger.d(TAG, "Ready for speech")
                    showListeningText("listening...")
                }

                override fun onBeginningOfSpeech() {
                    // No-op
                }

                override fun onRmsChanged(rmsdB: Float) {
                    // Maps rmsdB linearly onto 0..1 and clamps it. For example, -2 dB gives 0 and
                    // scale 1.0, 4 dB gives 0.5 and scale 1.1, and 10 dB or more gives scale 1.2.
                    val normalizedRms = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
                    val scale = 1.0f + (normalizedRms * 0.2f)
                    micButton.animate()
                        .scaleX(scale)
                        .scaleY(scale)
                        .setDuration(100)
                        .start()
                }

                override fun onBufferReceived(buffer: ByteArray?) {
                    // No-op
                }

                override fun onEndOfSpeech() {
                    // No-op
                }

                override fun onError(errorCode: Int) {
                    // Errors delivered after stopVoiceSearch has cleared active are dropped, so a
                    // finished or closed search shows no error text.
                    if (!active) return
                    isListening = false
                    val errorMsg = "Couldn't hear you. Try again."
                    Logger.e(TAG, "Speech recognition error: $errorCode")
                    showListeningText(errorMsg)
                    stopRippleAnimation()
                    listener?.onSpeechError(errorMsg)
                }

                override fun onResults(results: Bundle?) {
                    val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    // A missing or empty result list does nothing, leaving the flags and ripple as
                    // they were.
                    if (!matches.isNullOrEmpty()) {
                        // Takes the first entry; startListening asks for at most one result via
                        // EXTRA_MAX_RESULTS.
                        val recognizedText = matches[0]
                        Logger.d(TAG, "Speech result: $recognizedText")
                        // Show the result briefly, then clear the text.
                        showListeningText(recognizedText)
                        // Stopping before notifying clears active. If the listener immediately
                        // starts another search, active is true again and the delayed clear below
                        // keeps its text.
                        stopVoiceSearch()
                        listener?.onSpeechResult(recognizedText)
                        // The clear runs 400 ms later and is skipped if a search has started in
                        // the meantime.
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!active) showListeningText("")
                        }, 400)
                    }
                }

                override fun onPartialResults(partialResults: Bundle?) {
                    val partials = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    if (!partials.isNullOrEmpty()) {
                        val preview = partials[0]
                        showListeningText(preview)
                    }
                }

                override fun onEvent(eventType: Int, params: Bundle?) {
                    // No-op
                }
            })
        }
    }

    private fun showListeningText(text: String) {
        listeningText.text = text
        // An empty string hides the label instead of showing a blank line.
        listeningText.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun startListening() {
        val recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        recognizerIntent.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        // Recognition uses the device's default locale, passed as a Locale object.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
        // Partial results are what feed the live preview in onPartialResults.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        speechRecognizer?.startListening(recognizerIntent)
        isListening = true
    }

    private fun startRippleAnimation() {
        RippleAnimator.animateRipple(ripple1, 2000L)
        RippleAnimator.animateRipple(ripple2, 2000L, 1000L)
    }

    private fun stopRippleAnimation() {
        ripple1.clearAnimation()
        ripple2.clearAnimation()
        // INVISIBLE rather than GONE keeps the ripple views' layout space, so the mic button does
        // not shift.
        ripple1.visibility = View.INVISIBLE
        ripple2.visibility = View.INVISIBLE
    }

    /**
     * Begin listening.
     * If RECORD_AUDIO permission is missing, [VoiceSearchListener.onPermissionNeeded] fires
     * and the ripple does not start.
     */
    fun startVoiceSearch() {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            listener?.onPermissionNeeded()
            return
        }
        // Set before the recognizer starts, so errors and results from this session are handled
        // rather than dropped.
        active = true
        startRippleAnimation()
        createRecognizer()
        startListening()
    }

    /** Stop listening and reset ripple. */
    fun stopVoiceSearch() {
        active = false
        isListening = false
        // stopListening followed by cancel ends the session either way; the onError guard above
        // handles any late error from it.
        speechRecognizer?.stopListening()
        speechRecognizer?.cancel()
        stopRippleAnimation()
    }

    /**
     * Same behaviour as startVoiceSearch, including the permission check.
     */
    fun beginSearch() {
        startVoiceSearch()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        speechRecognizer?.destroy()
        // Nulling the field lets a later startVoiceSearch create and wire up a fresh recognizer
        // through createRecognizer.
        speechRecognizer = null
    }

    companion object {
        private const val TAG = "VoiceSearchView"
    }
}
