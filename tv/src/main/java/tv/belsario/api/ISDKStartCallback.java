package tv.belsario.api;

import tv.belsario.utils.BelsarioError;

/**
 * Provide callback for the result of BelsarioSDK start.
 *
 */
public interface ISDKStartCallback<T> {
    /**
     * On success callback for when BelsarioSDK start is successful
     */
    void onSuccess();

    /**
     * On failure callback for when BelsarioSDK start is not successful
     * @param error - BelsarioError - error containing reason for failure
     */
    void onFailure(BelsarioError error);
}
