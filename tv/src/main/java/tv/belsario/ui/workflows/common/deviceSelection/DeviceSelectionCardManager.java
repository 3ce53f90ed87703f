/*
 * Controls the device selection card. Start tells DiscoveryManager the UI is shown, and both
 * finish and failure tell it the UI is hidden before handing off to the base class.
 * addModelListeners subscribes to three broadcasts. Device cache changes and connectivity changes
 * are passed to the card view when one exists. Selected-device state changes end this step once a
 * connection or app launch is under way. isDeviceAlreadySelectedOrInvalid screens out a tap on a
 * device that is already chosen, or that is off and cannot be powered on.
 */
package tv.belsario.ui.workflows.common.deviceSelection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.services.power.PowerController;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

/**
 * Manager for the Belsario Device Selection UI Card
 */
public class DeviceSelectionCardManager
extends ParentStateManager
implements DeviceSelectionCardContract.Controller
{
    public DeviceSelectionCardManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    //-----
    // ParentStateManager overrides
    //-----
    @Override
    public boolean start(TreeStateManager workflow){
        //we notify discovery that the Belsario UI is shown
        DiscoveryManager.getInstance().onBelsarioUIShown();
        return super.start(workflow);
    }

    @Override
    public boolean onFinish(TreeStateManager workflow){
        //we notify discovery that the Belsario UI is hidden
        DiscoveryManager.getInstance().onBelsarioUIHidden();
        // This variant of finish, which takes the workflow, also reports the UI hidden before
        // delegating, matching the no-argument onFailure below.
        return super.onFinish(workflow);
    }

    /**
     * Finish and failure both report the UI hidden, so every exit path balances the
     * onBelsarioUIShown sent in start.
     */
    @Override
    public boolean onFailure(){
        //we notify discovery that the Belsario UI is hidden
        DiscoveryManager.getInstance().onBelsarioUIHidden();
        return super.onFailure();
    }

    @Override
    public void addModelListeners()
    {
        // Keeps whatever receivers the base class registers, and adds the three below next to
        // them.
        super.addModelListeners();

        // Allowed Device List model
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(LOG_TAG, "DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT received");
                // Each cache change only refreshes the card's device list; the selection state is
                // left alone.
                onAllowedDeviceListChanged();
            }
        },
        new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));

        // Current Device model
        registerBroadcastReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.d(LOG_TAG, "SELECTED_DEVICE_STATE_CHANGED_EVENT received");
                    onSelectedDeviceStateChanged();
                }
            },
                new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

        // Wi-Fi state change intent
        registerBroadcastReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.d(LOG_TAG, "CONNECTIVITY_ACTION received");
                    // CONNECTIVITY_ACTION is sent for any network connectivity change, not only
                    // Wi-Fi. The view decides what the change means for the card.
                    onWifiStatusChanged();
                }
            },
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    //-----
    // DeviceSelectionCardContract.Controller implementation
    //-----
    @Override
    public void userDidSelectDevice(DeviceInstance device) {}

    @Override
    public void userAcknowledgedTroubleShootingView() {}

    @Override
    public SmartPlayOptions getSmartPlayOptions() {
        // Return the smart play options of this workflow's state
        UIWorkflowState aUIWorkflowState = BelsarioUi.getWorkflowManager().getWorkflowState(this);
        // Options are read from the workflow state that owns this manager, so the card sees the
        // options of the current workflow run.
        return aUIWorkflowState.getSmartPlayOptions();
    }

    //-----
    // Helper Methods
    //-----
    public void onSelectedDeviceStateChanged(){

        // Check device state
        CurrentDeviceModel aCurrentDeviceModel = CurrentDeviceModelFactory.getInstance();
        CurrentDeviceModel.DeviceState aCurrentDeviceState = aCurrentDeviceModel.getSelectedDeviceState();

        // These three states mean a screen connection or app launch has started or completed, so
        // selection is done. The card is kept on the stack while the next step runs. Every other
        // state, including DISCONNECTED, leaves the card waiting.
        switch (aCurrentDeviceState) {
            case SCREEN_CONNECTION_STARTED:
            case SCREEN_CONNECTED:
            case SCREEN_APP_LAUNCH_STARTED:
                Logger.d(LOG_TAG, "onFinish() - Device state changed to: " + aCurrentDeviceState);
                shouldPopCardOnHide = false;
                onFinish();
                break;
            default:
                break;
        }

    }

    /**
     * Returns true when the tap should be ignored. The checks run in order: already pre-selected,
     * then already selected, then off with no power-on support. A device that is already chosen
     * therefore never shows the power error. For a device that is off and cannot be powered on,
     * the card shows "Power on your <device name> to play videos". The argument must be non-null,
     * because equals is called on it.
     */
    public boolean isDeviceAlreadySelectedOrInvalid(final DeviceInstance newlySelectedDevice)
    {
        // This controller is built on each call only to ask canPowerOn about the tapped device.
        PowerController pwrController = new PowerController(BelsarioContext.getInstance().getApplicationContext());
        DeviceInstance preSelected = CurrentDeviceModelFactory.getInstance().getPreSelectedDevice();
        DeviceInstance selected = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        if (preSelected != null && newlySelectedDevice.equals(preSelected)) {
            Logger.d(LOG_TAG, "Ignoring newly selected device - already pre-selected");
            return true;
        } else if (selected != null && newlySelectedDevice.equals(selected)) {
            Logger.d(LOG_TAG, "Ignoring newly selected device - already selected");
            return true;
        } else if (newlySelectedDevice.isOff() && !pwrController.canPowerOn(newlySelectedDevice)) {
            Logger.d(LOG_TAG, "Ignoring newly selected device - cannot be powered on");
            // The view is copied into a local so that the null check and the showError call use
            // the same reference, even if the field changes in between.
            BaseCardView aView = view;
            if (aView != null) {
                String text = String.format("Power on your %1$s to play videos", newlySelectedDevice.getDeviceType().getDeviceName());
                aView.showError(text);
            }
            return true;
        } else {
            return false;
        }
    }

    public final void onWifiStatusChanged()
    {
        // Same local-copy pattern: the cast and the call act on the reference that passed the null
        // check.
        BaseCardView aView = view;
        if(aView != null) {
            ((DeviceSelectionCardContract.View) aView).onWifiStatusChanged();
        }
    }

    public final void onAllowedDeviceListChanged(){
        // With no view showing, the cache change is dropped. The list is not refreshed later from
        // here.
        BaseCardView aView = view;
        if(aView != null) {
            ((DeviceSelectionCardContract.View) aView).onAllowedDeviceListChanged();
        }
    }

}
