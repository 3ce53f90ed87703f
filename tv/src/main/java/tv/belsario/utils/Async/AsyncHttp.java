/*
 * Sends one HTTP request per call on a background thread from AsyncManager and hands the outcome
 * to an AsyncHttpResponseHandler back on the UI thread. Every public method funnels into send with
 * a method, optional headers, content type and body. send fills in the connection, reads the
 * status, headers and body, and passes them to deliver, which picks onSuccess or onFailure. The
 * public methods use TIMEOUT except getFast, and only the four-argument get and putJSON can turn
 * on trustAll.
 */
package tv.belsario.utils.Async;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import tv.belsario.sdkutils.CertificateUtils;
import tv.belsario.utils.Logger;

/**
 * HTTP requests over HttpURLConnection. Each runs on a background thread and its handler is called
 * on the UI thread. A trailing trustAll of true accepts any certificate and host name on https, for
 * devices with self-signed certificates.
 */
public class AsyncHttp {

    private static final String LOG_TAG = "AsyncHttp";
    /**
     * Milliseconds, applied separately to connecting and to each read, so a slow request can take
     * longer than this in total.
     */
    private static final int TIMEOUT = 20000;
    // Discovery fetches give up sooner.
    private static final int FAST_TIMEOUT = 4000;

    /**
     * One shared instance that holds no per-request state, so concurrent calls do not share
     * anything but the executor.
     */
    private static final AsyncHttp INSTANCE = new AsyncHttp();

    public static AsyncHttp getInstance() {
        return INSTANCE;
    }

    public void get(String url, AsyncHttpResponseHandler handler) {
        send("GET", url, null, null, null, handler, TIMEOUT, false);
    }

    public void get(String url, Map<String, String> headers, AsyncHttpResponseHandler handler) {
        send("GET", url, headers, null, null, handler, TIMEOUT, false);
    }

    public void get(String url, Map<String, String> headers, AsyncHttpResponseHandler handler, boolean trustAll) {
        send("GET", url, headers, null, null, handler, TIMEOUT, trustAll);
    }

    public void getFast(String url, AsyncHttpResponseHandler handler) {
        send("GET", url, null, null, null, handler, FAST_TIMEOUT, false);
    }

    /**
     * POSTs with the params in the URL's query and an empty body.
     */
    public void post(String url, Map<String, String> params, AsyncHttpResponseHandler handler) {
        String query = encode(params);
        if (!query.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        // An empty body rather than null makes send open the output stream and write zero bytes,
        // so the POST goes out with a body of length zero.
        send("POST", url, null, null, "", handler, TIMEOUT, false);
    }

    /**
     * POSTs the params, form-encoded, as a text/plain body.
     */
    public void postText(String url, Map<String, String> params, AsyncHttpResponseHandler handler) {
        // The body has the same form as post's query, such as "a=1&b=2", but travels in the body
        // under text/plain.
        send("POST", url, null, "text/plain; charset=utf-8", encode(params), handler, TIMEOUT, false);
    }

    public void postXML(String url, Map<String, String> headers, String xml, AsyncHttpResponseHandler handler) {
        send("POST", url, headers, "text/xml; charset=utf-8", xml, handler, TIMEOUT, false);
    }

    public void postJSON(String url, Map<String, String> headers, JSONObject json, AsyncHttpResponseHandler handler) {
        // json.toString() runs on the calling thread before anything is queued, so a null json
        // throws here instead of reaching the handler.
        send("POST", url, headers, "application/json", json.toString(), handler, TIMEOUT, false);
    }

    public void put(String url, AsyncHttpResponseHandler handler) {
        // As in post, the empty body makes the PUT carry a zero-length body.
        send("PUT", url, null, null, "", handler, TIMEOUT, false);
    }

    public void putJSON(String url, Map<String, String> headers, JSONObject json, AsyncHttpResponseHandler handler,
                        boolean trustAll) {
        send("PUT", url, headers, "application/json", json.toString(), handler, TIMEOUT, trustAll);
    }

    public void delete(String url, AsyncHttpResponseHandler handler) {
        // A null body means no output stream is opened.
        send("DELETE", url, null, null, null, handler, TIMEOUT, false);
    }

    /**
     * Joins entries as key=value with '&', each side URL-encoded as UTF-8, in the map's iteration
     * order; a null value becomes the text "null" through String.valueOf.
     */
    private static String encode(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // The platform always supports UTF-8, so this should not happen; rethrowing unchecked
            // spares callers a checked exception.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    /**
     * A body of null sends none; a content type in headers wins over the given one.
     */
    private void send(final String method, final String url, final Map<String, String> headers,
                      final String contentType, final String body, final AsyncHttpResponseHandler handler,
                      final int timeout, final boolean trustAll) {
        // Everything from opening the connection to reading the body runs off the calling thread,
        // so send returns at once.
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                // These defaults reach the handler when the request fails before any response:
                // status 0, no headers and an empty body, never null.
                int status = 0;
                Header[] responseHeaders = new Header[0];
                byte[] responseBody = new byte[0];
                Throwable error = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Only https connections are changed; for an http URL trustAll has no effect.
                    if (trustAll && connection instanceof HttpsURLConnection) {
                        trustAll((HttpsURLConnection) connection);
                    }
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    if (contentType != null) {
                        connection.setRequestProperty("Content-Type", contentType);
                    }
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // setDoOutput must come before getOutputStream; the try-with-resources closes
                    // the stream so the request is complete before the response code is read.
                    if (body != null) {
                        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                        connection.setDoOutput(true);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(bytes);
                        }
                    }
                    // If this throws, status stays 0, which handlers read as "no response".
                    status = connection.getResponseCode();
                    responseHeaders = headersOf(connection);
                    // For 4xx and 5xx the body comes from the error stream, which may be null;
                    // readAll turns that into an empty body.
                    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    responseBody = readAll(in);
                    // Any status outside 200..299 becomes an error, so a 304 or a 404 goes to
                    // onFailure with its status, headers and body.
                    if (status < 200 || status >= 300) {
                        error = new IOException("HTTP " + status + " " + connection.getResponseMessage());
                    }
                } catch (IOException | RuntimeException e) {
                    // RuntimeExceptions are caught too, so the handler is still told. Status and
                    // headers keep what was read before the failure: a body read failing after a
                    // 200 reaches onFailure with status 200.
                    error = e;
                } finally {
                    if (connection != null) {
                        // Runs in finally so the connection is released whether or not the request
                        // worked.
                        connection.disconnect();
                    }
                }
                Logger.v(LOG_TAG, method + " " + url + " -> " + (error == null ? status : error.toString()));
                // Reached once at the end of run, so each request calls exactly one of the
                // handler's two methods.
                deliver(handler, status, responseHeaders, responseBody, error);
            }
        });
    }

    private static void deliver(final AsyncHttpResponseHandler handler, final int status, final Header[] headers,
                                final byte[] body, final Throwable error) {
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                // Only the error decides the branch; the status is passed through unchanged either
                // way.
                if (error == null) {
                    handler.onSuccess(status, headers, body);
                } else {
                    handler.onFailure(status, headers, body, error);
                }
            }
        });
    }

    /**
     * Flattens the header map into one Header per value, so a field with two values, such as two
     * Set-Cookie lines, yields two Headers of the same name.
     */
    private static Header[] headersOf(HttpURLConnection connection) {
        List<Header> headers = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // the null key holds the status line
            if (field.getKey() != null) {
                for (String value : field.getValue()) {
                    headers.add(new Header(field.getKey(), value));
                }
            }
        }
        return headers.toArray(new Header[0]);
    }

    /**
     * Reads to end of stream and closes it; a null stream gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Replaces the socket factory with a TLS context built from CertificateUtils' default trust
     * managers, and turns a setup failure into an IOException so send reports it through
     * onFailure.
     */
    private static void trustAll(HttpsURLConnection connection) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, CertificateUtils.INSTANCE.getDefaultTrustManagers(), null);
            connection.setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // This verifier returns true for every host name, so a certificate naming another host or
        // none passes the host check.
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }
}
