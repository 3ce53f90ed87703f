/*
 * A pairing card that keeps the PIN in a plain text view instead of the fixed-length container, so
 * it has no length limit and no automatic submission. Digits are appended to the text, the left
 * button deletes the last character, and the right button submits whatever has been typed. The
 * instruction and re-entry messages are fixed strings that replace the formatted resource texts.
 */
package tv.belsario.ui.presentations.cards.implementations.pairing;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.ui.presentations.views.BelsarioButton;
import tv.belsario.ui.presentations.views.BelsarioImageButton;
import tv.belsario.ui.presentations.views.BelsarioTextView;

public class VariablePairingCardFragment extends StyleablePairingCardFragment {

    public TextView mPinEntryTextView;

    @Override
    public void setUpInstructionView(@NonNull View view) {
        super.setUpInstructionView(view);
        // Override Instruction message
        setMessage("Please enter the code displayed on your TV");
    }

    /**
     * @return {@link View}
     */
    @Override
    public View createPinCodeView(@NonNull View view) {
        // This text view replaces the container as the store that getEnteredPinCode,
        // clearEnteredPinCode and the button handlers read and write. The "-" hint shows while it
        // is empty.
        mPinEntryTextView = new BelsarioTextView(view.getContext(), null, R.attr.vzb_pairingScreen_pinNumberStyle);
        mPinEntryTextView.setHint("-");
        mPinEntryTextView.setText("");

        return mPinEntryTextView;
    }

    @Nullable
    @Override
    public View createLeftPinButton() {
        return new BelsarioImageButton(getContext(), null, R.attr.vzb_pairingScreen_numPadDeleteButtonStyle);
    }

    @Nullable
    @Override
    public View createRightPinButton() {
        return new BelsarioButton(getContext(), null, R.attr.vzb_pairingScreen_numPadSubmitButtonStyle);
    }

    @Override
    public String getEnteredPinCode() {
        CharSequence pinCode = mPinEntryTextView.getText();
        // TextUtils.isEmpty covers both null and zero-length text, so callers always get a
        // non-null string.
        if (TextUtils.isEmpty(pinCode)) {
            return "";
        }
        return pinCode.toString();
    }

    @Override
    public void clearEnteredPinCode() {
        mPinEntryTextView.setText("");
    }

    @Override
    public void resetPINWithReenterMessage() {
        String message = "Please re-enter the code displayed on your TV";
        resetPINWithMessage(message);
    }

    @Override
    public void resetPINWithMessage(String text) {
        clearEnteredPinCode();
        setMessage(text);
    }

    @Override
    public void onPinNumberButtonClicked(int digit) {
        String currentPin = getEnteredPinCode();
        // For example, text "12" and digit 7 give "127". Nothing here caps the length.
        currentPin += digit;
        mPinEntryTextView.setText(currentPin);
    }

    @Override
    public void onLeftPinButtonClicked() {
        String currentPin = getEnteredPinCode();
        String deletePin = "";
        // The guard avoids substring(0, -1) on empty text. "127" becomes "12", and empty text
        // stays empty.
        if (currentPin.length() > 0)
            deletePin = currentPin.substring(0, currentPin.length() - 1);
        mPinEntryTextView.setText(deletePin);
    }

    @Override
    public void onRightPinButtonClicked() {
        // No length check is made here, so an empty or partial code is passed on as it is.
        submitPinCode(getEnteredPinCode());
    }
}
