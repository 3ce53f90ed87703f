/*
 * Keeps a stack of card fragments that mirrors the cards added to the fragment container, and
 * turns each push, pop, removal or reset into a fragment transaction committed with state loss
 * allowed. Only the top card's view is kept visible: a push hides the previous top and a pop shows
 * the new top. When the activity cannot take a transaction, push, pop and removeFragment still
 * change the stack, while resetStack changes nothing. After each push, the stack manager prunes
 * cards marked for dismissal, and each operation logs the resulting stack.
 */
package tv.belsario.ui.stack;

import android.os.Build;
import android.view.View;

import androidx.annotation.AnimatorRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.Iterator;
import java.util.Stack;

import tv.belsario.R;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * <p>Helper class for managing the UI stack</p>
 */
public class UiStackController {

    /**
     * Tag used for every Logger call in this class.
     */
    public static final String LOG_TAG = UiStackController.class.getSimpleName();

    /**
     * The top of the stack is the visible card, and entries are kept in push order. The reset
     * paths remove only the entries whose getActivity() equals the given activity, so entries
     * hosted by other activities stay listed.
     */
    public final Stack<Fragment> mFragmentStack = new Stack<Fragment>();

    public int size() {
        return mFragmentStack.size();
    }

    public Fragment peek() {
        try {
            // Stack.peek throws EmptyStackException when the stack is empty; the catch turns that
            // into null, so callers test for null instead of checking size.
            return mFragmentStack.peek();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * pushFragment - Pushes new fragment on the stack without adding it to the back stack
     *
     * @param activity
     * @param card
     */
    public void pushFragment(FragmentActivity activity, Fragment card) {
        // Defaults to no reset.
        pushFragment(activity, card, false);
    }

    /**
     * pushFragment
     *
     * @param activity
     * @param card
     * @param resetStack -- Toggles whether the stack should be cleared after pushing new card
     */
    public void pushFragment(FragmentActivity activity, Fragment card, boolean resetStack) {
        // Defaults to animator 0 and forwards the reset flag.
        pushFragment(activity, card, 0, resetStack);
    }

    /**
     * pushFragment
     *
     * @param activity
     * @param card
     * @param transitionAnimator
     * @param resetStack         -- Toggles whether the stack should be cleared after pushing new card
     */
    public void pushFragment(FragmentActivity activity, Fragment card, @AnimatorRes int transitionAnimator, boolean resetStack) {
        //mutes illegal state exception when transaction is performed after onSaveInstance has been called
        if (canPerformFragmentTransaction(activity)) {
            // The card is added to the shared container under a tag equal to its simple class
            // name.
            FragmentTransaction trans = activity
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.vzb_fragment_container, card, card.getClass().getSimpleName());

            // The old cards are removed in the same transaction that adds the new card, so the
            // removals and the add are committed together.
            if (resetStack) {
                Iterator<Fragment> iterator = mFragmentStack.iterator();
                while (iterator.hasNext()) {
                    Fragment fragment = iterator.next();
                    if (activity.equals(fragment.getActivity())) {
                        trans.remove(fragment);
                    }
                }
                // Fragments hosted by this activity are removed in the same transaction, and
                // the bookkeeping is cleared.
                mFragmentStack.clear();
            }
            // Commits even after the activity's state has been saved, accepting that this change
            // may be lost if the activity is restored.
            trans.commitAllowingStateLoss();
        }

        // peek here still returns the previous top, which is hidden before the new card goes on.
        // For example, [A, B] plus C hides B and gives [A, B, C]. After a reset the stack is
        // empty, peek returns null and nothing is hidden.
        changeFragmentViewVisibility(peek(), View.GONE);
        mFragmentStack.add(card);

        // Cards marked for dismissal are dismissed here, after the new card has been recorded on
        // the stack.
        BelsarioUi.getStackManager().pruneCardsMarkedForDismissal();

        // The pushed card's class name labels the log.
        logStack(String.format("pushFragment(%s)", card.getClass().getSimpleName()));
    }

    /**
     * Popping an empty stack only logs. Otherwise the entry leaves the stack even if no
     * transaction can run. A fragment whose getActivity() returns null fails
     * canPerformFragmentTransaction, so only the bookkeeping changes.
     */
    public void popFragment() {
        if (mFragmentStack.size() > 0) {
            final Fragment fragment = mFragmentStack.pop();
            // The card that is now on top is shown again. This is null when the last card was
            // popped.
            final Fragment backFragment = peek();
            final FragmentActivity activity = fragment.getActivity();
            if (canPerformFragmentTransaction(activity)) {
                FragmentTransaction trans = activity
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .remove(fragment);

                trans.commitAllowingStateLoss();
            }
            // For example, popping [A, B] removes B and makes A's view visible.
            changeFragmentViewVisibility(backFragment, View.VISIBLE);
        }
        logStack("popFragment");
    }

    public void removeFragment(Fragment fragment) {
        // Stack.remove drops the first equal entry anywhere in the stack and does nothing if the
        // card is absent. The transaction is still attempted, and no other card's visibility
        // changes.
        mFragmentStack.remove(fragment);

        final FragmentActivity activity = fragment.getActivity();

        if (canPerformFragmentTransaction(activity)) {
            FragmentTransaction trans = activity
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .remove(fragment);

            trans.commitAllowingStateLoss();
        }

        // The log label is dismissCard, matching the manager operation that normally leads here.
        logStack(String.format("dismissCard(%s)", fragment.getClass().getSimpleName()));
    }

    public void resetStack(FragmentActivity activity) {
        // Removes every fragment hosted by this activity, both from the transaction and from the
        // stack, without adding a new card. If the activity cannot take a transaction, only the
        // log line runs.
        if (canPerformFragmentTransaction(activity)) {
            FragmentTransaction trans = activity
                    .getSupportFragmentManager()
                    .beginTransaction();
            Iterator<Fragment> iterator = mFragmentStack.iterator();
            while (iterator.hasNext()) {
                Fragment fragment = iterator.next();
                if (activity.equals(fragment.getActivity())) {
                    trans.remove(fragment);
                    try {
                        // iterator.remove deletes the current entry while the loop goes on. If it
                        // throws, the exception is logged as a warning, the fragment stays listed
                        // and the loop continues.
                        iterator.remove();
                    } catch (Exception e) {
                        Logger.w(LOG_TAG, e.getLocalizedMessage());
                    }
                }
            }
            trans.commitAllowingStateLoss();
        }
        logStack("Reset stack");
    }

    public void clear() {
        mFragmentStack.clear();
    }

    //mutes illegal state exception when transaction is performed after onSaveInstance has been called
    public final boolean canPerformFragmentTransaction(FragmentActivity fragmentActivity) {
        // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older versions skip
        // that check. The result is false for a null, finishing, destroyed or reconfiguring
        // activity.
        int apiLevel = Build.VERSION.SDK_INT;
        //noinspection SimplifiableIfStatement
        if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return (fragmentActivity != null && !fragmentActivity.isFinishing() && !fragmentActivity.isDestroyed() && !fragmentActivity.isChangingConfigurations());
        } else {
            return (fragmentActivity != null && !fragmentActivity.isFinishing() && !fragmentActivity.isChangingConfigurations());
        }
    }

    public final void changeFragmentViewVisibility(final Fragment fragment, final int visibleState) {
        // Does nothing for a null fragment or for a fragment whose view has not been created yet.
        if (fragment == null) return;

        final View fragmentView = fragment.getView();
        if (fragmentView != null) {
            // The visibility change is posted through AsyncManager.runOnUI rather than applied
            // inline.
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    fragmentView.setVisibility(visibleState);
                }
            });
        }
    }

    //------------------------------------------------------
    // Logging
    //------------------------------------------------------

    public final void logStack(String action) {
        // Builds one multi-line debug log entry.
        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        builder.append("* ----------------------------------------\n");
        builder.append(String.format("* Fragment Stack: %s\n", action));
        builder.append("* ----------------------------------------\n");
        if (mFragmentStack.isEmpty()) {
            builder.append("* EMPTY\n");
        }
        // Lists entries from top to bottom, with each index being the entry's position from the
        // bottom. For example, [A, B] prints "[1] B" and then "[0] A".
        for (int i = mFragmentStack.size() - 1; i >= 0; i--) {
            Fragment f = mFragmentStack.get(i);
            builder.append(String.format("* [%d] %s\n", i, f != null ? f.getClass().getSimpleName() : "NULL"));
        }
        builder.append("* ----------------------------------------\n");
        Logger.d(LOG_TAG, builder.toString());
    }
}
