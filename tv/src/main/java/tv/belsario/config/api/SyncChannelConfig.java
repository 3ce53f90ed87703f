package tv.belsario.config.api;

import android.text.TextUtils;

/**
 * The sync channel to reach a device's app on: the channel's type (which transport carries it)
 * and its id. A screen device config's "syncInfo.channel" gives one as {"type", "id"}, where the
 * id is a template whose keys (e.g. "ext_ip:int_ip", "device_id") are filled in later.
 */
public class SyncChannelConfig {

    /** A channel of the cloud sync service. */
    public static final String TYPE_PUBNUB = "pubnub";
    /** The Google Cast session's own custom channel. */
    public static final String TYPE_GOOGLECAST = "googlecast";
    /** The sender-test channel. */
    public static final String TYPE_SENDER_TEST = "sendertest";

    private final String mType;
    private final String mChannelId;

    public SyncChannelConfig(String type, String channelId) {
        mType = type;
        mChannelId = channelId;
    }

    public String getType() {
        return mType;
    }

    public String getChannelId() {
        return mChannelId;
    }

    /** Valid when both the type and the channel id are given. */
    public boolean isValid() {
        return !TextUtils.isEmpty(mType) && !TextUtils.isEmpty(mChannelId);
    }

    @Override
    public String toString() {
        return mType + ":" + mChannelId;
    }
}
