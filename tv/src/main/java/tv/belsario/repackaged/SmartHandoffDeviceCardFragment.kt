/*
 * Builds the smart-handoff device card view. onCreateView inflates the layout, then onViewCreated
 * fills in the selected device's friendly name and the current app's logo, which loads
 * asynchronously into the image view. Both values are read from the device and config singletons
 * when the view is built, not from the presenter.
 */
package tv.belsario.repackaged

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import tv.belsario.R
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.presentations.cards.base.BaseFragment
import tv.belsario.repackaged.SmartHandoffDeviceCardContract.PresenterContract
import tv.belsario.repackaged.SmartHandoffDeviceCardContract.ViewContract

class SmartHandoffDeviceCardFragment : BaseFragment<PresenterContract>(), ViewContract {
    companion object {
        private const val TAG = "SmartHandoffDeviceCardFragment"
    }

    private lateinit var mTVName: TextView
    private lateinit var mTVAppLogo: ImageView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment's container attaches the returned view.
        return inflater.inflate(R.layout.vzb_fragment_smart_handoff_device_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // locate views
        mTVName = view.findViewById(R.id.tvTVName)
        // Both lateinit fields are set here, so reading them before onViewCreated throws.
        mTVAppLogo = view.findViewById(R.id.imgAppLogo)
        // populate views
        mTVName.text = CurrentDeviceModelFactory.getInstance().selectedDevice.mFriendlyName + "."
        val appLogoUrl =
            SmartHandoffConfigManager.obtain().getCurrentAppImageCardLogoUrl()
        // The call returns before the image arrives, so the logo view may stay empty briefly after
        // onViewCreated.
        UiUtils.getImageAsync(mTVAppLogo, appLogoUrl)
    }
}
