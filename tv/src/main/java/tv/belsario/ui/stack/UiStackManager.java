/*
 * Shows cards as fragments inside the remote activity and tracks the activities involved. Each
 * show method can skip a duplicate top card, logs the card's shown time through CardStatManager,
 * builds the view from the layouts factory and pushes it. A push goes straight to
 * UiStackController when the remote activity is alive. Otherwise it is queued, and RemoteActivity
 * is started from the presenting activity; executePendingTransactions replays the queue later.
 * setActivity must supply the activity references first. Dismissal pops or removes a card, or
 * finishes the remote activity when it is the last one.
 */
package tv.belsario.ui.stack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import androidx.annotation.AnimatorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import tv.belsario.R;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.BelsarioContext;
import tv.belsario.repackaged.SmartHandoffDeviceCardContract;
import tv.belsario.repackaged.TrackListeners;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;
import tv.belsario.ui.presentations.cards.implementations.appInstall.AppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.castIntroduction.CastIntroductionCardContract;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;
import tv.belsario.ui.presentations.cards.implementations.findingDeviceCard.FindingDeviceCardContract;
import tv.belsario.ui.presentations.cards.implementations.firstTimeHelp.FirstTimeCardContract;
import tv.belsario.ui.presentations.cards.implementations.guidedAppInstall.GuidedAppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.manualAppInstall.ManualAppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.pairing.PairingCardContract;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.ui.presentations.cards.implementations.smartinstall.SmartInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.switchVideo.SwitchVideoCardContract;
import tv.belsario.ui.presentations.cards.implementations.unextendedPlayer.UnextendedPlayerCardContract;
import tv.belsario.utils.Logger;

/**
 * Activity/Fragment life cycle has:
 * - a lot of nuances with regards to having certain methods run
 * - complexity with getActivity() returning null when in the middle of transition between fragments
 *
 * To avoid these, this UIStackManager is a helper class to
 * - Management instances of VZB activity and VZB cards
 * - Check lifecycle states and perform steps before allowing another fragment to be added
 */
public final class UiStackManager {

    /**
     * Tag used for every Logger call in this class.
     */
    public final String LOG_TAG = UiStackManager.class.getSimpleName();

    /**
     * Holds the latest activity passed to setActivity, whichever type it is. The references are
     * weak, so get() returns null once an activity is collected, and each getter copes with that.
     */
    public WeakReference<Activity> presentingActivityWeakReference;
    /**
     * Set only when setActivity receives an activity that is not a RemoteActivity.
     */
    public WeakReference<Activity> hostActivityWeakReference;
    /**
     * Set only when setActivity receives a RemoteActivity. This is the activity that actually
     * hosts the card fragments.
     */
    public WeakReference<FragmentActivity> remoteActivityWeakReference;

    /**
     * Owns the fragment stack; this class never touches fragment transactions directly.
     */
    public final UiStackController cardController;

    /**
     * Filled by markCardForDismissal and emptied by pruneCardsMarkedForDismissal, which the
     * controller calls after each push.
     */
    public final List<BaseCardView> cardViewsPruneList;

    // Views waiting for the RemoteActivity to start
    public final Queue<Pair<BaseCardView, Boolean>> queuedTransactions = new LinkedList<>();

    /**
     * Shared through getCardStatManager, so other code reads the same shown-time stats that the
     * show methods write.
     */
    public final CardStatManager cardStatManager;

    public UiStackManager() {
        // Runs before any activity is set, so the logged state shows the presenting activity as
        // NULL.
        logState("Initializing UiStackManager");
        cardViewsPruneList = new ArrayList<>(6);
        cardController = new UiStackController();
        cardStatManager = new CardStatManager();
    }

    /**
     * Returns null when the top card is already a cast introduction, so the card is never stacked
     * twice. Otherwise the shown time is logged before the push and the view is returned whether
     * or not the push succeeds.
     */
    public CastIntroductionCardContract.View showCastIntroductionCard(CastIntroductionCardContract.Controller controller) {
        Fragment topFragment = cardController.peek();
        if (topFragment instanceof CastIntroductionCardContract.View) {
            // Card already presented
            return null;
        }
        cardStatManager.logCardShown(Card.CAST_INTRODUCTION);
        CastIntroductionCardContract.View view = (CastIntroductionCardContract.View) createView(CastIntroductionCardContract.View.class, controller);
        pushView(view);
        return view;
    }

    public SmartInstallCardContract.View showSmartInstallCard(SmartInstallCardContract.Controller controller) {
        // Uses the same duplicate-top guard as the cast introduction card.
        if (cardController != null && cardController.size() > 0 && cardController.peek() instanceof SmartInstallCardContract.View) {
            // Card already presented
            return null;
        }
        cardStatManager.logCardShown(Card.SMART_INSTALL);
        SmartInstallCardContract.View view = (SmartInstallCardContract.View) createView(SmartInstallCardContract.View.class, controller);
        pushView(view);
        return view;
    }

    /**
     * Logs no shown time, and always pushes a new card.
     */
    public FirstTimeCardContract.View showWelcomeCard(FirstTimeCardContract.Controller controller) {
        FirstTimeCardContract.View view = (FirstTimeCardContract.View) createView(FirstTimeCardContract.View.class, controller);
        pushView(view);
        return view;
    }

    public FindingDeviceCardContract.View showFindingDeviceCard(FindingDeviceCardContract.Controller controller) {
        if (cardController != null && cardController.size() > 0 && cardController.peek() instanceof FindingDeviceCardContract.View) {
            // Card already presented
            return null;
        }
        cardStatManager.logCardShown(Card.FINDING_DEVICE);
        FindingDeviceCardContract.View view = (FindingDeviceCardContract.View) createView(FindingDeviceCardContract.View.class, controller);
        pushView(view);
        return view;
    }

    /**
     * Has no duplicate guard, so each call stacks another device selection card.
     */
    public DeviceSelectionCardContract.View showDeviceSelectionCard(DeviceSelectionCardContract.Controller controller) {
        cardStatManager.logCardShown(Card.DEVICE_SELECTION);
        DeviceSelectionCardContract.View view = (DeviceSelectionCardContract.View) createView(DeviceSelectionCardContract.View.class, controller);
        pushView(view);
        return view;
    }

    /**
     * resetStack true makes the device card replace every card the remote activity hosts.
     */
    public DeviceCardContract.View showDeviceCard(DeviceCardContract.Controller controller) {
        cardStatManager.logCardShown(Card.DEVICE_STATUS);
        DeviceCardContract.View view = (DeviceCardContract.View) createView(DeviceCardContract.View.class, controller);
        pushView(view, true);
        return view;
    }

    public PairingCardContract.View showPairingCard(PairingCardContract.Controller controller) {
        cardStatManager.logCardShown(Card.PAIRING);
        PairingCardContract.View view = (PairingCardContract.View) createView(PairingCardContract.View.class, controller);
        pushView(view);
        return view;
    }

    public AppInstallCardContract.View showAppInstallCard(AppInstallCardContract.Controller controller) {
        cardStatManager.logCardShown(Card.APP_INSTALL);
        AppInstallCardContract.View view = (AppInstallCardContract.View) createView(AppInstallCardContract.View.class, controller);
        pushView(view);
        return view;
    }

    public ManualAppInstallCardContract.View showManualAppInstallCard(ManualAppInstallCardContract.Controller controller) {
        cardStatManager.logCardShown(Card.MANUAL_APP_INSTALL);
        ManualAppInstallCardContract.View view = (ManualAppInstallCardContract.View) createView(ManualAppInstallCardContract.View.class, controller);
        pushView(view);
        return view;
    }
    
    public GuidedAppInstallCardContract.View showGuidedAppInstallCard(GuidedAppInstallCardContract.Controller controller) {
        if (cardController != null && cardController.size() > 0 && cardController.peek() instanceof GuidedAppInstallCardContract.View) {
            // Card already presented
            return null;
        }
        cardStatManager.logCardShown(Card.GUIDED_APP_INSTALL);
        GuidedAppInstallCardContract.View view = (GuidedAppInstallCardContract.View) createView(GuidedAppInstallCardContract.View.class, controller);
        // Has the same duplicate guard and passes a slide-in-left animator without resetting the
        // stack.
        pushView(view, R.animator.vzb_slide_in_left, false);
        return view;
    }

    /**
     * Logs no shown time.
     */
    public SwitchVideoCardContract.View showSwitchVideoCard(SwitchVideoCardContract.Controller controller) {
        SwitchVideoCardContract.View view = (SwitchVideoCardContract.View) createView(SwitchVideoCardContract.View.class, controller);
        pushView(view);
        return view;
    }
    
    /**
     * Unlike the other show methods, returns null when pushView fails: either the factory built no
     * view, or there is no remote or presenting activity to show it in.
     */
    public PlayerCardContract.View showPlayerCard(PlayerCardContract.Controller controller) {
        cardStatManager.logCardShown(Card.PLAYER);
        PlayerCardContract.View view = (PlayerCardContract.View) createView(PlayerCardContract.View.class, controller);
        boolean success = pushView(view, true);
        if (success) return view;
        return null;
    }

    /**
     * The smart handoff card, offering the handoff app's devices; its shown time is kept for the
     * app's key too.
     */
    public TrackListeners.TracksListener showSmartHandoffCard(TrackListeners.TrackListener controller, String appKey) {
        // Stores the time under SMART_HANDOFF and also under SMART_HANDOFF_<appKey>, so
        // daysSinceCardShown(card, key) can measure it per app. For example, appKey "x" gives the
        // key "SMART_HANDOFF_x".
        cardStatManager.logCardShown(Card.SMART_HANDOFF, appKey);
        TrackListeners.TracksListener view = (TrackListeners.TracksListener) createView(TrackListeners.TracksListener.class, controller);
        pushView(view);
        return view;
    }

    /**
     * Replaces the whole stack and logs no shown time.
     */
    public SmartHandoffDeviceCardContract.ViewContract showSmartHandoffDeviceCard(SmartHandoffDeviceCardContract.PresenterContract controller) {
        SmartHandoffDeviceCardContract.ViewContract view = (SmartHandoffDeviceCardContract.ViewContract) createView(SmartHandoffDeviceCardContract.ViewContract.class, controller);
        pushView(view, true);
        return view;
    }

    /**
     * Replaces the whole stack.
     */
    public UnextendedPlayerCardContract.View showUnextendedPlayerCard(UnextendedPlayerCardContract.Controller controller) {
        cardStatManager.logCardShown(Card.UNEXTENDED_PLAYER);
        UnextendedPlayerCardContract.View view = (UnextendedPlayerCardContract.View) createView(UnextendedPlayerCardContract.View.class, controller);
        pushView(view, true);
        return view;
    }

    public final BaseCardView createView(Class clazz, BaseCardViewController controller) {
        // The factory is keyed by the contract interface's full class name.
        BaseCardView view = BelsarioUi.getLayoutsFactory().create(clazz.getName());
        // The controller is attached only when the factory returns a view; a null view makes
        // pushView return false.
        if (view != null) {
            view.setController(controller);
        }
        return view;
    }

    public final boolean pushView(BaseCardView card) {
        return pushView(card, false);
    }

    public final boolean pushView(BaseCardView card, boolean resetStack) {
        return pushView(card, 0, resetStack);
    }

    /**
     * Tries three routes in order: push into a live remote activity, queue the card and start
     * RemoteActivity from the presenting activity, or return false when neither activity is
     * available.
     */
    public final boolean pushView(BaseCardView card, @AnimatorRes int transitionAnimator, boolean resetStack) {
        if (card == null) return false;

        FragmentActivity remoteActivity = (FragmentActivity) getRemoteActivity();
        if (remoteActivity != null) {
            Logger.d(LOG_TAG, "Pushing view: " + card.getClass().getSimpleName());
            cardController.pushFragment(remoteActivity, (Fragment) card, transitionAnimator, resetStack);
            return true;
        }

        Activity presentingActivity = getPresentingActivity();
        if (presentingActivity != null) {
            // The card is queued with its reset flag but not its animator, so
            // executePendingTransactions can push it once the remote activity is running.
            queueViewTransaction(card, resetStack);
            // START REMOTE ACTIVITY
            Logger.d(LOG_TAG, "Remote Activity is not running. Sending start intent.");
            // The intent is built on the application context but started from the presenting
            // activity. Its extras name this class as the source and flag a pending transaction.
            Context appContext = BelsarioContext.getInstance().getApplicationContext();
            Intent startIntent = new Intent(appContext, RemoteActivity.class)
                    .putExtra("tv.belsario.api.RemoteActivity.EXTRA_SOURCE", UiStackManager.class.getSimpleName())
                    .putExtra("tv.belsario.api.RemoteActivity.EXTRA_PENDING_TRANSACTION", true);
            presentingActivity.startActivity(startIntent);
            // true here means the card is queued, not yet shown.
            return true;
        }
        return false;
    }

    public final void popView() {
        Logger.d(LOG_TAG, "Popping top view");
        cardController.popFragment();
    }

    public final void removeView(BaseCardView card) {
        Logger.d(LOG_TAG, "Popping view: " + card.getClass().getSimpleName());
        cardController.removeFragment((Fragment) card);
    }

    public final void resetStack() {
        FragmentActivity remoteActivity = (FragmentActivity) getRemoteActivity();
        if (remoteActivity != null) {
            Logger.d(LOG_TAG, "Resetting Stack");
            cardController.resetStack(remoteActivity);
        }
    }

    /**
     * With clearStack set and at most one card on the stack (including an empty one), the remote
     * activity is finished instead of popping. For example, dismissing the only card A ends the
     * activity. With [A, B], dismissing B pops it and shows A, while dismissing A removes it from
     * below B.
     */
    public final void dismissCard(BaseCardView card, boolean clearStack) {
        Logger.d(LOG_TAG, "dismissCard() stack size = " + cardController.size());

        if (clearStack && cardController.size() <= 1) { //if last card then finish the activity
            dismissAllCards();
        } else {
            // Only a card that is on top is popped, which also makes the card beneath it visible.
            if (cardController.peek() != null && cardController.peek().equals(card)) {
                popView();
            } else {
                removeView(card);
            }
        }
    }

    /**
     * Defaults to clearStack true, so dismissing the last card finishes the remote activity.
     */
    public void dismissCard(BaseCardView card) {
        dismissCard(card, true);
    }

    // Lifecycle Methods

    public void setActivity(Activity activity) {
        // The presenting reference is always replaced. Only the remote or the host reference
        // changes, depending on the activity's type, and the other keeps its old value.
        presentingActivityWeakReference = new WeakReference<>(activity);
        if (activity instanceof RemoteActivity) {
            remoteActivityWeakReference = new WeakReference<>((FragmentActivity) activity);
        } else {
            hostActivityWeakReference = new WeakReference<>(activity);
        }
        logState("Setting activity");
    }

    public void onBackPressed() {
        Logger.d(LOG_TAG, "onBackPressed() stack size = " + cardController.size());
        // Pops first and then checks the size. For example, with [A], popping leaves the stack
        // empty and the remote activity is finished.
        popView();

        // Additionally, if no fragments remain, finish the RemoteActivity
        if (cardController.size() < 1) {
            dismissAllCards();
        }
    }

    public void clear() {
        // Clears only the bookkeeping and runs no fragment transaction. WeakReference.clear makes
        // every activity getter return null until setActivity is called again.
        cardController.clear();
        if(remoteActivityWeakReference != null) {
            remoteActivityWeakReference.clear();
        }
        if(presentingActivityWeakReference != null) {
            presentingActivityWeakReference.clear();
        }
        if(hostActivityWeakReference != null) {
            hostActivityWeakReference.clear();
        }
    }

    // Pruning Methods

    public void markCardForDismissal(BaseCardView card) {
        // Duplicates are allowed, so a card marked twice is dismissed twice.
        cardViewsPruneList.add(card);
    }

    /**
     * Passes clearStack false, so pruning pops or removes cards but never finishes the remote
     * activity.
     */
    public void pruneCardsMarkedForDismissal() {
        for (BaseCardView cardToRemove : cardViewsPruneList) {
            Logger.d(LOG_TAG, "Pruning cards marked for dismissal");
            dismissCard(cardToRemove, false);
        }
        cardViewsPruneList.clear();
    }

    public void dismissAllCards() {
        // Finishes only the remote activity; the controller's stack entries are left as they are.
        Activity remoteActivity = getRemoteActivity();
        if (remoteActivity != null) {
            Logger.d(LOG_TAG, "Dismissing all cards");
            remoteActivity.finish();
        }
    }

    // Pending Transactions

    public final void queueViewTransaction(BaseCardView card, boolean resetStack) {
        Logger.d(LOG_TAG, "Queuing view transaction");
        // Entries are replayed in the order they were queued.
        queuedTransactions.add(new Pair<>(card, resetStack));
    }

    /**
     * Replays each queued card with a slide-in-bottom animator and its saved reset flag, and drops
     * each entry after its push call.
     */
    public void executePendingTransactions() {
        Logger.d(LOG_TAG, "Executing pending transactions: " + queuedTransactions.size());
        Iterator<Pair<BaseCardView, Boolean>> queueIterator = queuedTransactions.iterator();
        while(queueIterator.hasNext()) {
            Pair<BaseCardView,Boolean> transaction = queueIterator.next();
            pushView(transaction.first, R.animator.vzb_slide_in_bottom, transaction.second);
            queueIterator.remove();
        }
    }

    // Getter Methods

    public Fragment getTopFragment() {
        return cardController.peek();
    }

    @NonNull
    public CardStatManager getCardStatManager() {
        return cardStatManager;
    }

    // Activities Getter Methods

    @Nullable
    public FragmentActivity getRemoteActivity() {
        // Returns null when no remote activity was set, the reference was cleared, the activity
        // was collected, or it is not a FragmentActivity.
        if (remoteActivityWeakReference != null) {
            Activity act = remoteActivityWeakReference.get();
            
            if (act instanceof FragmentActivity) {
                return (FragmentActivity) act;
            }
        }

        return null;
    }

    public Activity getPresentingActivity() {
        // Returns null before setActivity is called, after clear, or once the activity is
        // collected.
        return presentingActivityWeakReference != null ? presentingActivityWeakReference.get() : null;
    }

    public Activity getHostActivity() {
        return hostActivityWeakReference != null ? hostActivityWeakReference.get() : null;
    }

    // Logging

    public final void logState(String action) {
        // Appends toString, so every state log shows the presenting activity.
        Logger.d(LOG_TAG, "\n-----------------------------\n" + action + toString());
    }

    @Override
    public String toString() {
        // Reports only the presenting activity, or NULL when it is unset or collected.
        return "\n-----------------------------\n" +
                "PresentedActivity Activity = " + (presentingActivityWeakReference != null && presentingActivityWeakReference.get() != null ? presentingActivityWeakReference.get() : "NULL") +
                "\n-----------------------------";
    }
}
