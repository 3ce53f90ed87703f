/*
 * Contract for an asynchronous test that reports its typed result through a callback.
 */
package tv.belsario.core.sendertester;

import tv.belsario.utils.ICommandCallback;

public interface SenderTest<T> {
    void execute(ICommandCallback<T> callback);
}
