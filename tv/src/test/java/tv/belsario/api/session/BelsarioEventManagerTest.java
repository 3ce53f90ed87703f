/*
 * Checks that BelsarioEventManager delivers an event to each of its handlers even when those
 * handlers unregister during the delivery.
 */
package tv.belsario.api.session;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BelsarioEventManagerTest {

    /** Handlers that stop listening once they have their event: each still gets it. */
    @Test
    public void everyHandlerGetsTheEventWhenHandlersUnregisterThemselves() {
        BelsarioEventManager events = new BelsarioEventManager(null);
        List<String> got = new ArrayList<>();
        for (String name : new String[] {"first", "second"}) {
            events.registerForEvent("score", new EventHandler() {
                @Override
                public void onEvent(BelsarioEvent event) {
                    got.add(name);
                    // Unregistering from inside onEvent changes the handler list while the manager
                    // is still delivering from it.
                    events.unregisterForEvent("score", this);
                }
            });
        }

        events.onEvent(new BelsarioEvent("score", new JSONObject()));

        // Two entries show that each handler ran once and that neither was skipped.
        assertEquals(2, got.size());
    }
}
