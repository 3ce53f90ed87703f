package tv.belsario.utils.Async;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Feeds a successful body to a (namespace-aware) SAX handler, then calls onSuccess; a parse error
 * becomes onFailure. A handler that has read what it needs may stop the parse by throwing
 * SAXParserSuccessInterruptionException, which counts as success.
 */
public abstract class AsyncXMLHttpResponseHandler<T extends DefaultHandler> extends AsyncHttpResponseHandler {

    public static class SAXParserSuccessInterruptionException extends SAXException {
    }

    private final T mSaxHandler;

    public AsyncXMLHttpResponseHandler(T saxHandler) {
        mSaxHandler = saxHandler;
    }

    public abstract void onSuccess(int statusCode, Header[] headers);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable error);

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new ByteArrayInputStream(responseBody)), mSaxHandler);
        } catch (SAXParserSuccessInterruptionException e) {
            // the handler has what it needs
        } catch (Exception e) {
            onFailure(statusCode, headers, e);
            return;
        }
        onSuccess(statusCode, headers);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, headers, error);
    }
}
