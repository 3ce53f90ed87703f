package tv.belsario.model.controllers.services.ecp;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;

/**
 * SAX handler for the ECP query/apps answer (<apps><app id="12345" ...>Name</app>...</apps>):
 * mFound tells whether an app with the given id is installed.
 */
public class ECPAppListParser extends DefaultHandler {

    public String mECPAppId;
    public boolean mFound;

    public ECPAppListParser(String ecpAppId) {
        mECPAppId = ecpAppId;
        mFound = false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        String name = TextUtils.isEmpty(localName) ? qName : localName;
        if ("app".equals(name) && mECPAppId.equals(attributes.getValue("id"))) {
            mFound = true;
            // the rest of the list is not needed
            throw new AsyncXMLHttpResponseHandler.SAXParserSuccessInterruptionException();
        }
    }
}
