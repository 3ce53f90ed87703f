/*
 * SAX handler that reads a DIAL app status document and keeps what GetAppStatus needs. It gathers
 * the text of the name and state elements, sets mFound when the name matches the expected app name
 * ignoring case, and turns the state text into an AppState. For an installable state it also keeps
 * the URL after "=". Parsing stops at the end of the state element by throwing a success
 * interruption, so a name element that comes after the state is never read.
 */
package tv.belsario.model.controllers.services.dial;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.Locale;

import tv.belsario.model.controllers.services.common.AppState;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Logger;

public class DIALGetResponseParser extends DefaultHandler {
    public static String LOG_TAG = DIALGetResponseParser.class.getName();

    public String mDialName;
    /**
     * Becomes true only if a name element matching mDialName ends before the state element ends.
     */
    public Boolean mFound;
    public AppState mDialAppState;
    public String mDialInstallURI;
    /**
     * Text can arrive in several characters() calls, so the element text is collected here until
     * its end tag.
     */
    public StringBuilder mNameChars;
    public StringBuilder mStateChars;
    public boolean mParsingName;
    public boolean mParsingState;

    public DIALGetResponseParser(String dialName) {
        mFound = false;
        mDialAppState = AppState.INVALID;
        mDialInstallURI = null;
        mParsingName = false;
        mParsingState = false;
        mDialName = dialName;
        mNameChars = new StringBuilder();
        mStateChars = new StringBuilder();
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes attrs) throws SAXException {
        // Tests both the local and the qualified name, since a SAX parser fills one or the other
        // depending on whether namespaces are turned on.
        if ((!TextUtils.isEmpty(localName) && localName.equalsIgnoreCase("name"))
                || (!TextUtils.isEmpty(qName) && qName.equalsIgnoreCase("name"))) {
            mParsingName = true;
            return;
        }

        if ((!TextUtils.isEmpty(localName) && localName.equalsIgnoreCase("state"))
                || (!TextUtils.isEmpty(qName) && qName.equalsIgnoreCase("state"))) {
            mParsingState = true;
            return;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        if ((!TextUtils.isEmpty(localName) && localName.equalsIgnoreCase("name"))
                || (!TextUtils.isEmpty(qName) && qName.equalsIgnoreCase("name"))) {
            if (mParsingName) {
                mParsingName = false;
                Logger.v(LOG_TAG, "Name = " + mNameChars.toString());
                // The comparison ignores case, so a name of "myapp" matches an expected "MyApp".
                if (mNameChars.toString().equalsIgnoreCase(mDialName)) {
                    mFound = true;
                }
                return;
            }
        }
        // The exception is thrown at any state end tag, even when no state text was being
        // collected, so the parse always stops at the first state element.
        if ((!TextUtils.isEmpty(localName) && localName.equalsIgnoreCase("state"))
                || (!TextUtils.isEmpty(qName) && qName.equalsIgnoreCase("state"))) {
            if (mParsingState) {
                mParsingState = false;
                mDialAppState = getState(mStateChars.toString());
                Logger.v(LOG_TAG, "State = " + mStateChars.toString() + " " + mDialAppState.toString());
            }
            // The state is all that is needed, so stop parsing here
            throw new AsyncXMLHttpResponseHandler.SAXParserSuccessInterruptionException();
        }

    }

    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException {
        // Only text inside the name or state element is kept; the two flags are never both true at
        // once.
        if (mParsingName) {
            mNameChars.append(ch, start, length);
        } else if (mParsingState) {
            mStateChars.append(ch, start, length);
        }
    }

    public AppState getState(String state) {
        // Split only at the first '=' so an install URL containing '=' stays whole
        String[] parts = state.split("=", 2);
        // Example: "running" becomes RUNNING. Text that names no AppState makes valueOf throw
        // IllegalArgumentException.
        AppState appState = AppState.valueOf(parts[0].toUpperCase(Locale.ROOT));
        // Example: "installable=A=B" splits into "installable" and "A=B", so the state is
        // INSTALLABLE and the install URI is "A=B".
        if ((appState == AppState.INSTALLABLE) && (parts[1] != null)) {
            mDialInstallURI = parts[1];
        }
        return appState;
    }
}
