package tv.belsario.ui.workflows.common.entryPoint;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

/**
 * Entry points into the Belsario UI workflows.
 *
 * Records the entry point used and its options in the workflow state.
 */
public class EntryPointManager extends ParentStateManager {

    // Constants
    // -----------------------------------------------------------------------------------

    public enum EntryPoint {
        /**
         * SELECT_DEVICE, POST_AUTH and UNKNOWN are never set by any method of this class.
         */
        SMART_HELP,
        SELECT_DEVICE,
        CAST_ICON,
        CAST_BAR,
        SMART_PLAY,
        DEEP_LINK,
        POST_AUTH,
        UNKNOWN
    }

    // Data Model
    // =============================================================================================
    public final UIWorkflowState workflowState = new UIWorkflowState();

    public EntryPointManager(TreeStateManager parentStateManager) {

        super(parentStateManager);

    }

    // Entry Points
    // =============================================================================================

    /**
     * Records the smart help entry point and its options.
     */
    public void smartHelp(@NonNull SmartHelpOptions smartHelpOptions, Activity activity) {

        // The activity is not used. Only the entry point and its options are recorded.
        this.workflowState.setEntryPoint(EntryPoint.SMART_HELP);
        this.workflowState.setSmartHelpOptions(smartHelpOptions);
    }

    /**
     * Records the cast icon entry point.
     */
    public void castIcon(Activity activity) {
        this.workflowState.setEntryPoint(EntryPoint.CAST_ICON);
    }

    /**
     * Records the cast bar entry point.
     */
    public void castBar(Activity activity) {
        this.workflowState.setEntryPoint(EntryPoint.CAST_BAR);
    }

    /**
     * Records the smart play entry point with its request and options.
     */
    public void smartPlay(Activity activity, BelsarioRequest request, SmartPlayOptions smartPlayOptions) {
        // Request and options are stored with the entry point; the activity is not used.
        this.workflowState.setEntryPoint(EntryPoint.SMART_PLAY);
        this.workflowState.setSmartPlayOptions(smartPlayOptions);
        this.workflowState.setSmartPlayRequest(request);
    }

    /**
     * DeepLink
     */
    public void deeplink(String deepLinkWebURL, Activity activity) {
        // Only the entry point is recorded. The URL and activity are not stored.
        this.workflowState.setEntryPoint(EntryPoint.DEEP_LINK);
    }

    public void postAuth(Activity activity) {
    }

    // Actions
    // =============================================================================================

    public void switchDevice(DeviceInstance device) {

    }

    /**
     * Exits the app to jump to the launcher / home activity
     */
    public void goToLauncherActivity() {
        // Without a presenting activity nothing is started.
        Activity activity = BelsarioUi.getStackManager().getPresentingActivity();
        if (activity != null) {
            // The launch intent from the package manager carries FLAG_ACTIVITY_NEW_TASK. Adding
            // CLEAR_TASK therefore finishes the app's existing activities before the launcher
            // activity starts.
            activity.startActivity(BelsarioContext.getInstance().getApplicationContext().getPackageManager()
                    .getLaunchIntentForPackage(BelsarioContext.getInstance().getApplicationContext().getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    @NonNull
    public UIWorkflowState getWorkflowState() {
        return this.workflowState;
    }

}
