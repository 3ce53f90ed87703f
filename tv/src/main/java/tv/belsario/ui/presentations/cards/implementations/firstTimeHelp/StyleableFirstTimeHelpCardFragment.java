package tv.belsario.ui.presentations.cards.implementations.firstTimeHelp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.ui.presentations.views.StyleableBelsarioTVBundle;

/**
 * The Styleable card shows exactly the same content but differs
 * in the presentation: it uses the styleable layout and extends
 * the Classic fragment to keep all of the view logic
 */
public class StyleableFirstTimeHelpCardFragment extends ClassicFirstTimeHelpCardFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The styleable layout must keep the parent's ids, since the paging, click and restore
        // code looks them up by those ids.
        return inflater.inflate(R.layout.vzb_fragment_styleable_first_time_help, container, false);
    }

    /**
     * This repeats the parent's setup instead of calling super, only swapping in the styleable TV
     * bundle views; paging or restore changes must be made in both places.
     */
    @Override
    public void setUpViews(View view, Bundle savedInstanceState) {
        mPageOne = view.findViewById(R.id.vzb_welcomePage1_rootView);
        mPageTwo = view.findViewById(R.id.vzb_welcomePage2_rootView);

        StyleableBelsarioTVBundle pageOneTelevisionView = mPageOne.findViewById(R.id.vzb_welcomePage1_televisionView);

        StyleableBelsarioTVBundle pageTwoTelevisionView = mPageTwo.findViewById(R.id.vzb_welcomePage2_televisionView);
        pageTwoTelevisionView.showSupportedDevices();

        Button pageOneNextButton = view.findViewById(R.id.vzb_welcomePage1_nextButton);
        pageOneNextButton.setOnClickListener(this);

        Button pageTwoJoinButton = view.findViewById(R.id.vzb_welcomePage2_finishButton);
        pageTwoJoinButton.setOnClickListener(this);

        // Restore the current page from the saved instance state.
        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_PAGE)) {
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
            default:
                displayPageOne();
        }
    }


}
