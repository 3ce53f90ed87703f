package tv.belsario.model.controllers.services.common.wsprocessor;

import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * This represents a command that can be queued up in the WSProcessor.
 *
 * A command has three parts:
 * - a json request
 * - a json response handler
 * - a command confirm to let the sender of the command know if the command
 *   succeeded or failed or if the command needs to be ignored.
 *
 * usage: Extend this class appropriately to define custom commands.
 *
 */

public class WSCommand<T> {
    public static final String LOG_TAG = "WSCommand";

    // state to track if the command has finished its execution
    public boolean mCommandExecutionFinished;

    // command callback
    public ICommandCallback<T> mCommandCallback;

    /**
     * enum to define what the decision was for processing a JSON response.
     *
     * SUCCESS - this json response had the confirmation
     * FAILURE - this json response confirmed failure
     * IGNORE - this json response was not for us to process. so be ignored
     */
    public enum WSCommandResponse {
        SUCCESS,
        FAILURE,
        IGNORE
    }

    /**
     * The callback may be null. Success or failure is then only recorded in
     * mCommandExecutionFinished.
     */
    public WSCommand(ICommandCallback<T> commandCallback) {
        mCommandCallback = commandCallback;
    }

    /**
     * Should return the JSON string representing the request.
     *
     * Default implementation returns an empty JSON object
     *
     * @return request
     */
    public JSONObject getRequest() {
        // With this default the processor sends "{}".
        return new JSONObject();
    }

    /**
     * Method to do processing the server responses specific to a command.
     *
     * Default implementation does not process any JSON and reports success.
     */
    public WSCommandResponse handleJSONResponse(JSONObject jsonObject) {
        // Returning SUCCESS makes the first message that arrives while this command is processing
        // complete it. Completing it here does not invoke the callback.
        return WSCommandResponse.SUCCESS;
    }

    /**
     * Call this when the command has been successfully executed.
     * Only the first response is passed on to the callback.
     *
     * Command SuccessObject - Any rich objects to pass down the success call.
     */
    public void onCommandSuccess(boolean isImmediate) {
        // The callback then receives null as the success object.
        onCommandSuccess(isImmediate, null);
    }

    public void onCommandSuccess(boolean isImmediate, T successObject) {

        // The first of onCommandSuccess or onCommandFailure to run decides the outcome. Any later
        // call, of either kind, is only logged, so the callback fires at most once.
        if (!mCommandExecutionFinished) {

            if (mCommandCallback != null) {
                mCommandCallback.onSuccess(successObject);
            }

            mCommandExecutionFinished = true;
        } else {
            Logger.w(LOG_TAG, "Duplicate command response ignored!");
        }
    }

    /**
     * Call this when the command execution failed. This can be either within
     * this object, or any other state within the commander. So any errors in
     * the transport.
     *
     * @param belsarioError
     */
    public void onCommandFailure(BelsarioError belsarioError) {

        if (!mCommandExecutionFinished) {

            if (mCommandCallback != null) {
                mCommandCallback.onFailure(belsarioError);
            }

            mCommandExecutionFinished = true;

        } else {
            Logger.w(LOG_TAG, "Duplicate command response ignored!");
        }
    }

}
