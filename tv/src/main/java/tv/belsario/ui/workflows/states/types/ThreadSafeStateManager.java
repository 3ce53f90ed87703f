package tv.belsario.ui.workflows.states.types;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;

import tv.belsario.ui.workflows.states.instances.StopStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * State manager to take Card events and state transitions into
 * the Android UI thread
 */
public class ThreadSafeStateManager extends TreeStateManager {

    // Constructor

    public ThreadSafeStateManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    // Variants of TreeStateManager run on UI Thread

    /**
     * Override start to run on the UI Thread; when called
     * from a worker thread it is posted to the UI Thread
     */
    @Override
    public boolean start(TreeStateManager previousState) {
        // On the main thread this runs immediately and returns true. Otherwise it is posted and
        // returns false, so false means deferred, not refused.
        if (AsyncManager.isMain()) {
            super.start(previousState);
            return true;
        } else {
            // The runnable holds only weak references. If this manager is collected before it
            // runs, the start is dropped.
            AsyncManager.runOnUI(new StartOnUIRunnable(this, previousState));
            return false;
        }
    }

    /**
     * Override resume to run on the UI Thread; when called
     * from a worker thread it is posted to the UI Thread
     */
    @Override
    public boolean resume(TreeStateManager previousState) {
        if (AsyncManager.isMain()) {
            super.resume(previousState);
            return true;
        } else {
            AsyncManager.runOnUI(new ResumeOnUIRunnable(this, previousState));
            return false;
        }
    }

    /**
     * Override onFinish to run on the UI Thread; when called
     * from a worker thread it is posted to the UI Thread
     */
    @Override
    public boolean onFinish() {
        if (AsyncManager.isMain()) {
            // The result of super is ignored; true only reports that the call ran on the main
            // thread.
            super.onFinish();
            return true;
        } else {
            // Passing null makes the posted runnable call onFinish(null), which is the same as
            // onFinish().
            AsyncManager.runOnUI(new FinishOnUIRunnable(this, null));
            return false;
        }
    }

    /**
     * Override onFinish to run on the UI Thread; when called
     * from a worker thread it is posted to the UI Thread
     */
    @Override
    public boolean onFinish(TreeStateManager nextState) {
        if (AsyncManager.isMain()) {
            super.onFinish(nextState);
            return true;
        } else {
            AsyncManager.runOnUI(new FinishOnUIRunnable(this, nextState));
            return false;
        }
    }

    // MARK: Model listeners

    @Override
    public void addModelListeners() {
        // The card-dismissed receiver registered below is removed with the other model listeners
        // when the state stops, finishes or fails.
        super.addModelListeners();

        // Model controller listeners

        registerBroadcastReceiver(new CardControllerWillDisappearBroadCastReceiver(this),
                new IntentFilter("tv.belsario.action.CARD_DISMISSED"));

    }

    /**
     * Handle event to dismiss card if this state manager view is
     * currently showing
     */
    public final void cardControllerWillDisappear() {
        // This acts only while this state's card is showing. The StopStateManager next state makes
        // a ParentStateManager parent finish as well, and so on up the tree.
        if (view != null && cardSubState == CardState.SHOWING) {
            Logger.d(LOG_TAG, "Stopping because card controller was dismissed");
            onFinish(new StopStateManager(this));
        }
    }

    // MARK: Runnables

    public static class RunOnUIThreadRunnable implements Runnable {

        /**
         * Weak references keep a posted runnable or a registered receiver from holding a finished
         * state alive.
         */
        public final WeakReference<ThreadSafeStateManager> threadSafeStateManagerWeakReference;
        /**
         * If the next state is collected before run, null is passed on.
         */
        public final WeakReference<TreeStateManager> nextStateWeakReference;

        public RunOnUIThreadRunnable(ThreadSafeStateManager threadSafeStateManager, TreeStateManager nextState) {
            threadSafeStateManagerWeakReference = new WeakReference<>(threadSafeStateManager);
            nextStateWeakReference = new WeakReference<>(nextState);
        }

        @Override
        public void run() { }
    }

    public static class StartOnUIRunnable extends RunOnUIThreadRunnable {

        public StartOnUIRunnable(ThreadSafeStateManager threadSafeStateManager, TreeStateManager nextState) {
            super(threadSafeStateManager, nextState);
        }

        @Override
        public void run() {
            ThreadSafeStateManager threadSafeStateManager = threadSafeStateManagerWeakReference.get();
            TreeStateManager nextState = nextStateWeakReference.get();
            if (threadSafeStateManager != null) {
                // A null or collected previous state falls back to start(), which is start(null).
                if (nextState != null) {
                    threadSafeStateManager.start(nextState);
                } else {
                    threadSafeStateManager.start();
                }
            }
        }
    }

    public static class ResumeOnUIRunnable extends RunOnUIThreadRunnable {

        public ResumeOnUIRunnable(ThreadSafeStateManager threadSafeStateManager, TreeStateManager nextState) {
            super(threadSafeStateManager, nextState);
        }

        @Override
        public void run() {
            ThreadSafeStateManager threadSafeStateManager = threadSafeStateManagerWeakReference.get();
            TreeStateManager nextState = nextStateWeakReference.get();
            if (threadSafeStateManager != null) {
                // nextState may be null here, either as posted or because it was collected.
                threadSafeStateManager.resume(nextState);
            }
        }
    }

    public static class FinishOnUIRunnable extends RunOnUIThreadRunnable {

        private final TreeStateManager nextState;

        public FinishOnUIRunnable(ThreadSafeStateManager threadSafeStateManager, TreeStateManager nextState) {
            super(threadSafeStateManager, nextState);
            this.nextState = nextState;
        }

        @Override
        public void run() {
            ThreadSafeStateManager threadSafeStateManager = threadSafeStateManagerWeakReference.get();
            TreeStateManager nextState = this.nextState;
            if (threadSafeStateManager != null) {
                // On the main thread this finishes immediately; the next state is held until run,
                // so it is passed on as posted.
                threadSafeStateManager.onFinish(nextState);
            }
        }
    }

    // MARK: Broadcast receivers

    public static class CardControllerWillDisappearBroadCastReceiver extends BroadcastReceiver {

        public final WeakReference<ThreadSafeStateManager> threadSafeStateManagerWeakReference;

        public CardControllerWillDisappearBroadCastReceiver(ThreadSafeStateManager threadSafeStateManager) {
            threadSafeStateManagerWeakReference = new WeakReference<>(threadSafeStateManager);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ThreadSafeStateManager threadSafeStateManager = threadSafeStateManagerWeakReference.get();
            if (threadSafeStateManager != null) {
                // LocalBroadcastManager delivers onReceive on the main thread, so the finish runs
                // directly instead of being posted.
                threadSafeStateManager.cardControllerWillDisappear();
            }
        }

    }

}
