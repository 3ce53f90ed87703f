package tv.belsario.config.api;

/**
 * Where the fetch of the app's config document stands.
 */
public enum ConfigMode {
    /** The document has been fetched; the getters answer from it. */
    CONFIG_SERVICE_MODE,
    CONFIG_FETCH_NOT_STARTED_MODE,
    /** The last fetch failed; there is no document. */
    NO_CONFIG_MODE,
    CONFIG_FETCH_IN_PROGRESS_MODE
}
