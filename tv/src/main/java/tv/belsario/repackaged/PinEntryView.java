/*
 * Shows a PIN entry field by inflating the pairing entry layout into this FrameLayout and keeping
 * a reference to its text field. Callers set, read or reset the PIN text through that field. All
 * four constructors run the same inflation, so the field exists whichever constructor the
 * framework uses.
 */
package tv.belsario.repackaged;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import tv.belsario.R;

/**
 * A view holding the pairing PIN entry field.
 */
public class PinEntryView extends FrameLayout {

    //
    // Views
    //

    private EditText pinField;

    private View placeholderView;

    //
    // Animators
    //

    private Animator animator;

    //
    // Constructors
    //

    public PinEntryView(Context context) {

        super(context);

        initViews();
    }

    public PinEntryView(Context context, AttributeSet attrs) {

        super(context, attrs);

        initViews();
    }

    public PinEntryView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PinEntryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);

        initViews();
    }

    //
    // Methods
    //

    private void initViews() {

        // Passing true attaches the inflated layout to this view and returns this view, so the
        // lookup below searches the new child hierarchy.
        final View container = LayoutInflater.from(getContext()).inflate(R.layout.vzb_view_pairing_entry_field,
                this, true);

        pinField = container.findViewById(R.id.pin_text_field);

    }

    public void show() {
    }

    public void hide() {
    }

    public void setText(CharSequence text) {
        pinField.setText(text);
    }

    public String getText() {
        // After resetToPlaceholder this returns "-" rather than an empty string, so callers that
        // test for an entered PIN must account for that character.
        return pinField.getText().toString();
    }

    public void resetToPlaceholder() {
        this.pinField.setText("-");
    }

}
