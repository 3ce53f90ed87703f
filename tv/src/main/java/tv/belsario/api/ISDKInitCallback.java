/*
 * Callback reporting an outcome: onSuccess carries no data, onFailure receives a BelsarioError.
 */
package tv.belsario.api;

import tv.belsario.utils.BelsarioError;

public interface ISDKInitCallback<T> {
    void onSuccess();
    void onFailure(BelsarioError error);
}
