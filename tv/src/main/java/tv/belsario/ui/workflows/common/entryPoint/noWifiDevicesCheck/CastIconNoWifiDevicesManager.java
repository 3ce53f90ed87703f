/*
 * Shows this state through the inherited show() whenever the network or the allowed devices are
 * missing, instead of the base behaviour of selecting the local device and moving on.
 */
package tv.belsario.ui.workflows.common.entryPoint.noWifiDevicesCheck;

import tv.belsario.ui.workflows.states.types.TreeStateManager;

public class CastIconNoWifiDevicesManager extends NoWifiDevicesManager {

    public CastIconNoWifiDevicesManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public void onNoWifi() {
        super.show();
    }

    @Override
    public void onNoDevices() {
        super.show();
    }

}
