package tv.belsario.repackaged;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Hears each new UI state of the TV app (e.g. {"query": ...} of its search) that the current
 * device model holds.
 */
public interface UiStateListener {
    void onUiStateChanged(@NonNull JSONObject uiState);
}
