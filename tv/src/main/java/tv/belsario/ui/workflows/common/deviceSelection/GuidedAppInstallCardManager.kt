/*
 * Drives the guided app install card and acts as that card's controller. start records the
 * currently selected device and then calls show. show asks the stack manager to display the card
 * and keeps the result in view. The card reads the device back through getAppInstallDevice. When
 * the card is dismissed, the device selection is cleared before the parent's dismissal handling
 * runs.
 */
package tv.belsario.ui.workflows.common.deviceSelection

import androidx.fragment.app.Fragment
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.presentations.cards.implementations.guidedAppInstall.GuidedAppInstallCardContract
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager
import tv.belsario.ui.workflows.states.types.TreeStateManager
import tv.belsario.utils.Logger

class GuidedAppInstallCardManager(parentStateManager: TreeStateManager):
        ThreadSafeStateManager(parentStateManager), GuidedAppInstallCardContract.Controller {

    // App install device
    private var appInstallDevice: DeviceInstance? = null

    override fun show(): Boolean {
        // When the parent state manager refuses to show, no card is created and false is returned.
        if (!super.show()) {
            return false
        }

        view = BelsarioUi.getStackManager().showGuidedAppInstallCard(this);

        return true
    }

    override fun start(): Boolean {
        if (!super.start()) {
            return false
        }

        // The device is captured before show, so it is already set when the card is displayed.
        appInstallDevice = CurrentDeviceModelFactory.getInstance().selectedDevice

        show()

        return true
    }
/*

        Controller
 */

    override fun getAppInstallDevice() = appInstallDevice

    override fun userDidTapOkButton() {
        Logger.d(LOG_TAG, "userDidTapOkButton")
    }

    override fun cardWasDismissed(fragment: Fragment?) {
        // The selection is cleared before the parent handles the dismissal.
        CurrentDeviceModelFactory.getInstance().deselect()
        super.cardWasDismissed(fragment)
    }

}
