/*
 * Builds the guided app install card from the presenter's device. The device type's config name is
 * resolved through LayoutConfigFacade to an image URL and to a card GUI config, which drive the
 * remote image and the instructions. An image whose file name ends in roku-remote is loaded from a
 * bundled drawable instead of from the URL. Both image paths hide the spinner when they finish,
 * whether or not a bitmap was shown. The OK button forwards to the presenter and then records a
 * metrics action.
 */
package tv.belsario.repackaged

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import java.net.URL
import tv.belsario.R
import tv.belsario.metrics.MetricsEvent
import tv.belsario.ui.presentations.views.ActionControlsView
import tv.belsario.ui.presentations.views.GuidedInstructionsView
import tv.belsario.ui.presentations.views.BelsarioImageView
import tv.belsario.ui.presentations.views.BelsarioLoadingSpinner
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Guided App Install card.
 *
 * Shows a device-specific remote image and install instructions for the
 * current device, with an OK button that notifies the presenter.
 */
class GuidedInstallCardFragment : BaseCardFragment2<GuidedInstallContract.CardFragmentListener>(),
    GuidedInstallContract.GuidedInstallView {

    companion object {
        private const val TAG = "GuidedInstallCardFragment"
    }

    // --- Lifecycle ---

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tracked in onCreate, so it fires once per fragment instance rather than once per view
        // creation.
        MetricsTracker.trackEvent(MetricsEvent.GUIDED_APP_INSTALL_CARD_SHOWN, 0L, 0L)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The content layout is set before the lookups below, which expect the views of this
        // layout.
        setContentLayout(R.layout.vzb_fragment_guided_app_install)

        // With no presenter or no device this is null, and both config lookups then fall back to
        // an empty config name.
        val device: Device? = getPresenter()?.getDevice()

        // Load the remote image configured for the device type
        val deviceInstallLoadingSpinner: BelsarioLoadingSpinner =
            view.findViewById(R.id.vzb_guided_app_install_spinner)
        val deviceInstallRemoteImageView: BelsarioImageView =
            view.findViewById(R.id.vzb_guided_app_install_remote_image_view)
        // A non-empty value must parse as a URL, because the URL constructor throws otherwise.
        val imageUrl = getConfigUrl(device)
        // Stays empty when there is no URL, so the check below fails and the empty URL goes to
        // loadRemoteImage.
        var deviceImageFilename = ""
        if (imageUrl.isNotEmpty()) {
            val urlPath = URL(imageUrl).path
            deviceImageFilename = urlPath.substringAfterLast("/").substringBeforeLast(".")
        }
        // endsWith also matches longer names such as "tcl-roku-remote".
        if (deviceImageFilename.endsWith("roku-remote")) {
            loadLocalImage(
                deviceInstallLoadingSpinner,
                deviceInstallRemoteImageView,
                R.drawable.vzb_roku_remote
            )
        } else {
            loadRemoteImage(deviceInstallLoadingSpinner, deviceInstallRemoteImageView, imageUrl)
        }

        // Bind instructions
        val guidedInstructionsView: GuidedInstructionsView =
            view.findViewById(R.id.vzb_guided_app_install_guided_instructions_view)
        bindInstructions(device, guidedInstructionsView)

        // Bind OK button
        val actionControlsView =
            view.findViewById<ActionControlsView>(R.id.vzb_guided_app_install_action_controls_view)
        actionControlsView.setLayoutOption(ActionControlsView.LAYOUT_FULL_WIDTH)
        val confirmActionButton = actionControlsView.confirmActionButton
        // The button label comes from the layout config, not from a string resource.
        confirmActionButton.text = LayoutConfigFacade.getInstance().getOkButtonText()
        // The action is tracked even when there is no presenter to receive onConfirm.
        confirmActionButton.setOnClickListener {
            getPresenter()?.onConfirm()
            trackAction("USER_TAPPED_ON_OK")
        }
    }

    // --- GuidedInstallView ---

    override fun getCardType(): String = "GUIDED_APP_INSTALL_OVERLAY_CARD"

    // --- Private ---

    private fun getConfigUrl(deviceInstance: Device?): String {
        val layoutConfig = LayoutConfigFacade.getInstance()
        val deviceType: DeviceType? = deviceInstance?.getDeviceType()
        val deviceConfigName = deviceType?.mConfigName ?: ""
        // Returns whatever the config holds for this name; when no device is present, the name
        // passed is empty.
        return layoutConfig.resolveConfigUrl(deviceConfigName)
    }

    private fun loadRemoteImage(
        spinner: BelsarioLoadingSpinner,
        remoteImage: BelsarioImageView,
        url: String
    ) {
        // The callback holds the views, and it hides the spinner on both success and failure.
        remoteImage.loadImage(url, RemoteImageCallback(remoteImage, spinner))
    }

    private fun loadLocalImage(
        spinner: BelsarioLoadingSpinner,
        remoteImage: BelsarioImageView,
        resId: Int
    ) {
        // If no bitmap comes back, the image view keeps its previous content, but the spinner is
        // still hidden.
        val bitmap = ImageLoader.loadBitmap(context, resId)
        if (bitmap != null) {
            remoteImage.setImageBitmap(bitmap)
        }
        spinner.visibility = View.GONE
    }

    private fun bindInstructions(deviceInstance: Device?, guidedInstructionsView: GuidedInstructionsView) {
        val layoutConfig = LayoutConfigFacade.getInstance()
        val deviceType = deviceInstance?.getDeviceType()
        val deviceConfigName = deviceType?.mConfigName ?: ""
        // Uses the same config name as getConfigUrl, so the image and the instructions always come
        // from one device type.
        val cardConfig = layoutConfig.getCardGuiConfig(deviceConfigName)
        guidedInstructionsView.setInstructions(deviceInstance, cardConfig)
    }

    /**
     * It is a nested class rather than an inner one, so it references only the two views and not
     * the fragment.
     */
    private class RemoteImageCallback(
        private val imageView: BelsarioImageView,
        private val spinner: BelsarioLoadingSpinner
    ) : ICommandCallback<Bitmap> {
        override fun onSuccess(bitmap: Bitmap) {
            imageView.setImageBitmap(bitmap)
            spinner.visibility = View.GONE
        }

        override fun onFailure(e: BelsarioError?) {
            // A null error is logged as "unknown".
            Logger.v(TAG, "Error loading the image, error = ${e ?: "unknown"}")
            spinner.visibility = View.GONE
        }
    }
}
