package tv.belsario.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.R;

/**
 * The layouts inflate in the cards' theme, and hold each view that the code looks up, in the class
 * that the code casts it to. A row per layout; rows are added as the view classes they name land.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    /** A layout, the view class it is inflated into (merge layouts) or null, then id, class... */
    private static Object[] row(int layout, Class<? extends ViewGroup> into, Object... views) {
        return new Object[] { layout, into, views };
    }

    private static final Object[][] LAYOUTS = {
            // cards
            row(R.layout.vzb_layout_device_list_item, null,
                    R.id.vzb_deviceListItem_iconView, ImageView.class,
                    R.id.vzb_deviceListItem_friendlyNameTextView, TextView.class,
                    R.id.vzb_deviceListItem_deviceTypeTextView, TextView.class,
                    R.id.radio_select, ImageView.class,
                    R.id.device_loadingBar, ProgressBar.class,
                    R.id.device_turningOn, ProgressBar.class,
                    R.id.divider, View.class),
            row(R.layout.vzb_fragment_app_install, null, R.id.vzb_appInstall_rootView, ViewGroup.class),
            row(R.layout.vzb_fragment_styleable_app_install, null, R.id.vzb_appInstall_rootView, ViewGroup.class),
            row(R.layout.vzb_layout_app_install_confirming, null,
                    R.id.vzb_appInstall_headerTextView, TextView.class,
                    R.id.vzb_appInstallConfirming_fireTVGroup, View.class,
                    R.id.vzb_appInstallConfirming_samsungTVGroup, View.class,
                    R.id.vzb_appInstallConfirming_refreshButton, Button.class),
            row(R.layout.vzb_fragment_tv_pairing_entry, null,
                    R.id.vzb_pairingCode_pinCodeInstructions, TextView.class,
                    R.id.vzb_pairingCode_pairingCodeContainer, ViewGroup.class,
                    R.id.pinNumOne, Button.class, R.id.pinNumTwo, Button.class, R.id.pinNumThree, Button.class,
                    R.id.pinNumFour, Button.class, R.id.pinNumFive, Button.class, R.id.pinNumSix, Button.class,
                    R.id.pinNumSeven, Button.class, R.id.pinNumEight, Button.class, R.id.pinNumNine, Button.class,
                    R.id.pinNumZero, Button.class,
                    R.id.pinButtonLeftContainer, ViewGroup.class,
                    R.id.pinButtonRightContainer, ViewGroup.class,
                    R.id.refresh_button, Button.class),
            row(R.layout.vzb_fragment_device_card_pluggable, null,
                    R.id.vzb_device_card_plugins_container_view, LinearLayout.class,
                    R.id.vzb_device_card, View.class,
                    R.id.vzb_device_card_content_view, View.class,
                    R.id.device_card_content_dismiss, View.class),
            row(R.layout.vzb_fragment_smart_handoff_device_card, null,
                    R.id.tvTVName, TextView.class,
                    R.id.imgAppLogo, ImageView.class),
            row(R.layout.vzb_mini_cast_bar_fragment, null, R.id.base_layout, FrameLayout.class),
            // views that inflate their layout into themselves
            row(R.layout.vzb_cast_bar_layout, RelativeLayout.class,
                    R.id.rl_cast_bar, RelativeLayout.class,
                    R.id.thumbnail_view, ImageView.class,
                    R.id.title_view, TextView.class,
                    R.id.subtitle_view, TextView.class),
            row(R.layout.vzb_mini_player, RelativeLayout.class,
                    R.id.mini_player_root, RelativeLayout.class,
                    R.id.thumbnail_view, ImageView.class,
                    R.id.title_view, TextView.class,
                    R.id.subtitle_view, TextView.class,
                    R.id.button, ImageView.class,
                    R.id.progress_bar, ProgressBar.class,
                    R.id.mini_player_details_container, View.class),
            row(R.layout.vzb_view_pairing_entry_field, FrameLayout.class, R.id.pin_text_field, EditText.class),
            row(R.layout.search_plugin_mini_view, FrameLayout.class, R.id.mini_view_search_input, EditText.class),
            row(R.layout.voice_search_full_view, FrameLayout.class,
                    R.id.voice_listening_text, TextView.class,
                    R.id.voice_mic_button, FrameLayout.class,
                    R.id.voice_keyboard_button, android.widget.ImageButton.class,
                    R.id.voice_ripple_1, View.class,
                    R.id.voice_ripple_2, View.class),
    };

    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Belsario);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Object[] row : LAYOUTS) {
            int layout = (Integer) row[0];
            @SuppressWarnings("unchecked")
            Class<? extends ViewGroup> into = (Class<? extends ViewGroup>) row[1];
            Object[] views = (Object[]) row[2];
            String name = context.getResources().getResourceEntryName(layout);

            View root;
            if (into != null) {
                root = into.getConstructor(Context.class).newInstance(context);
                inflater.inflate(layout, (ViewGroup) root, true);
            } else {
                root = inflater.inflate(layout, new FrameLayout(context), false);
            }
            for (int i = 0; i < views.length; i += 2) {
                int id = (Integer) views[i];
                Class<?> viewClass = (Class<?>) views[i + 1];
                String what = name + ": " + context.getResources().getResourceEntryName(id);
                View view = root.findViewById(id);
                assertNotNull(what, view);
                assertTrue(what + " is a " + view.getClass().getName(), viewClass.isInstance(view));
            }
        }
        // The mini player places its progress bar with RelativeLayout rules.
        RelativeLayout miniPlayer = new RelativeLayout(context);
        inflater.inflate(R.layout.vzb_mini_player, miniPlayer, true);
        assertTrue(miniPlayer.findViewById(R.id.progress_bar).getLayoutParams() instanceof RelativeLayout.LayoutParams);
    }
}
