/*
 * Decides which device-selection card to build from whether a video has been requested and from
 * the configured layouts. Without a requested video it builds a cast-button card, and with one it
 * builds a smart-play card. The layout choice comes from mUiConfigManager, inherited from
 * BaseCardsFactory.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;
import tv.belsario.utils.Logger;

/**
 * Factory to create various different implementations of DeviceSelection Cards
 *
 *
 */

public class DeviceSelectionCardFactory extends BaseCardsFactory {

    public DeviceSelectionCardFactory(LayoutsConfig layoutsConfig) {
        super(layoutsConfig);
    }

    @Override
    public BaseCardView create(String tag) {

        BaseCardView mDeviceSelectionCardFragment;

        final String TAG = "DeviceSelectionCard";

        // -- If no video, always launch Cast Button Flow --
        VideoInfo videoInfo = CurrentVideoModel.getInstance().getRequestedVideo();
        // Only the requested video is checked; a video that is currently playing without a request
        // still leads to the cast-button card.
        if (videoInfo == null) {
            // When no video is available, always go through Cast Button style flow

            // Overlay or interstitial, depending on the configured layout
            if (mUiConfigManager.getCardCastIconLayout() == LayoutsConfig.CardLayout.OVERLAY) {
                Logger.i(TAG, "CastButtonDeviceSelectionCardOverlayFragment");
                mDeviceSelectionCardFragment = new CastButtonDeviceSelectionCardOverlayFragment();
            } else {
                Logger.i(TAG, "CastButtonDeviceSelectionCardFragment");
                mDeviceSelectionCardFragment = new CastButtonDeviceSelectionCardFragment();
            }
        } else {
            // The default runs the other way here: only INTERSTITIAL gives the interstitial card,
            // and any other value gives the overlay variant.
            if (mUiConfigManager.getCardSmartPlayLayout() == LayoutsConfig.CardLayout.INTERSTITIAL) {
                Logger.i(TAG, "SmartPlayDeviceSelectionCardFragment");
                mDeviceSelectionCardFragment = new SmartPlayDeviceSelectionCardFragment();
            } else {
                Logger.i(TAG, "SmartPlayDeviceSelectionCardOverlayFragment");
                mDeviceSelectionCardFragment = new SmartPlayDeviceSelectionCardOverlayFragment();
            }
        }
        return mDeviceSelectionCardFragment;
    }

}
