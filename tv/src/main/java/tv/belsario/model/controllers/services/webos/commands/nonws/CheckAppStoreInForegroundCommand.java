package tv.belsario.model.controllers.services.webos.commands.nonws;

import tv.belsario.model.controllers.services.common.wsprocessor.WSProcessor;
import tv.belsario.model.controllers.services.webos.commands.GetForegroundAppCommand;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Command to check whether the app store is the app currently in foreground on a webOS TV.
 */
public class CheckAppStoreInForegroundCommand extends Command {
    public static String mAppStoreId = "com.webos.app.discovery";

    public WSProcessor mWSProcessor;

    public CheckAppStoreInForegroundCommand(WSProcessor wsProcessor) {
        mWSProcessor = wsProcessor;
    }

    @Override
    public void action(final ICommandCallback commandCallback) {
        // Create command that will process the ws response.
        GetForegroundAppCommand wsCommand = new GetForegroundAppCommand(new ICommandCallback<String>() {
            @Override
            public void onSuccess(String appId) {
                // Check if app is running
                if (appId == null || appId.equalsIgnoreCase("NONE")) {
                    // No app is in foreground
                    Logger.d(LOG_TAG, "App store is not running");
                    BelsarioError error = BelsarioError.newError("GENERIC_ERROR", "App store is not running");
                    commandCallback.onFailure(error);
                    return;
                }

                // Case is ignored. mAppStoreId is a mutable static, so changing it affects every
                // instance.
                if (appId.equalsIgnoreCase(mAppStoreId)) {
                    // App Store app is in foreground.
                    Logger.d(LOG_TAG, "App store is running");
                    commandCallback.onSuccess(true);
                } else {
                    // App Store is not in foreground
                    Logger.d(LOG_TAG, "App store is not running");
                    BelsarioError error = BelsarioError.newError("GENERIC_ERROR", "App store is not running");
                    commandCallback.onFailure(error);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                // The error may be null. Only the log message guards against that; the callback
                // still receives the original error as given.
                String errorMessage = error != null ? error.getLocalizedMessage() : "Unknown error";
                Logger.e(LOG_TAG, "Failed to verify running state of the app store. Error = " + errorMessage);
                commandCallback.onFailure(error);
            }
        });

        // Returns at once. The result reaches commandCallback later, when the WSProcessor runs the
        // queued command.
        mWSProcessor.addCommand(wsCommand);
    }
}
