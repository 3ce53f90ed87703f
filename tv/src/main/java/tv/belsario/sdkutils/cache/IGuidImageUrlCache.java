package tv.belsario.sdkutils.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Image URLs kept by video GUID.
 */
public interface IGuidImageUrlCache {

    void put(@NonNull String guid, @NonNull String url);

    @Nullable
    String get(@NonNull String guid);
}
