package tv.belsario.sync.channel.factory;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.utils.Logger;

/**
 * Makes sync channel configs. A config's channel id starts as a template of keys, such as
 * "ext_ip:int_ip", "device_id" or "session_id"; enriching it replaces each key by the value that
 * the device gives for it.
 */
public class SyncChannelConfigFactory {

    public static final String LOG_TAG = "SyncChannelConfigFactory";

    /**
     * The Cast namespace of the custom channel that the Google Cast receiver app listens on.
     */
    public static final String GOOGLECAST_NAMESPACE = "urn:x-cast:tv.belsario.sync";

    /**
     * The values of a device's channel template keys.
     */
    public interface ChannelConfigDataProvider {
        @NonNull
        HashMap<String, String> getData();
    }

    public static SyncChannelConfig createPubnubChannelConfig(String keyTemplate) {
        return new SyncChannelConfig(SyncChannelConfig.TYPE_PUBNUB, keyTemplate);
    }

    public static SyncChannelConfig createGoogleCastChannelConfig() {
        return new SyncChannelConfig(SyncChannelConfig.TYPE_GOOGLECAST, GOOGLECAST_NAMESPACE);
    }

    public static SyncChannelConfig createSenderTestChannelConfig(String keyTemplate) {
        return new SyncChannelConfig(SyncChannelConfig.TYPE_SENDER_TEST, keyTemplate);
    }

    /**
     * A config of the same type whose channel id has every key that the provider holds a value for
     * replaced by that value, in one pass (a value is not searched for keys again; the longest key
     * wins where two start at the same place). Keys without a value stay as they are.
     */
    public SyncChannelConfig getEnrichedSyncChannelConfig(SyncChannelConfig syncChannelConfig, ChannelConfigDataProvider provider) {
        String template = syncChannelConfig.getChannelId();
        Map<String, String> data = provider.getData();
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getValue() != null && !entry.getKey().isEmpty()) {
                keys.add(entry.getKey());
            }
        }
        if (template == null || keys.isEmpty()) {
            return syncChannelConfig;
        }
        keys.sort((a, b) -> b.length() - a.length());
        StringBuilder alternatives = new StringBuilder();
        for (String key : keys) {
            alternatives.append(alternatives.length() == 0 ? "" : "|").append(Pattern.quote(key));
        }
        Matcher matcher = Pattern.compile(alternatives.toString()).matcher(template);
        StringBuffer channelId = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(channelId, Matcher.quoteReplacement(data.get(matcher.group())));
        }
        matcher.appendTail(channelId);
        Logger.v(LOG_TAG, String.format("Channel %s enriched to %s", template, channelId));
        return new SyncChannelConfig(syncChannelConfig.getType(), channelId.toString());
    }
}
