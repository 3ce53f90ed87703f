package tv.belsario.repackaged

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * The window insets of the activity that shows the cards: the system bars' insets and the height
 * of the keyboard (IME). RemoteActivity hands each new set in; the cards read them back.
 */
object ImeInsets {

    private var cachedInsets: Insets? = null
    private var imeHeight = 0

    /**
     * Keeps the new insets and tells the cards: INSETS_CHANGED on every change, and
     * "tv.belsario.ime.insets.changed" when the keyboard's height changed.
     */
    @JvmStatic
    fun update(context: Context, insets: WindowInsetsCompat) {
        val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val newImeHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        val imeChanged = newImeHeight != imeHeight
        if (systemInsets == cachedInsets && !imeChanged) {
            return
        }
        cachedInsets = systemInsets
        imeHeight = newImeHeight
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        broadcastManager.sendBroadcast(Intent("tv.belsario.action.INSETS_CHANGED"))
        if (imeChanged) {
            broadcastManager.sendBroadcast(Intent("tv.belsario.ime.insets.changed"))
        }
    }

    /** The system bars' insets; null until the activity has reported any. */
    fun getCachedInsets(): Insets? = cachedInsets

    fun getSystemInsets(): Insets = cachedInsets ?: Insets.NONE

    /** The keyboard's height in pixels; 0 while it is hidden. */
    fun getImeHeight(): Int = imeHeight

    /**
     * Pads the view by the given amounts plus, on each side whose flag is set, the system bars'
     * inset there; with the last flag, the bottom takes the keyboard's height when that is larger.
     */
    fun applyInsets(view: View, left: Int, top: Int, right: Int, bottom: Int,
                    applyLeft: Boolean, applyTop: Boolean, applyRight: Boolean,
                    applyBottom: Boolean, applyIme: Boolean) {
        val insets = getSystemInsets()
        var bottomInset = if (applyBottom) insets.bottom else 0
        if (applyIme) {
            bottomInset = maxOf(bottomInset, imeHeight)
        }
        view.setPadding(left + (if (applyLeft) insets.left else 0),
                top + (if (applyTop) insets.top else 0),
                right + (if (applyRight) insets.right else 0),
                bottom + bottomInset)
    }
}
