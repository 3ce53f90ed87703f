package tv.belsario.model.discovery.scanners.ssdp;

import androidx.annotation.VisibleForTesting;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Logger;

/**
 * SSDPXMLParser -- XML parser for device information from SSDP
 *
 */
public class SSDPXMLParser extends DefaultHandler {

    public static String LOG_TAG = "SSDPXMLParser";

    public SSDPServiceInstance mServiceInstance;
    public boolean mInDeviceNode = false;

    private int mDeviceDepth = 0;

    private final StringBuilder mTextBuffer = new StringBuilder();

    @VisibleForTesting
    public String mLastTagName = null;

    @VisibleForTesting
    public String mSonyDIALEX_DeviceID;

    @VisibleForTesting
    public String mSonyDIALEX_DeviceType;

    @VisibleForTesting
    public String mProductCap;

    /**
     * Parsed fields are written into the given instance in place. "UNKNOWN" marks an element not
     * seen; a device that actually reports "unknown" is treated the same way by checkSonyType.
     */
    public SSDPXMLParser(SSDPServiceInstance serviceInstance) {
        mServiceInstance = serviceInstance;
        mSonyDIALEX_DeviceID = "UNKNOWN";
        mSonyDIALEX_DeviceType = "UNKNOWN";
        mProductCap = "UNKNOWN";
    }

    public SSDPServiceInstance getServiceInstance() {
        return mServiceInstance;
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

        // localName is empty unless the SAX parser is namespace-aware, and with an empty name no
        // element matches.
        mLastTagName = localName;
        mTextBuffer.setLength(0);

        // Only the root device sets this; embedded devices inside deviceList are skipped so
        // their fields do not overwrite the root device's fields.
        if (localName.equalsIgnoreCase("device")) {
            mDeviceDepth++;
            mInDeviceNode = (mDeviceDepth == 1);
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // The checks run at the end of the root device element. The end of an embedded device
        // restores the flag, so root fields that come after deviceList are still captured.
        if (localName.equalsIgnoreCase("device")) {
            if (mDeviceDepth > 0)
                mDeviceDepth--;
            mInDeviceNode = (mDeviceDepth == 1);

            if (mDeviceDepth == 0) {
                this.checkServiceUniqueID();
                this.checkSamsungType();
                this.checkSonyType();
            }
        }

        //
        // No need to keep processing if we've reached the end of any node.
        // If a match is reached, the above check for the device node triggers,
        // so anything below the device node is of no interest.
        //
        mLastTagName = null;
        mTextBuffer.setLength(0);

    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        if (!mInDeviceNode || mLastTagName == null)
            return;

        // SAX may split one text node over several calls. Chunks are collected so the field holds
        // the whole text, and values are not trimmed.
        mTextBuffer.append(ch, start, length);
        String strValue = mTextBuffer.toString();
        if (mLastTagName.equalsIgnoreCase("deviceType")) {
            mServiceInstance.mDeviceServiceType = strValue;
        } else if (mLastTagName.equalsIgnoreCase("manufacturer")) {
            mServiceInstance.mManufacturer = strValue;
        } else if (mLastTagName.equalsIgnoreCase("modelName")) {
            mServiceInstance.mModelName = strValue;
        } else if (mLastTagName.equalsIgnoreCase("modelNumber")) {
            mServiceInstance.mModelNumber = strValue;
        } else if (mLastTagName.equalsIgnoreCase("modelDescription")) {
            mServiceInstance.mModelDescription = strValue;
        } else if (mLastTagName.equalsIgnoreCase("friendlyName")) {
            mServiceInstance.mFriendlyName = strValue;
        } else if (mLastTagName.equalsIgnoreCase("UDN")) {
            mServiceInstance.mDeviceID = strValue;
        } else if (mLastTagName.equalsIgnoreCase("serialNumber")) {
            mServiceInstance.mSerialNumber = strValue;
        } else if (mLastTagName.equalsIgnoreCase("ProductCap")) {
            mProductCap = strValue;
        } else if (mLastTagName.equalsIgnoreCase("X_DIALEX_DeviceID")) {
            mSonyDIALEX_DeviceID = strValue;
        } else if (mLastTagName.equalsIgnoreCase("X_DIALEX_DeviceType")) {
            mSonyDIALEX_DeviceType = strValue;
        }

    }

    /**
     * Several manufacturers advertise uid (uniqueServiceName) as USN, as defined
     * by uPnP UDA
     */
    @VisibleForTesting
    public void checkServiceUniqueID() {

        // mManufacturer must be non-null when a device element ends. The short USN is not applied
        // when getShortUSN returns "NONE".
        if (mServiceInstance.mManufacturer.toLowerCase().contains("vizio") ||
                (mServiceInstance.mManufacturer.toLowerCase().contains("amazon"))) {

            String sShortUSN = mServiceInstance.getShortUSN();
            if (!sShortUSN.equalsIgnoreCase("NONE")) {
                mServiceInstance.mUSN = sShortUSN;
                mServiceInstance.mBelsarioUniqueID = sShortUSN;
            }
        }

    }

    /*
     * Retrieve the type from Samsung TVs
     */
    @VisibleForTesting
    public void checkSamsungType() {

        if (mServiceInstance.mManufacturer.toLowerCase().contains("samsung")) {
            // With no ProductCap element the default "UNKNOWN" is used, which gives Orsay.
            if (mProductCap.toLowerCase().contains("tizen")) {
                mServiceInstance.mModelDetails = "Samsung Tizen TV";
            } else {
                mServiceInstance.mModelDetails = "Samsung Orsay TV";
            }

        }

    }

    /*
     * For Sony devices, currently we have two specific needs
     *   - configure belsarioUniqueID using data from XML
     *   - configure model details
     */
    @VisibleForTesting
    public void checkSonyType() {

        // Logs at every device end, whatever the manufacturer.
        Logger.i(LOG_TAG, String.format("FN=%s manufacturer=%s serviceURL=%s SonyDialEX_DIAL=%s SonyDialEX_DeviceType=%s",
                new Object[]{mServiceInstance.mFriendlyName,
                        mServiceInstance.mManufacturer,
                        mServiceInstance.mXMLURL,
                        mSonyDIALEX_DeviceID,
                        mSonyDIALEX_DeviceType}));

        if (mServiceInstance.mManufacturer.toLowerCase().contains("sony")) {
            // The unique ID and model details change only when the device type is BDP_DIAL and an
            // X_DIALEX_DeviceID was seen.
            if (mSonyDIALEX_DeviceType.equalsIgnoreCase("BDP_DIAL")) {
                if (!mSonyDIALEX_DeviceID.equalsIgnoreCase("UNKNOWN")) {
                    Logger.i(LOG_TAG, "Updating belsarioUniqueID for Sony BDP device to " + mSonyDIALEX_DeviceID);
                    mServiceInstance.mBelsarioUniqueID = mSonyDIALEX_DeviceID;
                    mServiceInstance.mModelDetails = "Sony Blu-ray Player";
                }
            }
        }

    }

    public String getLastTagName() {
        return mLastTagName;
    }

    public void setLastTagName(String lastTagName) {
        this.mLastTagName = lastTagName;
    }

    public String getSonyDIALEX_DeviceID() {
        return mSonyDIALEX_DeviceID;
    }

    public void setSonyDIALEX_DeviceID(String sonyDIALEX_DeviceID) {
        this.mSonyDIALEX_DeviceID = sonyDIALEX_DeviceID;
    }

    public String getSonyDIALEX_DeviceType() {
        return mSonyDIALEX_DeviceType;
    }

    public void setSonyDIALEX_DeviceType(String sonyDIALEX_DeviceType) {
        this.mSonyDIALEX_DeviceType = sonyDIALEX_DeviceType;
    }

    public String getProductCap() {
        return mProductCap;
    }

    public void setProductCap(String productCap) {
        this.mProductCap = productCap;
    }

}
