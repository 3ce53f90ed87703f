/*
 * Inflates each layout in a table under the app theme and checks that each listed id is present
 * and is an instance of the listed class. A second test checks that the card layouts have a
 * background and fill their parent's height. Each row is built by row() from the layout resource,
 * an optional ViewGroup class to inflate into, and a flat array alternating id and class. Rows
 * with a class are inflated into a fresh instance of it with attachToRoot true, as a merge layout
 * needs; the rest are inflated against a throwaway FrameLayout parent without attaching. Both
 * tests start the library first.
 */
package tv.belsario.ui;

import static org.junit.Assert.assertEquals;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.R;
import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.ui.presentations.views.AbstractTelevisionView;
import tv.belsario.ui.presentations.views.ActionControlsView;
import tv.belsario.ui.presentations.views.BelsarioButton;
import tv.belsario.ui.presentations.views.BelsarioCompanionCardView;
import tv.belsario.ui.presentations.views.BelsarioDeviceListScanningView;
import tv.belsario.ui.presentations.views.BelsarioDeviceSelectionErrorView;
import tv.belsario.ui.presentations.views.BelsarioDeviceSelectionPhoneView;
import tv.belsario.ui.presentations.views.BelsarioImageView;
import tv.belsario.ui.presentations.views.BelsarioProgressSpinner;
import tv.belsario.ui.presentations.views.BelsarioTVBundle;
import tv.belsario.ui.presentations.views.BelsarioTelevisionView;
import tv.belsario.ui.presentations.views.BelsarioTextView;
import tv.belsario.ui.presentations.views.BelsarioVideoSeekBar;
import tv.belsario.ui.presentations.views.BodyPlayerLayout;
import tv.belsario.ui.presentations.views.CastIntroductionView;
import tv.belsario.ui.presentations.views.DeviceListView;
import tv.belsario.ui.presentations.views.DeviceStatusView;
import tv.belsario.ui.presentations.views.FindingDeviceView;
import tv.belsario.ui.presentations.views.FooterPlayerLayout;
import tv.belsario.ui.presentations.views.GuidedInstructionsView;
import tv.belsario.ui.presentations.views.HeaderPlayerLayout;
import tv.belsario.ui.presentations.views.MultiDeviceSmartInstallView;
import tv.belsario.ui.presentations.views.OverlayLayout;
import tv.belsario.ui.presentations.views.PlayerControlsStackView;
import tv.belsario.ui.presentations.views.StyleableBelsarioTVBundle;
import tv.belsario.ui.presentations.views.StyleableBelsarioTelevisionView;
import tv.belsario.ui.presentations.views.TitledImageView;
import tv.belsario.ui.presentations.views.digitalRemotes.KeypadRemoteView;

/**
 * The layouts inflate in the cards' theme, and hold each view that the code looks up, in the class
 * that the code casts it to. A row per layout; rows are added as the view classes they name land.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    /** A layout, the view class it is inflated into (merge layouts) or null, then id, class... */
    private static Object[] row(int layout, Class<? extends ViewGroup> into, Object... views) {
        // Packs a row into three slots that the test unpacks by index: 0 the layout id boxed as
        // Integer, 1 the into class or null, 2 the id/class varargs as Object[]. The varargs must
        // alternate int id then Class, in an even count. An odd count makes the reading loop index
        // past the end, and a swapped pair fails its cast.
        return new Object[] { layout, into, views };
    }

    /**
     * Rows are checked in order and the first failed lookup ends the test, so a broken layout
     * hides the rows after it. An id may appear in several layouts, such as
     * vzb_appInstall_headerTextView, and each lookup is scoped to its own row's root. Listing
     * View.class checks presence only; narrower classes also check the cast the code makes.
     */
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
            row(R.layout.vzb_fragment_cast_introduction_overlay, null,
                    R.id.vzb_castIntroduction_introduction_view, CastIntroductionView.class),
            row(R.layout.vzb_fragment_device_card, null,
                    R.id.deviceCard_device_status, DeviceStatusView.class),
            row(R.layout.vzb_fragment_device_selection, null,
                    R.id.vzb_deviceSelectionError_rootView, BelsarioDeviceSelectionErrorView.class,
                    R.id.vzb_deviceSelection_contentGroup, ViewGroup.class,
                    R.id.vzb_deviceSelection_devicesGroup, ViewGroup.class,
                    R.id.vzb_deviceSelection_devicesListView, ListView.class,
                    R.id.vzb_deviceSelection_instructionTextView, TextView.class,
                    R.id.vzb_deviceSelection_scanningForDevicesView, BelsarioDeviceListScanningView.class,
                    R.id.vzb_deviceSelection_televisionView, AbstractTelevisionView.class,
                    R.id.vzb_deviceSelection_thisPhoneView, BelsarioDeviceSelectionPhoneView.class,
                    R.id.vzb_deviceSelection_videoTitleTextView, TextView.class),
            row(R.layout.vzb_fragment_device_selection_cast_button, null,
                    R.id.vzb_deviceSelection_devicesListView, DeviceListView.class),
            row(R.layout.vzb_fragment_device_selection_cast_button_overlay, null,
                    R.id.device_list_view, DeviceListView.class, R.id.vzb_overlay_layout, OverlayLayout.class),
            row(R.layout.vzb_fragment_device_selection_smart_play, null,
                    R.id.deviceSelection_titledImage, TitledImageView.class,
                    R.id.vzb_deviceSelection_devicesListView, DeviceListView.class),
            row(R.layout.vzb_fragment_device_selection_smart_play_overlay, null,
                    R.id.device_list_view, DeviceListView.class, R.id.vzb_overlay_layout, OverlayLayout.class),
            row(R.layout.vzb_fragment_finding_device_overlay, null,
                    R.id.vzb_finding_device_view, FindingDeviceView.class),
            row(R.layout.vzb_fragment_first_time_help, null,
                    R.id.vzb_welcomePage1_nextButton, Button.class, R.id.vzb_welcomePage1_rootView, ViewGroup.class,
                    R.id.vzb_welcomePage1_televisionView, BelsarioTVBundle.class,
                    R.id.vzb_welcomePage2_finishButton, Button.class,
                    R.id.vzb_welcomePage2_rootView, ViewGroup.class,
                    R.id.vzb_welcomePage2_televisionView, BelsarioTVBundle.class),
            row(R.layout.vzb_fragment_guided_app_install, null,
                    R.id.vzb_guided_app_install_action_controls_view, ActionControlsView.class,
                    R.id.vzb_guided_app_install_guided_instructions_view, GuidedInstructionsView.class,
                    R.id.vzb_guided_app_install_remote_image_view, View.class,
                    R.id.vzb_guided_app_install_spinner, View.class),
            row(R.layout.vzb_fragment_manual_app_install, null,
                    R.id.vzb_manualAppInstall_button, BelsarioButton.class,
                    R.id.vzb_manualAppInstall_deviceThumbnail, BelsarioImageView.class,
                    R.id.vzb_manualAppInstall_headerTextView, BelsarioTextView.class,
                    R.id.vzb_manualAppInstall_televisionView, StyleableBelsarioTelevisionView.class),
            row(R.layout.vzb_fragment_multi_device_smart_install, null,
                    R.id.vzb_multi_device_smart_install_view, MultiDeviceSmartInstallView.class),
            row(R.layout.vzb_fragment_overlay, null,
                    R.id.vzb_content_dismiss, AppCompatImageView.class, R.id.vzb_overlay_layout, OverlayLayout.class),
            row(R.layout.vzb_fragment_player, null,
                    R.id.playerCard_companionBanner, BelsarioCompanionCardView.class,
                    R.id.vzb_player_adProgressTextView, TextView.class,
                    R.id.vzb_player_adProgressbar, BelsarioProgressSpinner.class,
                    R.id.vzb_player_adsContainer, View.class, R.id.vzb_player_backgroundTintView, View.class,
                    R.id.vzb_player_belsarioIconView, View.class, R.id.vzb_player_castIconView, ImageView.class,
                    R.id.vzb_player_controllerGroup, View.class,
                    R.id.vzb_player_deviceFriendlyNameTextView, TextView.class,
                    R.id.vzb_player_loadingContainer, RelativeLayout.class,
                    R.id.vzb_player_pauseButton, BelsarioImageView.class,
                    R.id.vzb_player_playButton, BelsarioImageView.class, R.id.vzb_player_posterView, View.class,
                    R.id.vzb_player_rewindButton, BelsarioImageView.class,
                    R.id.vzb_player_seekBar, BelsarioVideoSeekBar.class,
                    R.id.vzb_player_stopButton, BelsarioImageView.class,
                    R.id.vzb_player_tapToChangeTextView, TextView.class, R.id.vzb_player_titleTextView, View.class),
            row(R.layout.vzb_fragment_player_card_v2, null,
                    R.id.playerCard_playerControlsStackView, PlayerControlsStackView.class,
                    R.id.playerCard_titledImageView, TitledImageView.class),
            row(R.layout.vzb_fragment_player_card_v3, null,
                    R.id.body_player_layout, BodyPlayerLayout.class,
                    R.id.footer_player_layout, FooterPlayerLayout.class,
                    R.id.header_player_layout, HeaderPlayerLayout.class),
            row(R.layout.vzb_fragment_smart_install_overlay, null,
                    R.id.vzb_smartinstall_introduction_view, View.class),
            row(R.layout.vzb_fragment_styleable_first_time_help, null,
                    R.id.vzb_welcomePage1_nextButton, Button.class, R.id.vzb_welcomePage1_rootView, View.class,
                    R.id.vzb_welcomePage1_televisionView, StyleableBelsarioTVBundle.class,
                    R.id.vzb_welcomePage2_finishButton, Button.class, R.id.vzb_welcomePage2_rootView, View.class,
                    R.id.vzb_welcomePage2_televisionView, StyleableBelsarioTVBundle.class),
            row(R.layout.vzb_fragment_switch_video, null,
                    R.id.vzb_switchVideo_bodyTextView, TextView.class,
                    R.id.vzb_switchVideo_cancelButton, Button.class,
                    R.id.vzb_switchVideo_confirmSwitchButton, Button.class,
                    R.id.vzb_switchVideo_currentVideoTelevisionView, BelsarioTelevisionView.class,
                    R.id.vzb_switchVideo_requestedVideoTelevisionView, BelsarioTelevisionView.class),
            row(R.layout.vzb_fragment_unextended_player_card, null,
                    R.id.unextendedPlayer_device_status, DeviceStatusView.class,
                    R.id.unextendedPlayer_titledImage, TitledImageView.class),
            row(R.layout.vzb_layout_app_install_confirming_digital_remote_styleable, null,
                    R.id.vzb_appInstallConfirming_keypadRemoteView, KeypadRemoteView.class,
                    R.id.vzb_appInstall_headerTextView, TextView.class),
            row(R.layout.vzb_layout_app_install_launching_store, null,
                    R.id.vzb_appInstall_headerTextView, TextView.class,
                    R.id.vzb_appInstall_televisionView, BelsarioTelevisionView.class),
            row(R.layout.vzb_layout_app_install_launching_store_styleable, null,
                    R.id.vzb_appInstall_headerTextView, TextView.class,
                    R.id.vzb_appInstall_televisionView, StyleableBelsarioTelevisionView.class),
            row(R.layout.vzb_layout_app_install_prompt_install, null,
                    R.id.vzb_appInstallPrompt_footerTextView, TextView.class,
                    R.id.vzb_appInstallPrompt_installButton, Button.class,
                    R.id.vzb_appInstall_headerTextView, TextView.class,
                    R.id.vzb_appInstall_televisionView, BelsarioTVBundle.class),
            row(R.layout.vzb_layout_app_install_prompt_install_styleable, null,
                    R.id.vzb_appInstallPrompt_footerTextView, TextView.class,
                    R.id.vzb_appInstallPrompt_installButton, Button.class,
                    R.id.vzb_appInstall_headerTextView, TextView.class,
                    R.id.vzb_appInstall_televisionView, StyleableBelsarioTVBundle.class),
            row(R.layout.vzb_layout_app_install_success, null,
                    R.id.vzb_appInstall_headerTextView, TextView.class,
                    R.id.vzb_appInstall_televisionView, BelsarioTelevisionView.class),
            row(R.layout.vzb_layout_app_install_success_styleable, null,
                    R.id.vzb_appInstall_headerTextView, TextView.class,
                    R.id.vzb_appInstall_televisionView, StyleableBelsarioTelevisionView.class),
            row(R.layout.vzb_layout_app_install_waiting, null,
                    R.id.vzb_appInstallWaiting_fireTVGroup, View.class,
                    R.id.vzb_appInstallWaiting_samsungTVGroup, View.class,
                    R.id.vzb_appInstall_headerTextView, TextView.class,
                    R.id.vzb_appInstall_televisionView, BelsarioTelevisionView.class),
            row(R.layout.vzb_layout_app_install_waiting_styleable, null,
                    R.id.vzb_appInstallWaiting_fireTVGroup, View.class,
                    R.id.vzb_appInstallWaiting_footer, View.class,
                    R.id.vzb_appInstallWaiting_installNotStartedLabel, TextView.class,
                    R.id.vzb_appInstallWaiting_keypadRemoteView, KeypadRemoteView.class,
                    R.id.vzb_appInstallWaiting_keypadRemoteView_container, View.class,
                    R.id.vzb_appInstallWaiting_retryButton, Button.class,
                    R.id.vzb_appInstallWaiting_samsungTVGroup, View.class,
                    R.id.vzb_appInstall_headerTextView, TextView.class,
                    R.id.vzb_appInstall_televisionView, StyleableBelsarioTelevisionView.class),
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

    /** Cards show once the SDK has started; some of their views read its device model. */
    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() throws Exception {
        // Starts the library before anything is inflated.
        CONFIG_SERVICE.startLibrary();
        // Wrapping the application context in Theme_Belsario gives the inflater the theme
        // attributes the layouts' styles resolve; the bare application context does not carry this
        // theme.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Belsario);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each row is inflated afresh, so no view is shared between rows.
        for (Object[] row : LAYOUTS) {
            // Unpacks in the order row() packed; the unchecked cast holds because row()'s
            // parameter only accepts ViewGroup subclasses or null.
            int layout = (Integer) row[0];
            @SuppressWarnings("unchecked")
            Class<? extends ViewGroup> into = (Class<? extends ViewGroup>) row[1];
            Object[] views = (Object[]) row[2];
            // The resource entry name, for example vzb_fragment_player, is used only to prefix
            // assertion messages.
            String name = context.getResources().getResourceEntryName(layout);

            View root;
            if (into != null) {
                // The class is built through getConstructor(Context.class), so any class named as
                // a row's into must have a public one-argument Context constructor or the test
                // throws here.
                root = into.getConstructor(Context.class).newInstance(context);
                // attachToRoot true adds the layout's children to the instance, and the instance
                // itself is the root searched, as a merge layout requires.
                inflater.inflate(layout, (ViewGroup) root, true);
            } else {
                // attachToRoot false returns the layout's own top view; the FrameLayout only
                // supplies layout params during inflation and is then dropped.
                root = inflater.inflate(layout, new FrameLayout(context), false);
            }
            // Steps through the pairs two at a time, i being an id and i + 1 its class. For the
            // pairing entry field row, i = 0 reads pin_text_field and i = 1 EditText, then i = 2
            // ends the loop.
            for (int i = 0; i < views.length; i += 2) {
                int id = (Integer) views[i];
                Class<?> viewClass = (Class<?>) views[i + 1];
                // The message names the layout and the id, for example vzb_fragment_player:
                // vzb_player_seekBar.
                String what = name + ": " + context.getResources().getResourceEntryName(id);
                // findViewById also matches the root itself when it carries the id, so ids on a
                // layout's top view, such as rl_cast_bar, are found too.
                View view = root.findViewById(id);
                assertNotNull(what, view);
                // isInstance accepts subclasses, so the listed class is the narrowest type the
                // code may cast to, not the exact class; on failure the message shows the actual
                // class name.
                assertTrue(what + " is a " + view.getClass().getName(), viewClass.isInstance(view));
            }
        }
        // The mini player places its progress bar with RelativeLayout rules.
        RelativeLayout miniPlayer = new RelativeLayout(context);
        // Inflated into a RelativeLayout with attachToRoot true, as the mini player row is, so the
        // children get their params from that parent.
        inflater.inflate(R.layout.vzb_mini_player, miniPlayer, true);
        // The progress bar's params must be RelativeLayout.LayoutParams, which inflation gives
        // only under a RelativeLayout parent; without them the XML's RelativeLayout rules are not
        // applied.
        assertTrue(miniPlayer.findViewById(R.id.progress_bar).getLayoutParams() instanceof RelativeLayout.LayoutParams);
    }

    /**
     * UiStackController adds each card over the cards already in the container, so a card's root
     * fills it with a background (overlays aside: their scrim shows the card under them).
     */
    @Test
    public void cardsCoverTheCardsUnderThem() throws Exception {
        // Same startup and theme as the first test, since each test runs independently.
        CONFIG_SERVICE.startLibrary();
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Belsario);
        // The card roots only: a subset of the table that leaves out the overlay layouts, the list
        // item, the install sub-layouts and the views that inflate into themselves.
        int[] cards = { R.layout.vzb_fragment_app_install, R.layout.vzb_fragment_styleable_app_install,
                R.layout.vzb_fragment_device_card, R.layout.vzb_fragment_device_selection,
                R.layout.vzb_fragment_device_selection_cast_button, R.layout.vzb_fragment_device_selection_smart_play,
                R.layout.vzb_fragment_first_time_help, R.layout.vzb_fragment_styleable_first_time_help,
                R.layout.vzb_fragment_manual_app_install, R.layout.vzb_fragment_tv_pairing_entry,
                R.layout.vzb_fragment_unextended_player_card, R.layout.vzb_fragment_switch_video,
                R.layout.vzb_fragment_player, R.layout.vzb_fragment_player_card_v2,
                R.layout.vzb_fragment_player_card_v3, R.layout.vzb_fragment_smart_handoff_device_card };
        for (int card : cards) {
            // Inflated against a FrameLayout parent without attaching, so getLayoutParams holds
            // the params parsed from the root's XML; with a null parent it would be null and the
            // height check would throw.
            View root = LayoutInflater.from(context).inflate(card, new FrameLayout(context), false);
            String name = context.getResources().getResourceEntryName(card);
            // Any background drawable passes, including a transparent one; only its presence is
            // checked.
            assertNotNull(name, root.getBackground());
            // Only the height must be MATCH_PARENT; each layout's width is not checked.
            assertEquals(name, ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().height);
        }
    }
}
