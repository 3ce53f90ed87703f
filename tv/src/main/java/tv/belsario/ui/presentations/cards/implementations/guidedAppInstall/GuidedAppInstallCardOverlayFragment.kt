/*
 * Shows an overlay card that guides the user through installing an app on the device supplied by
 * the card controller. When the view is created, it inflates the layout and chooses the
 * remote-control image. It also fills in instructions from config, keyed by the device type's
 * config name, and wires the confirm button to notify the controller and then close the card. Both
 * image paths hide the loading spinner when they finish. A shown metric is logged once each time
 * the fragment is created.
 */
package tv.belsario.ui.presentations.cards.implementations.guidedAppInstall

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.TextView
import java.net.URL
import tv.belsario.R
import tv.belsario.metrics.MetricsAdapter
import tv.belsario.metrics.MetricsEvent
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment
import tv.belsario.ui.presentations.views.ActionControlsView
import tv.belsario.ui.presentations.views.GuidedInstructionsView
import tv.belsario.ui.presentations.views.BelsarioImageView
import tv.belsario.ui.presentations.views.BelsarioLoadingSpinner
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

class GuidedAppInstallCardOverlayFragment() : OverlayFragment<GuidedAppInstallCardContract.Controller>(), GuidedAppInstallCardContract.View {

    companion object {
        const val LOG_TAG = "GuidedInstallCardFragment"
    }

    override fun getCardName(): String = "GUIDED_APP_INSTALL_OVERLAY_CARD"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MetricsAdapter.logStage(MetricsEvent.GUIDED_APP_INSTALL_CARD_SHOWN, 0L, 0L)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setContentView(R.layout.vzb_fragment_guided_app_install)

        // This is null when there is no controller, and then both config lookups below fall back
        // to an empty config name.
        val appInstallDevice = cardController?.getAppInstallDevice()

        val loadingContainer: BelsarioLoadingSpinner = view.findViewById(R.id.vzb_guided_app_install_spinner)
        val remoteImageView: BelsarioImageView = view.findViewById(R.id.vzb_guided_app_install_remote_image_view)
        val remoteImageUrl = getRemoteImageUrl(appInstallDevice)

        // Get the remote resource name from the url if it is specified in the config file.
        // This will be used to decide how to load the image.
        val remoteImageResource:String = if (remoteImageUrl.isNotEmpty()) {
            // The URL constructor throws MalformedURLException for a non-empty string that is not
            // a well-formed URL, so the configured value must be a full URL.
            val imageUrl = URL(remoteImageUrl)
            val path = imageUrl.getPath()
            path.substringAfterLast("/").substringBeforeLast(".")
        } else {
            ""
        }

        // NOTE: Remember the file format while adding an entry to resources
        if (remoteImageResource.endsWith("roku-remote")) {
            // Only the end of the name is matched, so a name like "new-roku-remote" also selects
            // this bundled drawable.
            val foundRemoteId = R.drawable.vzb_roku_remote
            loadImageFromResource(loadingContainer, remoteImageView, foundRemoteId)
        } else {
            // An empty URL also takes this branch.
            loadImageFromURL(loadingContainer, remoteImageView, remoteImageUrl)
        }

        val guidedInstructionsView = view.findViewById<GuidedInstructionsView>(R.id.vzb_guided_app_install_guided_instructions_view)
        updateInstructions(appInstallDevice, guidedInstructionsView)

        // Setting the Action Controls
        val actionControlsView = view.findViewById<ActionControlsView>(R.id.vzb_guided_app_install_action_controls_view)
        actionControlsView.setLayoutOption(ActionControlsView.LAYOUT_FULL_WIDTH)

        (actionControlsView.confirmActionButton as TextView).text = UiConfigManager.getInstance().cardGuidedAppInstallConfirmActionLabel
        // The controller is told about the tap before the card closes with the reason
        // "USER_TAPPED_ON_OK".
        actionControlsView.confirmActionButton.setOnClickListener { cardController?.userDidTapOkButton(); closeCard("USER_TAPPED_ON_OK") }
    }

    fun getRemoteImageUrl(deviceInstance: DeviceInstance?): String {
        // A null device or device type gives an empty config name.
        return UiConfigManager.getInstance().getCardGuidedAppInstallRemoteConfigUrl(deviceInstance?.deviceType?.mConfigName ?: "")
    }

    fun loadImageFromURL(
        loadingContainer: BelsarioLoadingSpinner,
        remoteImage: BelsarioImageView,
        url: String
    )
    {
        // The spinner is hidden once the load finishes; a failed load is also logged.
        remoteImage.setImageUrl(url, object : ICommandCallback<Bitmap> {
            override fun onSuccess(bitmap: Bitmap) {
                // The returned bitmap is set on the view explicitly in the success callback.
                remoteImage.setImageBitmap(bitmap)
                loadingContainer.visibility = View.GONE
            }

            override fun onFailure(error: BelsarioError?) {
                Logger.v(GuidedAppInstallCardOverlayFragment.LOG_TAG, "Error loading the image, error = " + (error ?: "unknown"))
                loadingContainer.visibility = View.GONE
            }
        })
    }

    fun loadImageFromResource(loadingContainer: BelsarioLoadingSpinner, remoteImage: BelsarioImageView, resourceId: Int) {
        // A null result leaves the image view unchanged, but the spinner is still hidden below.
        val bmp = UiUtils.convertDrawableToBitmap(context, resourceId)
        if (bmp != null) {
            remoteImage.setImageBitmap(bmp)
        }
        loadingContainer.visibility = View.GONE
    }


    fun updateInstructions(deviceInstance: DeviceInstance?, instructionView: GuidedInstructionsView) {
        val instructions = UiConfigManager.getInstance().getCardGuidedAppInstallInstructions(deviceInstance?.deviceType?.mConfigName ?: "")
        instructionView.updateUI(deviceInstance, instructions)
    }
}
