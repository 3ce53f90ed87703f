/*
 * Base class for card fragments: it logs each lifecycle callback, keeps its instance across
 * configuration changes, and holds a controller that is told when the fragment is destroyed. After
 * each fragment transition it hides the host activity's support action bar when an overlay
 * fragment is on top of the stack, and shows it otherwise. When a transition animation exists,
 * that choice waits until the animation ends. Helpers reach the host activity for the action bar,
 * toasts and UI-thread posting, and do nothing while the fragment has no activity.
 */
package tv.belsario.ui.presentations.cards.base;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import tv.belsario.api.RemoteActivity;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment;
import tv.belsario.utils.Logger;

public class BaseFragment<CONTROLLER extends BaseCardViewController> extends Fragment {

    /**
     * The tag uses the runtime class name, so each subclass logs under its own name.
     */
    public final String LOG_TAG = this.getClass().getSimpleName();

    /**
     * Written by setController and read under the fragment's lock in onDestroy.
     */
    public CONTROLLER cardController;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Logger.v(LOG_TAG, "In onAttach");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Logger.v(LOG_TAG, "In onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.v(LOG_TAG, "In onCreate");

        // A retained instance is not recreated with its activity, so cardController survives
        // configuration changes.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.v(LOG_TAG, "In onCreateView");

        // The base Fragment creates no view here; subclasses are expected to supply one.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger.v(LOG_TAG, "In onViewCreated");
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        Logger.v(LOG_TAG, "In onCreateAnimator");

        Animator animation = null;
        try {
            // Id 0 or a resource that is not an animator throws NotFoundException, which is caught
            // and leaves animation null.
            animation = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        } catch (Resources.NotFoundException e) {
            // Ignore
        }

        // With an animation, the action bar is changed only once the transition finishes; without
        // one, it is changed right away.
        if (animation != null) {
            animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    Logger.v("BaseFragment", "onAnimationStart()");
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Logger.v("BaseFragment", "onAnimationEnd()");
                    Fragment topFragment = BelsarioUi.getStackManager().getTopFragment();
                    // A null top fragment means the stack is empty, so this fragment's own type
                    // decides. For example, an overlay animating in over an empty stack hides the
                    // bar.
                    if (topFragment instanceof OverlayFragment || (topFragment == null && BaseFragment.this instanceof OverlayFragment)) {
                        hideActionBar();
                    } else {
                        showActionBar();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {

            Logger.v("BaseFragment", "No animation");
            Fragment topFragment = BelsarioUi.getStackManager().getTopFragment();
            // Same rule as the animation-end path, applied immediately.
            if (topFragment instanceof OverlayFragment || (topFragment == null && this instanceof OverlayFragment)) {
                hideActionBar();
            } else {
                showActionBar();
            }
        }

        // Returning null leaves the transition without an animator.
        return animation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Logger.v(LOG_TAG, "In onConfigurationChanged");
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.v(LOG_TAG, "In onStart");
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.v(LOG_TAG, "In onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.v(LOG_TAG, "In onPause");
    }

    @Override
    public void onStop() {
        super.onStop();

        Logger.v(LOG_TAG, "In onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Logger.v(LOG_TAG, "In onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.v(LOG_TAG, "In onDestroy");

        // Taking the same lock as setController stops the controller from changing between the
        // null check and the call.
        synchronized (this)
        {
            if (null != cardController)
                cardController.cardWasDismissed(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Logger.v(LOG_TAG, "In onDetach");
    }

    public void setController(@NonNull CONTROLLER controller)
    {
        synchronized (this)
        {
            cardController = controller;
        }
    }

    @Nullable
    public CONTROLLER getCardController()
    {
        synchronized (this)
        {
            return cardController;
        }
    }

    /**
     * Only disabling has any effect; passing true leaves the bar as it is until the next
     * transition shows it.
     */
    public void enableActionBar(boolean enable) {

        Logger.v("BaseFragment", " enableActionBar " + enable);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {

            if (!enable) {
                if (actionBar.isShowing()) {
                    hideActionBar();
                }
            }
        }
    }

    public final void hideActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();
    }

    public void showActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.show();
    }

    /**
     * Only a RemoteActivity host gives a bar; any other host gives null, so hide and show do
     * nothing.
     */
    @Nullable
    public final ActionBar getActionBar() {
        ActionBar actionBar = null;
        Activity activity = getActivity();
        if (activity instanceof RemoteActivity) {
            actionBar = ((RemoteActivity) activity).getSupportActionBar();
        }
        return actionBar;
    }

    /**
     * Shows the error message as a short toast on the UI thread
     *
     * @param errorMsg The error message to show
     */
    public void showError(final String errorMsg) {
        // The activity is captured before posting so the Runnable still has it if the fragment
        // detaches; when already detached, nothing is shown.
        final Activity activity = getActivity();
        if (activity != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Asks the stack manager to dismiss this card
     */
    public void dismiss() {

        // Fragments that are not a BaseCardView ignore the call.
        if (this instanceof BaseCardView) {
            BelsarioUi.getStackManager().dismissCard((BaseCardView)this);
        }
    }

    /**
     * The action is dropped when no activity is attached.
     */
    public void runOnUiThread(Runnable action) {
        final Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(action);
    }

    /**
     * Return the selected device
     */
    public DeviceInstance getSelectedDevice() {
        // Reads the shared device model singleton, so every fragment sees the same selection.
        return CurrentDeviceModelFactory.getInstance().getSelectedDevice();
    }

    public DeviceInstance getPreSelectedDevice() {
        return CurrentDeviceModelFactory.getInstance().getPreSelectedDevice();
    }

}
