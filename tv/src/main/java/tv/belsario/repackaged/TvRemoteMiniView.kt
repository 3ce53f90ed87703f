/*
 * Inflates tv_remote_plugin_mini_view into this FrameLayout and forwards taps on its
 * tv_remote_mini_btn child to the container's own click handling. As a result, a listener set on
 * the TvRemoteMiniView itself, as TvRemotePlugin does, also receives taps on the inner button.
 */
package tv.belsario.repackaged

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import tv.belsario.R
import tv.belsario.ui.presentations.views.BelsarioImageView
import tv.belsario.utils.Logger

class TvRemoteMiniView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    companion object {
        private const val TAG = "TVRemotePluginMiniView"
    }

    private var miniButton: BelsarioImageView? = null

    init {
        // The two-argument inflate attaches the inflated children directly to this view.
        LayoutInflater.from(context).inflate(R.layout.tv_remote_plugin_mini_view, this)
        initViews()
    }

    private fun initViews() {
        miniButton = findViewById(R.id.tv_remote_mini_btn)
        miniButton?.setOnClickListener { onMiniButtonClicked(it) }
    }

    private fun onMiniButtonClicked(view: View) {
        Logger.d(TAG, "TV remote mini button clicked, expanding view")
        // This fires the OnClickListener registered on this container rather than the button's own
        // listener.
        performClick()
    }
}
