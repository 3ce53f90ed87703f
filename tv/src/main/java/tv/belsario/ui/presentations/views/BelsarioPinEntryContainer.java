/*
 * Lays out a horizontal row of PIN entry views and moves one cursor, mChildIndex, across them as
 * digits are typed or deleted. inputValue writes into the child at the cursor and advances it,
 * deleteValue steps it back and clears, and both end in updateFocus, which clears every child's
 * focus and then focuses the child at the cursor. When the cursor passes the last child, the
 * children's texts are joined and handed to the listener. Children come from setPinLength, or four
 * samples in the layout editor, so it must run before input.
 */
package tv.belsario.ui.presentations.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import tv.belsario.utils.Logger;

public class BelsarioPinEntryContainer extends LinearLayout {
    public final static String LOG_TAG = BelsarioPinEntryContainer.class.getSimpleName();

    public interface EntryCompleteListener {
        void onPinEntryCompleted(String passCode);
    }

    /**
     * Index of the next child to fill, from 0 to getChildCount(); the upper value means every
     * child is filled and no child gets focus.
     */
    public int mChildIndex = 0;
    public EntryCompleteListener mListener;

    public BelsarioPinEntryContainer(Context context) {
        super(context);
        init();
    }

    public BelsarioPinEntryContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsarioPinEntryContainer(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BelsarioPinEntryContainer(Context context, AttributeSet attrs,
                                   int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    public void setOnEntryCompletedListener(EntryCompleteListener listener) {
        mListener = listener;
    }

    /**
     * Appends pinLength new views to any children already present, then focuses the cursor child;
     * zero or a negative length adds nothing and leaves focus alone.
     */
    public void setPinLength(int pinLength) {
        for (int i = 0; i < pinLength; i++){
            addPinView();
        }

        if (pinLength > 0)
            updateFocus();
    }

    /**
     * Input is ignored once the cursor is past the last child. Example with four children: inputs
     * 1, 2, 3, 4 leave the cursor at 4 and hand the listener the joined texts, e.g. "1234".
     */
    public void inputValue(int value) {
        Logger.v(LOG_TAG, "Input value | index: " + mChildIndex + "/" + getChildCount());
        if (mChildIndex <= getChildCount() - 1) {
            getPinEntryView(mChildIndex).setText(String.valueOf(value));
            mChildIndex++;
            updateFocus();

            if (mChildIndex == getChildCount()) {
                Logger.v(LOG_TAG, "Submit! " + getPinCode());
                mListener.onPinEntryCompleted(getPinCode());
            }
        }
    }

    /**
     * With four children and the cursor at 4, the cursor drops to 3 and child 3 is cleared; at 0
     * it stays 0 and child 0 is cleared again.
     */
    public void deleteValue(){
        Logger.v(LOG_TAG, "Delete value | index: " + mChildIndex + "/" + getChildCount());
        if (mChildIndex > 0 && mChildIndex <= getChildCount()) {
            mChildIndex-=1;
        }

        if (mChildIndex >= 0 && mChildIndex <= getChildCount() - 1) {
            getPinEntryView(mChildIndex).clear();
        }

        updateFocus();
    }

    public String getPinCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < getChildCount(); i++) {
            sb.append(getPinEntryView(i).getText());
        }
        return sb.toString();
    }

    public void clearAll() {
        for (int i = 0; i < getChildCount(); i++) {
            getPinEntryView(i).clear();
            getPinEntryView(i).removeFocus();
        }
        mChildIndex = 0;
        updateFocus();
    }

    public final void init() {
        setOrientation(LinearLayout.HORIZONTAL);

        // Show a sample PIN layout in the layout editor
        if (isInEditMode()) {
            for (int i = 0; i < 4; i++){
                addPinView();
            }
        }
    }

    public final void addPinView() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
        View pinView = new BelsarioPinEntryView(getContext());
        pinView.setLayoutParams(layoutParams);
        addView(pinView);
    }

    public final BelsarioPinEntryView getPinEntryView(int index) {
        // The cast is unchecked, so every child must be a BelsarioPinEntryView or these loops
        // throw ClassCastException.
        return (BelsarioPinEntryView)getChildAt(index);
    }

    public final void updateFocus() {
        clearChildFocus();

        if (mChildIndex < getChildCount()) {
            getPinEntryView(mChildIndex).setFocus();
        }
    }

    public final void clearChildFocus() {
        for (int i = 0; i < getChildCount(); i++) {
            getPinEntryView(i).removeFocus();
        }
    }
}
