/*
 * Builds the keypad in code as a vertical stack of horizontal rows of plain buttons, three to a
 * row. Each button gets a click listener bound to its KeyCode. The listener reads the sender field
 * at click time, so the sender can be set, replaced or cleared after construction.
 */
package tv.belsario.ui.presentations.views.digitalRemotes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import tv.belsario.R;
import tv.belsario.model.controllers.KeyCode;

/**
 * An on-screen keypad that types on the TV: the digits 1 to 9, then Delete, 0 and OK. Each key is
 * sent through the KeycodeSender; without one the keys do nothing.
 */
public class KeypadRemoteView extends LinearLayout {

    public static final int COLUMNS = 3;

    public KeycodeSender mKeycodeSender;

    public KeypadRemoteView(Context context) {
        this(context, null);
    }

    public KeypadRemoteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeypadRemoteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        LinearLayout row = null;
        for (int digit = 1; digit <= 9; digit++) {
            // A new row starts at digits 1, 4 and 7, where (digit - 1) % 3 is 0, which gives rows
            // 1-3, 4-6 and 7-9. Digit 1 always opens a row, so row is never null when addKey runs.
            if ((digit - 1) % COLUMNS == 0) {
                row = addRow(context);
            }
            addKey(row, String.valueOf(digit), digitKeyCode(digit));
        }
        // The fourth row is opened outside the loop because it holds the Delete and OK keys, whose
        // labels come from string resources.
        row = addRow(context);
        addKey(row, context.getString(R.string.vzb_keypad_delete), KeyCode.KEY_CODE_BACKSPACE);
        addKey(row, "0", digitKeyCode(0));
        addKey(row, context.getString(R.string.vzb_keypad_ok), KeyCode.KEY_CODE_SELECT);
    }

    public void setKeycodeSender(KeycodeSender keycodeSender) {
        mKeycodeSender = keycodeSender;
    }

    public static KeyCode digitKeyCode(int digit) {
        // Relies on KEY_CODE_0 to KEY_CODE_9 being declared consecutively in KeyCode: digit 7
        // gives the constant seven places after KEY_CODE_0. A digit outside 0 to 9 picks another
        // constant or throws ArrayIndexOutOfBoundsException.
        return KeyCode.values()[KeyCode.KEY_CODE_0.ordinal() + digit];
    }

    public final LinearLayout addRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    public final void addKey(LinearLayout row, String label, final KeyCode keyCode) {
        Button key = new Button(getContext());
        key.setText(label);
        key.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mKeycodeSender != null) {
                    mKeycodeSender.sendKeycode(keyCode, null);
                }
            }
        });
        row.addView(key, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
