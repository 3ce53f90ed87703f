/*
 * Checks that two BelsarioChannelSessionManager instances joined to the same channel id pass a
 * message between them through a SyncRelay run in the test process. The relay's address reaches
 * the library through the SYNC_SERVICE system property, which is set before either manager is
 * built or connected. Both managers connect through the connect helper, one session then registers
 * a receiver and the other sends to it. Each wait goes through ConfigServiceRule.awaitResult,
 * which runs the Robolectric main looper until a one-element array is filled.
 */
package tv.belsario.api.session.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.Unit;
import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.environment.ServiceAddresses;
import tv.belsario.stubs.sync.SyncRelay;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class BelsarioChannelSessionManagerTest {

    private final SyncRelay mRelay = new SyncRelay();

    @After
    public void tearDown() {
        // Stops the relay and clears the property so the next test does not inherit this test's
        // relay address.
        mRelay.stop();
        System.clearProperty(ServiceAddresses.SYNC_SERVICE);
    }

    @Test
    public void aMessageSentOnOneSideOfAChannelArrivesOnTheOther() throws Exception {
        System.setProperty(ServiceAddresses.SYNC_SERVICE, mRelay.start());
        BelsarioChannelSessionManager phone = new BelsarioChannelSessionManager();
        BelsarioChannelSessionManager tablet = new BelsarioChannelSessionManager();
        assertEquals("room-7", connect(phone, "room-7").getChannelId());
        connect(tablet, "room-7");
        assertTrue(phone.isConnected());
        assertEquals("room-7", tablet.getSession().getChannelInfo().getChannelId());

        final Object[] received = new Object[1];
        // The receiver returns kotlin Unit.INSTANCE because the receiver type expects a Kotlin
        // Unit result; it keeps only the text field, so the await below returns as soon as that is
        // set.
        tablet.getSession().getMessagingClient().registerMessageReceiver("urn:x:chat", (payload, senderId, sender) -> {
            received[0] = payload.optString("text");
            return Unit.INSTANCE;
        });
        phone.getSession().getMessagingClient().sendMessage("urn:x:chat", new JSONObject().put("text", "hi"), null);
        assertEquals("hi", ConfigServiceRule.awaitResult(received));
    }

    /**
     * Connects the manager and waits for its callback; a failure leaves a BelsarioError in the
     * slot, so the cast throws ClassCastException and fails the test, while a timeout returns
     * null.
     */
    private static BelsarioChannelInfo connect(BelsarioChannelSessionManager manager, String channelId) throws InterruptedException {
        final Object[] result = new Object[1];
        manager.connect(channelId, new ICommandCallback<BelsarioChannelInfo>() {
            @Override
            public void onSuccess(BelsarioChannelInfo info) {
                result[0] = info;
            }

            @Override
            public void onFailure(BelsarioError error) {
                result[0] = error;
            }
        });
        return (BelsarioChannelInfo) ConfigServiceRule.awaitResult(result);
    }
}
