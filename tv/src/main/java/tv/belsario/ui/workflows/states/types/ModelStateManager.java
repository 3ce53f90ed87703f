package tv.belsario.ui.workflows.states.types;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import tv.belsario.api.BelsarioContext;
import tv.belsario.utils.Logger;

/**
 * Model state manager
 * <p>
 * Extends base state machine to add listeners to the model
 * Model state machines automatically add the listeners when started
 * and remove them when stopped, finished or failed.
 */
public abstract class ModelStateManager extends BaseStateManager {

    /**
     * Keyed by receiver, so registering the same receiver twice keeps one entry with the last
     * filter.
     */
    public HashMap<BroadcastReceiver, IntentFilter> broadcastReceivers;

    public ModelStateManager() {
        broadcastReceivers = new HashMap<>();
    }

    @Override
    public boolean beforeStart() {
        // Listeners are added only when the start transition is accepted.
        if (super.beforeStart()) {
            addModelListeners();
            return true;
        }
        return false;
    }

    @Override
    public boolean beforeStop() {
        // Listeners are removed only when the transition actually happens, so a rejected stop
        // leaves them registered.
        if (super.beforeStop()) {
            removeModelListeners();
            return true;
        }
        return false;
    }

    @Override
    public boolean beforeOnFinish() {
        if (super.beforeOnFinish()) {
            removeModelListeners();
            return true;
        }
        return false;
    }

    @Override
    public boolean beforeOnFailure() {
        if (super.beforeOnFailure()) {
            removeModelListeners();
            return true;
        }
        return false;
    }

    // MARK: State manager interface

    /**
     * Called to add listeners to the model.
     * These listeners are removed whenever the state stops, finishes or fails
     */
    public void addModelListeners() {
        // Subclasses override this, call super, and register through registerBroadcastReceiver so
        // the receivers are removed automatically later.
        Logger.d(LOG_TAG, "Adding listeners");

    }

    public void registerBroadcastReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // Recording the receiver is what lets removeModelListeners unregister it. A receiver
        // registered directly with LocalBroadcastManager would outlive the state.
        broadcastReceivers.put(receiver, intentFilter);
        LocalBroadcastManager
                .getInstance(BelsarioContext.getInstance().getApplicationContext())
                .registerReceiver(receiver, intentFilter);
    }

    public void removeModelListeners() {
        Logger.d(LOG_TAG, "Removing listeners");
        for (BroadcastReceiver receiver : broadcastReceivers.keySet()) {
            LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).unregisterReceiver(receiver);
        }
        // Cleared after unregistering, so the next start begins with an empty map.
        this.broadcastReceivers.clear();
    }

}
