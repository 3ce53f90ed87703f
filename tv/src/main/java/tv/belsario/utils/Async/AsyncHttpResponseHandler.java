package tv.belsario.utils.Async;

/**
 * Receives one AsyncHttp response on the UI thread: onSuccess for a 2xx status, otherwise
 * onFailure with the status (0 when no response came), the headers, the body (never null) and the
 * error.
 */
public abstract class AsyncHttpResponseHandler {

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
