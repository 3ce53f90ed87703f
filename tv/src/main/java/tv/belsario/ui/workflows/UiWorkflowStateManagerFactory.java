/*
 * Maps a workflow component interface to the implementation class for the configured workflow
 * type: the V1 classes for CLASSIC and the V2 classes for CHROMECAST. It returns classes rather
 * than instances, so callers such as UiWorkflowManager decide how to construct them.
 */
package tv.belsario.ui.workflows;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.workflows.common.deviceSelection.DeviceSelectionCardManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayVideoOnTVManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayerCardManager;
import tv.belsario.ui.workflows.v1.deviceSelection.DeviceSelectionCardManagerV1;
import tv.belsario.ui.workflows.v1.entryPoint.EntryPointManagerV1;
import tv.belsario.ui.workflows.v1.playVideoOnTV.PlayVideoOnTVManagerV1;
import tv.belsario.ui.workflows.v1.playVideoOnTV.PlayerCardManagerV1;
import tv.belsario.ui.workflows.v2.DeviceSelectionCardManagerV2;
import tv.belsario.ui.workflows.v2.EntryPointManagerV2;
import tv.belsario.ui.workflows.v2.PlayVideoOnTVManagerV2;
import tv.belsario.ui.workflows.v2.PlayerCardManagerV2;

public class UiWorkflowStateManagerFactory {

    /**
     * Must be non-null before create is called, since create dereferences it first.
     */
    public LayoutsConfig mLayoutsConfig;

    public UiWorkflowStateManagerFactory(LayoutsConfig layoutsConfig) {
        mLayoutsConfig = layoutsConfig;
    }

    public Class create(Class classInterfaceType) {

        // Read on every call, so a change of workflow type in the config is seen by the next
        // create without rebuilding the factory.
        LayoutsConfig.WorkflowType workflowType = mLayoutsConfig.getWorkflowType();

        // EntryPoints
        if (EntryPointManager.class == classInterfaceType) {
            // Reached only when the requested class is exactly EntryPointManager.class; the
            // comparison is by identity, so a subclass passed in falls through to the end.
            if (LayoutsConfig.WorkflowType.CLASSIC.equals(workflowType)) {
              return EntryPointManagerV1.class;
            } else if (LayoutsConfig.WorkflowType.CHROMECAST.equals(workflowType)) {
               return EntryPointManagerV2.class;
            }
        }

        // DeviceSelection
        if (DeviceSelectionCardManager.class == classInterfaceType) {
            if (LayoutsConfig.WorkflowType.CLASSIC.equals(workflowType)) {
                return DeviceSelectionCardManagerV1.class;
            } else if (LayoutsConfig.WorkflowType.CHROMECAST.equals(workflowType)) {
                return DeviceSelectionCardManagerV2.class;
            }
        }

        // Play on TV
        if (PlayVideoOnTVManager.class == classInterfaceType) {
            if (LayoutsConfig.WorkflowType.CLASSIC.equals(workflowType)) {
                return PlayVideoOnTVManagerV1.class;
            } else if (LayoutsConfig.WorkflowType.CHROMECAST.equals(workflowType)) {
                return PlayVideoOnTVManagerV2.class;
            }
        }

        // Controller
        if (PlayerCardManager.class == classInterfaceType) {
            if (LayoutsConfig.WorkflowType.CLASSIC.equals(workflowType)) {
                return PlayerCardManagerV1.class;
            } else if (LayoutsConfig.WorkflowType.CHROMECAST.equals(workflowType)) {
                return PlayerCardManagerV2.class;
            }
        }

        // Reached for any class other than the four interfaces, and for a recognized interface
        // when the workflow type is neither CLASSIC nor CHROMECAST; the requested class then comes
        // back unchanged, e.g. create(PlayerCardManager.class) under another type yields
        // PlayerCardManager.class.
        return classInterfaceType;
    }
}
