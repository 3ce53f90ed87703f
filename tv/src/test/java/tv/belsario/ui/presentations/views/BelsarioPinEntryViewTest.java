/*
 * Drives a four-cell PIN container by typing, deleting and clearing digits. After each step it
 * checks the collected code, which cell is highlighted and whether the completion listener fired.
 * The listener is registered before the length is set, and it fires only when the fourth digit
 * lands.
 */
package tv.belsario.ui.presentations.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.R;

/**
 * The pairing card's PIN row: its cells collect the digits typed, report the PIN once full, and
 * clear one digit or all of them; the cell the next digit goes to is the one highlighted.
 */
@RunWith(RobolectricTestRunner.class)
public class BelsarioPinEntryViewTest {

    @Test
    public void cellsCollectAndClearDigits() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Belsario);
        BelsarioPinEntryContainer container = new BelsarioPinEntryContainer(context);
        // A one-element array lets the anonymous listener record the code. It stays null until the
        // PIN is full.
        final String[] completed = new String[1];
        container.setOnEntryCompletedListener(new BelsarioPinEntryContainer.EntryCompleteListener() {
            @Override
            public void onPinEntryCompleted(String passCode) {
                completed[0] = passCode;
            }
        });
        container.setPinLength(4);
        assertTrue(container.getPinEntryView(0).isSelected());

        container.inputValue(1);
        container.inputValue(2);
        container.inputValue(3);
        assertEquals("123", container.getPinCode());
        assertNull(completed[0]);
        // After three digits, the fourth cell, index 3, is the one awaiting input, and the first
        // is no longer highlighted.
        assertTrue(container.getPinEntryView(3).isSelected());
        assertFalse(container.getPinEntryView(0).isSelected());

        // Removes the last digit, "3", and moves the highlight back to index 2, where the next
        // digit will go.
        container.deleteValue();
        assertEquals("12", container.getPinCode());
        assertTrue(container.getPinEntryView(2).isSelected());

        // 7 and 9 fill cells 2 and 3, completing "1279" and firing the listener.
        container.inputValue(7);
        container.inputValue(9);
        assertEquals("1279", completed[0]);

        // Empties the code and returns the highlight to the first cell.
        container.clearAll();
        assertEquals("", container.getPinCode());
        assertTrue(container.getPinEntryView(0).isSelected());
    }
}
