package tv.belsario.utils;

/**
 * The result of a command or request: exactly one of the two methods is called.
 */
public interface ICommandCallback<T> {

    void onSuccess(T result);

    void onFailure(BelsarioError error);
}
