/*
 * Runs a two-page first-time help card. Page one has a next button, and page two shows supported
 * devices and a finish button that reports completion to the controller. The current page lives in
 * mCurrentPage: each display method sets it and onSaveInstanceState stores it, so setUpViews can
 * bring back the same page after the fragment is recreated. Only while page two is showing does
 * the root view listen for the back key, which then returns to page one.
 */
package tv.belsario.ui.presentations.cards.implementations.firstTimeHelp;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BelsarioTVBundle;

public class ClassicFirstTimeHelpCardFragment extends BaseFragment<FirstTimeCardContract.Controller>
                                              implements View.OnClickListener, FirstTimeCardContract.View {

    /**************************************************************************
     *
     * CONSTANTS
     *
     **************************************************************************/

    public static final String LOG_TAG = "ClassicFirstTimeHelpCardFragment";
    /**
     * Bundle key for the page number, saved in onSaveInstanceState and read back in setUpViews.
     */
    public static final String CURRENT_PAGE = "current_page";

    /**************************************************************************
     *
     * VIEWS
     *
     **************************************************************************/

    public ViewGroup mPageOne;

    public ViewGroup mPageTwo;

    /**
     * Holds 1 or 2 once a page is displayed; it starts at 0, which the switch in setUpViews treats
     * like page one.
     */
    public int mCurrentPage;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_first_time_help, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setUpViews(view, savedInstanceState);
    }

    /**
     * Public and overridable so a subclass can bind a different layout. It must set mPageOne and
     * mPageTwo before any display method runs, since those methods dereference both.
     */
    public void setUpViews(View view, Bundle savedInstanceState) {
        mPageOne = view.findViewById(R.id.vzb_welcomePage1_rootView);
        mPageTwo = view.findViewById(R.id.vzb_welcomePage2_rootView);

        BelsarioTVBundle pageOneTelevisionView = mPageOne.findViewById(R.id.vzb_welcomePage1_televisionView);

        BelsarioTVBundle pageTwoTelevisionView = mPageTwo.findViewById(R.id.vzb_welcomePage2_televisionView);
        // Only page two's television is told to show the supported devices.
        pageTwoTelevisionView.showSupportedDevices();

        Button pageOneNextButton = view.findViewById(R.id.vzb_welcomePage1_nextButton);
        pageOneNextButton.setOnClickListener(this);

        Button pageTwoJoinButton = view.findViewById(R.id.vzb_welcomePage2_finishButton);
        pageTwoJoinButton.setOnClickListener(this);

        // Restore the current page from the saved instance state.
        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_PAGE)) {
            // A missing key leaves mCurrentPage as it was, which is 0 on a fresh fragment.
            mCurrentPage = savedInstanceState.getInt(CURRENT_PAGE);
        }
        // Display whichever page the user was last on.
        switch (mCurrentPage) {
            case 1:
                displayPageOne();
                break;
            case 2:
                displayPageTwo();
                break;
            // Any value other than 1 or 2, including the initial 0, falls back to page one.
            default:
                displayPageOne();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated fragment reopens on the same page rather than on page one.
        outState.putInt(CURRENT_PAGE, mCurrentPage);
    }

    /**************************************************************************
     *
     * PAGING LOGIC
     *
     **************************************************************************/

    public void displayPageOne() {
        mCurrentPage = 1;
        mPageOne.setVisibility(View.VISIBLE);
        mPageTwo.setVisibility(View.GONE);
        // Removing the key listener and touch-mode focus returns the back key to normal handling,
        // so this view does not consume it on page one.
        getView().setFocusableInTouchMode(false);
        getView().setOnKeyListener(null);
    }

    public void displayPageTwo() {
        mCurrentPage = 2;
        mPageOne.setVisibility(View.GONE);
        mPageTwo.setVisibility(View.VISIBLE);
        /**
         * The user can hit the back button from the join
         * page to get back to the learn more page.
         */
        getView().setFocusableInTouchMode(true);
        // The root view must be focusable in touch mode so it can hold focus and receive key
        // events through this listener.
        getView().setOnKeyListener(backButtonListener);
    }

    /**************************************************************************
     *
     * CLICK LISTENERS
     *
     **************************************************************************/

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Both buttons share this listener, and a click from any other view is ignored.
        if (    id == R.id.vzb_welcomePage1_nextButton ) {
            displayPageTwo();
        } else if (id == R.id.vzb_welcomePage2_finishButton) {
            onComplete();
        }
    }

    /**************************************************************************
     *
     * BACK BUTTON LISTENER
     *
     **************************************************************************/

    public View.OnKeyListener backButtonListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            // Precondition: Users hits the back button while on the second page.
            if (    i == KeyEvent.KEYCODE_BACK) {
                displayPageOne();
                return true;
            }
            return false;
        }
    };

    /**************************************************************************
     *
     * COMPLETION LOGIC
     *
     **************************************************************************/
    /*
     * User has completed the first time help
     */
    public final void onComplete() {

        FirstTimeCardContract.Controller controller = getCardController();

        // With no controller attached, the finish tap has no effect and the card stays on page
        // two.
        if (controller != null) {
            controller.userDidCompleteFirstTimeView();
        }
    }
}
