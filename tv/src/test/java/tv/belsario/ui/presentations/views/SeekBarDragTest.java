/*
 * Lays seek bars out at 1000×200 and drags across them with synthetic touch events, then checks
 * what each one reports when the finger lifts. The video bar in VOD mode reports the position
 * under the lift point and then follows playback updates again; in live mode it reports nothing.
 * The audio bar first needs the library started, a connected cast session and a selected,
 * screen-connected device. The volume is then read back from the Cast API.
 */
package tv.belsario.ui.presentations.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import tv.belsario.R;
import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.model.controllers.devices.factory.ControllerFactory;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.GoogleCastServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * A finger dragged along a seek bar asks for the position (or volume) under the point where it
 * lifts.
 */
@RunWith(RobolectricTestRunner.class)
public class SeekBarDragTest {

    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    /**
     * The views are built against the app wrapped in the program's theme.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Belsario);

    @Test
    public void videoSeekBarReportsThePositionDraggedTo() {
        BelsarioVideoSeekBar videoSeekBar = new BelsarioVideoSeekBar(context);
        // -1 is the initial value, so any real report overwrites it.
        final int[] reported = { -1 };
        videoSeekBar.setCallback(newPos -> reported[0] = newPos);
        videoSeekBar.setMode(BelsarioVideoSeekBar.MODE_VOD);
        // Sets 120000 of 600000 before the drag, so the progress scale spans 600000.
        videoSeekBar.updateTime(120000, 600000);
        layOut(videoSeekBar);

        SeekBar seekBar = videoSeekBar.mSeekBar;
        // Presses at 80% of the track and lifts at 50%, so the report should be half of 600000,
        // that is 300000.
        drag(seekBar, 0.8f, 0.5f);

        // The tolerance is one pixel's worth of progress: 600000 divided by the track's usable
        // width. With a 1000-pixel bar minus its padding, that is a little over 600.
        assertEquals(300000, reported[0], 600000f / usableWidth(seekBar));
        // Once released, playback reports move the bar again.
        videoSeekBar.updateTime(301000, 600000);
        // After release, a playback update sets the progress directly to 301000.
        assertEquals(301000, seekBar.getProgress());
    }

    @Test
    public void liveVideoSeekBarCannotBeDragged() {
        BelsarioVideoSeekBar videoSeekBar = new BelsarioVideoSeekBar(context);
        final int[] reported = { -1 };
        videoSeekBar.setCallback(newPos -> reported[0] = newPos);
        videoSeekBar.setMode(BelsarioVideoSeekBar.MODE_LIVE);
        layOut(videoSeekBar);

        drag(videoSeekBar.mSeekBar, 0.8f, 0.5f);

        // A value still at -1 means the callback never ran during the drag.
        assertEquals(-1, reported[0]);
    }

    @Test
    public void audioSeekBarAsksTheConnectedCastDeviceForTheVolumeDraggedTo() throws Exception {
        // Only this test starts the library; the two video bar tests run without it.
        CONFIG_SERVICE.startLibrary();
        CastDevice castDevice = CastDevice.addStandIn("cast-1", "Den", "Chromecast", "127.0.0.7",
                Collections.singletonList("BelsarioPlayer"), null);
        // Holds either the Boolean result or the error. The assertion needs TRUE, so a failure
        // reports what arrived instead.
        final Object[] connected = new Object[1];
        GoogleCastFacade.getInstance().connect(castDevice, context, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                connected[0] = result;
            }

            @Override
            public void onFailure(BelsarioError error) {
                connected[0] = error;
            }
        });
        assertEquals(Boolean.TRUE, ConfigServiceRule.awaitResult(connected));
        GoogleCastServiceInstance service = new GoogleCastServiceInstance();
        service.mCastDevice = castDevice;
        DeviceInstance device = new DeviceInstance();
        device.mServices.put(ServiceType.GOOGLECAST, service);
        device.setDeviceType(DeviceType.CHROMECAST);
        // The controller is created after the cast service and the device type are set on the
        // device.
        device.mDeviceController = ControllerFactory.create(device);
        CurrentDeviceModel deviceModel = CurrentDeviceModelFactory.getInstance();
        deviceModel.select(device);
        // The device is both selected and put in SCREEN_CONNECTED before the volume bar is
        // created.
        deviceModel.setStateAndDevice(CurrentDeviceModel.DeviceState.SCREEN_CONNECTED, device);
        try {
            AudioControlSeekBar volume = new AudioControlSeekBar(context);
            // Attaches the volume bar to a running activity's window before it is laid out.
            Robolectric.buildActivity(Activity.class).setup().get().setContentView(volume);
            layOut(volume);

            // Drags from 20% to 60% of the track, so lifting should ask for volume 0.6.
            drag(volume.mSeekBar, 0.2f, 0.6f);

            // The 0.02 tolerance absorbs pixel rounding between the lift point and the volume
            // asked for.
            assertEquals(0.6, Cast.CastApi.getVolume(GoogleCastFacade.getInstance().getGoogleApiClient()), 0.02);
        } finally {
            deviceModel.deselect();
            GoogleCastFacade.getInstance().disconnect();
            castDevice.remove();
        }
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 200);
    }

    private static int usableWidth(SeekBar seekBar) {
        // Width of the track alone, without the padding, which is the span a touch position maps
        // onto.
        return seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
    }

    /**
     * Presses at one fraction of the bar's track, moves to the other and lifts there.
     */
    private static void drag(SeekBar seekBar, float from, float to) {
        // Touches along the bar's vertical middle.
        float y = seekBar.getHeight() / 2f;
        float startX = seekBar.getPaddingLeft() + from * usableWidth(seekBar);
        float endX = seekBar.getPaddingLeft() + to * usableWidth(seekBar);
        long downTime = SystemClock.uptimeMillis();
        // Down at the start, one move to the midpoint, one to the end, then up at the end. Each
        // event is 10 ms after the last and shares one down time, so together they form a single
        // gesture.
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        float[] xs = { startX, (startX + endX) / 2, endX, endX };
        for (int i = 0; i < actions.length; i++) {
            // Meta state 0 means no modifier keys are held.
            MotionEvent event = MotionEvent.obtain(downTime, downTime + 10 * i, actions[i], xs[i], y, 0);
            seekBar.dispatchTouchEvent(event);
            // Each obtained event is recycled after dispatch.
            event.recycle();
        }
    }
}
