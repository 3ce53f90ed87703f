/*
 * Wraps a plain KeycodeSender and inserts extra UP and BACKSPACE presses around SELECT and
 * BACKSPACE keys sent to a Roku device. sendKeycode picks the backspace or non-backspace path, and
 * each path compares the new key with lastKeyCode to decide the extra presses. Sends are chained
 * through nested callbacks, so each key goes out only after the previous one succeeded. Once a
 * send is attempted, the caller's callback gets true on success or a fresh COMMAND_FAILED error on
 * any failure; the inner error is not passed on.
 */
package tv.belsario.ui.presentations.views.digitalRemotes;

import tv.belsario.model.controllers.KeyCode;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class RokuUIKeycodeSender extends KeycodeSender {

    public final String LOG_TAG = getClass().getSimpleName();

    /**
     * The sender that actually reaches the device, set by KeycodeSenderFactory; this object's own
     * inherited deviceInstance is not consulted. If null, both paths log and return without
     * calling the callback.
     */
    public KeycodeSender sender;
    /**
     * Starts at HOME, so the very first key counts as following neither SELECT nor BACKSPACE: a
     * first backspace gets an UP in front, a first other key does not.
     */
    public KeyCode lastKeyCode = KeyCode.KEY_CODE_HOME;
    /**
     * Set only after the second backspace of the doubled send succeeds; if that send fails, the
     * next backspace run is doubled again.
     */
    public boolean didSendBackspaceOnce = false;

    @Override
    public void sendKeycode(final KeyCode keycode, final ICommandCallback<Boolean> callback) {

        if (KeyCode.KEY_CODE_BACKSPACE == keycode){
            sendBackspaceKey(callback);
        } else {
            sendNonBackspaceKey(keycode, callback);
        }

        // Recorded at once, before any send completes and whether or not it succeeds (even when
        // sender is null), so a key sent while an earlier chain is still running is judged against
        // this key.
        lastKeyCode = keycode;
    }

    /*
     * After a SELECT key, an UP key is sent before any key other than SELECT.
     */
    public final void sendNonBackspaceKey(final KeyCode keycode, final ICommandCallback<Boolean> callback) {
        if (sender == null) {
            Logger.w(LOG_TAG, "Sender not provided");
            return;
        }

        // Example: SELECT then 5 sends UP, then 5. SELECT then SELECT sends the second SELECT
        // alone, and the key after it still gets the UP. If the UP fails, the key itself is not
        // sent.
        if (lastKeyCode == KeyCode.KEY_CODE_SELECT && keycode != KeyCode.KEY_CODE_SELECT) {
            sender.sendKeycode(KeyCode.KEY_CODE_UP, new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    Logger.i(LOG_TAG, "Sent keycode = UP before key");
                    // The key is sent only from inside the UP's success callback, which keeps UP
                    // strictly before it on the device.
                    sender.sendKeycode(keycode, new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            Logger.i(LOG_TAG, "Sent keycode = " + keycode);
                            if (callback != null) {
                                callback.onSuccess(true);
                            }
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            Logger.w(LOG_TAG, "Could not send keycode = " + keycode);
                            if (callback != null) {
                                callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Could not send keycode"));
                            }
                        }
                    });
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.w(LOG_TAG, "Could not send keycode = UP before key");
                    if (callback != null) {
                        callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Could not send keycode"));
                    }
                }
            });
        } else {
            // Plain path: a single send whose outcome goes straight to the caller.
            sender.sendKeycode(keycode, new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    Logger.i(LOG_TAG, "Sent keycode = " + keycode);
                    if (callback != null) {
                        callback.onSuccess(true);
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.w(LOG_TAG, "Could not send keycode = " + keycode);
                    if (callback != null) {
                        callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Could not send keycode"));
                    }
                }
            });
        }
    }

    /*
     * The first backspace of a run is preceded by an UP key; the very first
     * backspace ever sent is sent twice.
     */
    public final void sendBackspaceKey(final ICommandCallback<Boolean> callback) {
        if (sender == null) {
            Logger.w(LOG_TAG, "Sender not provided");
            return;
        }

        // Example from a fresh sender: a backspace sends UP, BACKSPACE, BACKSPACE; a second
        // backspace sends one BACKSPACE; after typing 5, the next backspace sends UP, BACKSPACE.
        if (lastKeyCode != KeyCode.KEY_CODE_BACKSPACE) {
            sender.sendKeycode(KeyCode.KEY_CODE_UP, new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    Logger.i(LOG_TAG, "Sent keycode = UP before backspace");
                    sender.sendKeycode(KeyCode.KEY_CODE_BACKSPACE, new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            Logger.i(LOG_TAG, "Sent keycode = BACKSPACE first time");
                            // Doubles the backspace only until one doubled send has succeeded;
                            // later runs send a single BACKSPACE after the UP.
                            if (!didSendBackspaceOnce) {
                                sender.sendKeycode(KeyCode.KEY_CODE_BACKSPACE, new ICommandCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean aBoolean) {
                                        didSendBackspaceOnce = true;
                                        Logger.i(LOG_TAG, "Sent keycode = BACKSPACE second time");
                                        if (callback != null) {
                                            callback.onSuccess(true);
                                        }
                                    }

                                    @Override
                                    public void onFailure(BelsarioError error) {
                                        Logger.w(LOG_TAG, "Could not send keycode = BACKSPACE second time");
                                        if (callback != null) {
                                            callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Could not send keycode"));
                                        }
                                    }
                                });
                            } else {
                                if (callback != null) {
                                    callback.onSuccess(true);
                                }
                            }
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            Logger.w(LOG_TAG, "Could not send keycode = BACKSPACE first time");
                            if (callback != null) {
                                callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Could not send keycode"));
                            }
                        }
                    });
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.w(LOG_TAG, "Could not send keycode = UP before backspace");
                    if (callback != null) {
                        callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Could not send keycode"));
                    }
                }
            });
        } else {
            // Continuing a run of backspaces: no UP and no doubling.
            sender.sendKeycode(KeyCode.KEY_CODE_BACKSPACE, new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    Logger.i(LOG_TAG, "Sent keycode = BACKSPACE only once");
                    if (callback != null) {
                        callback.onSuccess(true);
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.w(LOG_TAG, "Could not send keycode = BACKSPACE only once");
                    if (callback != null) {
                        callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Could not send keycode"));
                    }
                }
            });
        }

    }


}
