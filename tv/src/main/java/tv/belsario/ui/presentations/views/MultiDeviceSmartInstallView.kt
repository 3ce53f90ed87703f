/*
 * A vertical layout with a header stack above a device list, both created in init and exposed as
 * public properties for callers to fill. Each child gets its own style, resolved from this view's
 * styleable attributes and default style. Each is built with a ContextThemeWrapper of that style
 * and no AttributeSet, so its look comes only from the wrapped theme.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.LinearLayoutCompat
import tv.belsario.R
import tv.belsario.ui.helpers.StyleResHelper

class MultiDeviceSmartInstallView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_multiDeviceSmartInstallViewStyle
) : SpacedLinearLayout(context, attrs, defStyleAttr) {

    // View references
    var headerStackView: HeaderStackView? = null
    var deviceListView: DeviceListView? = null

    /**
     * init runs after the SpacedLinearLayout constructor; the header is added before the list, and
     * that order sets their top-to-bottom position.
     */
    init {
        orientation = VERTICAL

        setupHeaderStackView(attrs, defStyleAttr)
        setupDeviceListView(attrs, defStyleAttr)

    }

    private fun setupHeaderStackView(attrs: AttributeSet?, defStyleAttr: Int) {
        val finalStyle = StyleResHelper.getStyleResource(
            R.styleable.VZBMultiDeviceSmartInstallView_vzb_headerStackViewStyle,
            context,
            attrs,
            R.styleable.VZBMultiDeviceSmartInstallView,
            defStyleAttr
        )
        headerStackView = HeaderStackView(ContextThemeWrapper(context, finalStyle), null, 0)
        headerStackView?.setLayoutOption(HeaderStackView.LAYOUT_START)
        addView(
            headerStackView,
            LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
    }

    private fun setupDeviceListView(attrs: AttributeSet?, defStyleAttr: Int) {
        val finalStyle = StyleResHelper.getStyleResource(
            R.styleable.VZBMultiDeviceSmartInstallView_vzb_deviceListViewStyle,
            context,
            attrs,
            R.styleable.VZBMultiDeviceSmartInstallView,
            defStyleAttr
        )
        deviceListView = DeviceListView(ContextThemeWrapper(context, finalStyle), null, 0)
        deviceListView?.setShowPhoneAsOption(false)
        // Configures the list for the smart-install case: no phone option and at most 6.5 visible
        // rows.
        deviceListView?.setMaxNumberOfVisibleRow(6.5f)
        deviceListView?.setSmartInstallMode(true)
        addView(
            deviceListView,
            LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
    }

}
