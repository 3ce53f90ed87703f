/*
 * Shows a pairing card with a ten-key digit pad, a PIN display, optional left and right action
 * buttons and a refresh button, and passes entered codes and refresh requests to the card
 * controller. onViewCreated builds the retry text, then the instructions, the PIN display and the
 * keyboard, using overridable create hooks that subclasses replace. Digit and action-button clicks
 * all go through one shared listener that maps view ids to onPinNumberButtonClicked,
 * onLeftPinButtonClicked or onRightPinButtonClicked. In this class the PIN container reports a
 * finished code through mEntryCompleteListener, which calls submitPinCode. The entered code is
 * saved as a char array and replayed digit by digit when state is restored.
 */
package tv.belsario.ui.presentations.cards.implementations.pairing;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.model.controllers.devices.base.AbstractDeviceController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BelsarioImageButton;
import tv.belsario.ui.presentations.views.BelsarioPinEntryContainer;
import tv.belsario.utils.Logger;

/**
 * Pairing Card used to display a PIN Entry with a digit pad keyboard.
 */
public class ClassicPairingCardFragment extends BaseFragment<PairingCardContract.Controller> implements PairingCardContract.View {

    public static final String LOG_TAG = "ClassicPairingCardFragment";
    /**
     * Bundle key under which onSaveInstanceState stores the entered PIN and onViewStateRestored
     * reads it back.
     */
    public static final String PIN_CODE = "pin_code";

    public String mInstructionText;
    /**
     * Built once in onViewCreated from the code length and device name, and shown by
     * resetPINWithReenterMessage.
     */
    public String mRetryEntryText;
    public TextView mInstructions;
    /**
     * Set only by this class's createPinCodeView. getEnteredPinCode, clearEnteredPinCode,
     * onPinNumberButtonClicked and onRightPinButtonClicked use it, so a subclass that returns a
     * different PIN view overrides those methods as well.
     */
    public BelsarioPinEntryContainer mPinEntryContainer;
    /**
     * Both action buttons are set in setUpPinCodeKeyboard from the create hooks, and are null when
     * a hook returns null.
     */
    public View mLeftPinCodeButton;
    public View mRightPinCodeButton;

    public static ClassicPairingCardFragment newInstance() {
        return new ClassicPairingCardFragment();
    }

    public static ClassicPairingCardFragment newInstance(Bundle bundle) {
        ClassicPairingCardFragment fragment = new ClassicPairingCardFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This is needed to ensure fragment is not reinitialized on orientation changes
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_tv_pairing_entry, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first format argument is the code length and the second is the device name. With no
        // selected device this gives "4" and "TV".
        setRetryEntryText(String.format(getResources().getString(R.string.vzb_pin_entry_error_instructions),
                                        String.valueOf(getPairingCodeLength()), getSelectedDeviceName()));
        // Each step finds its own views in the freshly inflated layout. The PIN view has to exist
        // before onViewStateRestored replays a saved code into it.
        setUpInstructionView(view);
        setUpPinCodeView(view);
        setUpPinCodeKeyboard(view);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Consider restoring from last PIN code
        if (savedInstanceState != null) {
            // This runs after onViewCreated, so the PIN view is already built when the saved
            // digits are replayed.
            char[] restoredCode = savedInstanceState.getCharArray(PIN_CODE);
            if (restoredCode != null) {
                restorePinCode(restoredCode);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store last PIN code
        String pinCode = getEnteredPinCode();
        // getEnteredPinCode can be overridden, so the saved value comes from whichever PIN view
        // the current class uses.
        outState.putCharArray(PIN_CODE, pinCode.toCharArray());
    }

    /**
     * @return {@link View}
     */
    @Nullable
    public View createPinCodeView(@NonNull View view) {
        mPinEntryContainer = new BelsarioPinEntryContainer(view.getContext());
        // The listener forwards a finished code to submitPinCode, and the container is sized to
        // getPairingCodeLength digits.
        mPinEntryContainer.setOnEntryCompletedListener(mEntryCompleteListener);
        mPinEntryContainer.setPinLength(getPairingCodeLength());
        return mPinEntryContainer;
    }

    /**
     * @return {@link View}
     */
    @Nullable
    public View createLeftPinButton() {
        // There is no left action button here, so setUpPinCodeKeyboard skips that slot.
        return null;
    }

    /**
     * @return {@link View}
     */
    @Nullable
    public View createRightPinButton() {
        // Clicks on this button reach onRightPinButtonClicked, which deletes the last digit.
        return new BelsarioImageButton(getContext(), null, R.attr.vzb_pairingScreen_numPadDeleteButtonStyle);
    }

    /**
     * Implementation Action
     * Sets up for the instruction view and adds it to the card layout
     *
     * @param view View for the card
     */
    public void setUpInstructionView(@NonNull View view) {
        // Text
        mInstructionText = String.format(getResources().getString(R.string.vzb_pin_entry_instructions),
                                         String.valueOf(getPairingCodeLength()), getSelectedDeviceName());
        // mInstructions is what setMessage and confirmPINAccepted write to, so neither can run
        // before this assignment.
        mInstructions = view.findViewById(R.id.vzb_pairingCode_pinCodeInstructions);
        mInstructions.setText(mInstructionText);
    }

    /**
     * Implementation Action
     * Allow the setting of the instructions text to display when asking for a re-entry
     * @param errorInstructions String
     */
    public void setRetryEntryText(String errorInstructions) {
        mRetryEntryText = errorInstructions;
    }

    public String getEnteredPinCode() {
        return mPinEntryContainer.getPinCode();
    }

    public void clearEnteredPinCode() {
        mPinEntryContainer.clearAll();
    }

    /**
     * @see PairingCardContract.View#setMessage(String)
     */
    @Override
    public void setMessage(String text) {
        mInstructions.setText(text);
    }

    /**
     * @see PairingCardContract.View#resetPINWithReenterMessage()
     */
    @Override
    public void resetPINWithReenterMessage() {
        resetPINWithMessage(mRetryEntryText);
    }

    @Override
    public void resetPINWithMessage(String text) {
        clearEnteredPinCode();
        setMessage(text);
    }

    /**
     * @see PairingCardContract.View#confirmPINAccepted()
     */
    @Override
    public void confirmPINAccepted() {
        // Replaces the instruction text with a fixed string and leaves the entered digits
        // untouched.
        mInstructions.setText("Confirmed!");
    }


    /**
     * @return length of code that needs to be entered to pair
     */
    public final int getPairingCodeLength() {
        // 4 is used when there is no selected device or it has no controller. For example, a
        // controller that reports 6 produces a six-digit container and "6" in the instruction
        // texts.
        int pinLength = 4;
        DeviceInstance selectedDevice = getSelectedDevice();
        if (selectedDevice != null) {

            AbstractDeviceController deviceController = selectedDevice.mDeviceController;
            if (deviceController != null) {
                pinLength = deviceController.getNumberOfPairingDigits();
            }
        }
        return pinLength;
    }

    /**
     * @return name for the device needs to be paired
     */
    public final String getSelectedDeviceName() {
        // "TV" is the fallback when no device is selected. Otherwise the name comes from the
        // device's type.
        String deviceName = "TV";
        DeviceInstance selectedDevice = getSelectedDevice();
        if (selectedDevice != null) {
            deviceName = selectedDevice.getDeviceType().getDeviceName();
        }
        return deviceName;
    }

    public final void doRefreshPairing() {
        PairingCardContract.Controller cardController = getCardController();
        // When no card controller is set, the refresh request is dropped without notice.
        if (cardController != null) {
            cardController.userRequestedRefresh();
        }
    }

    public void submitPinCode(String pinCode) {
        PairingCardContract.Controller cardController = getCardController();
        // With a null controller the code is discarded, the same way doRefreshPairing drops its
        // request.
        if (cardController != null) {
            cardController.userEnteredPIN(pinCode);
        }
    }

    public final void setUpPinCodeView(@NonNull View view) {
        View pinCodeView = createPinCodeView(view);
        // A null PIN view is simply not added. Otherwise it gets a fixed id and is centered at
        // wrap-content size inside the layout's code container.
        if (pinCodeView != null) {
            pinCodeView.setId(R.id.vzb_pairingCode_pinEntryCode);
            ViewGroup container = view.findViewById(R.id.vzb_pairingCode_pairingCodeContainer);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            container.addView(pinCodeView, params);
        }
    }

    public final void setUpPinCodeKeyboard(@NonNull View view) {
        Button btnKeyOne = view.findViewById(R.id.pinNumOne);
        Button btnKeyTwo = view.findViewById(R.id.pinNumTwo);
        Button btnKeyThree = view.findViewById(R.id.pinNumThree);
        Button btnKeyFour = view.findViewById(R.id.pinNumFour);
        Button btnKeyFive = view.findViewById(R.id.pinNumFive);
        Button btnKeySix = view.findViewById(R.id.pinNumSix);
        Button btnKeySeven = view.findViewById(R.id.pinNumSeven);
        Button btnKeyEight = view.findViewById(R.id.pinNumEight);
        Button btnKeyNine = view.findViewById(R.id.pinNumNine);
        Button btnKeyZero = view.findViewById(R.id.pinNumZero);

        // Order in this array does not matter, because the shared listener identifies each key by
        // view id rather than by position.
        View[] numbers = {
                btnKeyOne, btnKeyTwo, btnKeyThree, btnKeyFour, btnKeyFive,
                btnKeySix, btnKeySeven, btnKeyEight, btnKeyNine, btnKeyZero
        };

        // Add Number Click Listener to Number Keys
        for (View number : numbers) {
            number.setHapticFeedbackEnabled(true);
            // All ten keys share numberPadClickListener.
            number.setOnClickListener(numberPadClickListener);
        }

        // Look for and add Custom Actions Buttons if defined
        mLeftPinCodeButton = createLeftPinButton();
        if (mLeftPinCodeButton != null) {
            // The fixed ids are what numberPadClickListener matches on. Without them, clicks on
            // these buttons would fall through every branch and only give haptic feedback.
            mLeftPinCodeButton.setId(R.id.vzb_pairingCode_pinCodeLeftButton);
            mLeftPinCodeButton.setHapticFeedbackEnabled(true);
            mLeftPinCodeButton.setOnClickListener(numberPadClickListener);

            ViewGroup parent = view.findViewById(R.id.pinButtonLeftContainer);
            // The button fills its placeholder container in the layout.
            parent.addView(mLeftPinCodeButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        mRightPinCodeButton = createRightPinButton();
        if (mRightPinCodeButton != null) {
            mRightPinCodeButton.setId(R.id.vzb_pairingCode_pinCodeRightButton);
            mRightPinCodeButton.setHapticFeedbackEnabled(true);
            mRightPinCodeButton.setOnClickListener(numberPadClickListener);

            ViewGroup parent = view.findViewById(R.id.pinButtonRightContainer);
            parent.addView(mRightPinCodeButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        Button btnRefresh = view.findViewById(R.id.refresh_button);
        // Refresh bypasses the shared listener and goes straight to doRefreshPairing.
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRefreshPairing();
            }
        });
    }

    public final void restorePinCode(char[] restoredCode) {
        Log.d(LOG_TAG, "restorePinCode() code: " + String.valueOf(restoredCode));
        // Clearing first keeps the replayed digits from being appended to what is already shown.
        // Digits go through onPinNumberButtonClicked so subclass overrides receive them. For
        // example, "12a4" enters 1 and 2, then stops at 'a' and never enters the 4.
        clearEnteredPinCode();
        for (char c : restoredCode) {
            int digit;

            try {
                // Parsing a single character throws NumberFormatException for anything that is not
                // a digit.
                digit = Integer.parseInt(String.valueOf(c));
                onPinNumberButtonClicked(digit);
            } catch (NumberFormatException e) {
                Log.d(LOG_TAG, "restorePinCode() NumberFormatException, trying to parse: " + c);
                return;
            }
        }
    }

    public View.OnClickListener numberPadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            // to trigger haptic action
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

            if (id == R.id.pinNumOne) {
                onPinNumberButtonClicked(1);
            } else if (id == R.id.pinNumTwo) {
                onPinNumberButtonClicked(2);
            } else if (id == R.id.pinNumThree) {
                onPinNumberButtonClicked(3);
            } else if (id == R.id.pinNumFour) {
                onPinNumberButtonClicked(4);
            } else if (id == R.id.pinNumFive) {
                onPinNumberButtonClicked(5);
            } else if (id == R.id.pinNumSix) {
                onPinNumberButtonClicked(6);
            } else if (id == R.id.pinNumSeven) {
                onPinNumberButtonClicked(7);
            } else if (id == R.id.pinNumEight) {
                onPinNumberButtonClicked(8);
            } else if (id == R.id.pinNumNine) {
                onPinNumberButtonClicked(9);
            } else if (id == R.id.pinNumZero) {
                onPinNumberButtonClicked(0);
            } else if (id == R.id.vzb_pairingCode_pinCodeLeftButton) {
                onLeftPinButtonClicked();
            } else if (id == R.id.vzb_pairingCode_pinCodeRightButton) {
                onRightPinButtonClicked();
            }
        }
    };

    public void onPinNumberButtonClicked(int number) {
        Logger.d(LOG_TAG, "onPinNumberButtonClicked(" + number + ")");

        // Subclasses that use a different PIN view override this method to write the digit there
        // instead.
        mPinEntryContainer.inputValue(number);
    }

    public void onLeftPinButtonClicked() {
        // No-op
    }

    public void onRightPinButtonClicked() {
        mPinEntryContainer.deleteValue();
    }

    /**
     * Created together with the fragment, so it already exists when createPinCodeView registers it
     * on the container.
     */
    public final BelsarioPinEntryContainer.EntryCompleteListener mEntryCompleteListener = new BelsarioPinEntryContainer.EntryCompleteListener() {
        @Override
        public void onPinEntryCompleted(String pinCode) {
            submitPinCode(pinCode);
        }
    };

}
