package tv.belsario.utils;

/**
 * Network helpers handed to SenderTestClient's test constructor; it calls none of them.
 */
public class NetworkUtils {
}
