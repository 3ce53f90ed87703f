package tv.belsario.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tv.belsario.R;
import tv.belsario.repackaged.ImeInsets;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.views.ActionBarStyler;
import tv.belsario.ui.stack.UiStackManager;
import tv.belsario.utils.Logger;

/**
 * Shows the library's cards over the host app. UiStackManager starts it when a card is pushed and
 * none is running, with the card queued; the cards go into one container, under an action bar
 * that carries the dismiss item. Its theme (Theme.Belsario in the manifest) holds the vzb_* theme
 * attributes that the cards read.
 */
public class RemoteActivity extends AppCompatActivity {

    public static final String LOG_TAG = RemoteActivity.class.getSimpleName();

    public static final String EXTRA_SOURCE = "tv.belsario.api.RemoteActivity.EXTRA_SOURCE";
    public static final String EXTRA_PENDING_TRANSACTION = "tv.belsario.api.RemoteActivity.EXTRA_PENDING_TRANSACTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // UiStackController adds every card to this container.
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.vzb_fragment_container);
        setContentView(container);
        // The cards size themselves by the window's insets (system bars, keyboard).
        ViewCompat.setOnApplyWindowInsetsListener(container, (view, insets) -> {
            ImeInsets.update(this, insets);
            return insets;
        });

        Logger.d(LOG_TAG, "Started by " + getIntent().getStringExtra(EXTRA_SOURCE));
        UiStackManager stackManager = BelsarioUi.getStackManager();
        stackManager.setActivity(this);
        // The cards queued while this activity was starting are pushed now.
        if (getIntent().getBooleanExtra(EXTRA_PENDING_TRANSACTION, false)) {
            stackManager.executePendingTransactions();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarStyler.style(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_dismiss) {
            // The states whose cards are showing hear it first (ThreadSafeStateManager) and stop
            // their workflows; then the cards go.
            LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent("tv.belsario.action.CARD_DISMISSED"));
            BelsarioUi.getStackManager().dismissAllCards();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The stack manager pops the top card, and finishes this activity when none is left.
        BelsarioUi.getStackManager().onBackPressed();
    }

    @Override
    protected void onDestroy() {
        UiStackManager stackManager = BelsarioUi.getStackManager();
        // Once finished, this activity leaves the stack manager, so that the next card starts a new
        // one from the host activity instead of going to this one.
        if (isFinishing() && stackManager.getRemoteActivity() == this) {
            Activity hostActivity = stackManager.getHostActivity();
            stackManager.clear();
            if (hostActivity != null) {
                stackManager.setActivity(hostActivity);
            }
        }
        super.onDestroy();
    }
}
