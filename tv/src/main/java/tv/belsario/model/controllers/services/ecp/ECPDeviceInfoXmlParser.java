/*
 * SAX handler that copies a handful of text values from a device-info response into the
 * SSDPServiceInstance given at construction. startElement remembers the current element name and
 * characters() uses it to pick the target field, so the two calls depend on the parser invoking
 * them in document order.
 */
package tv.belsario.model.controllers.services.ecp;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import tv.belsario.model.types.services.SSDPServiceInstance;

public class ECPDeviceInfoXmlParser extends DefaultHandler {

    /*
     *
<?xml version="1.0" encoding="UTF-8" ?>
<device-info>
  <udn>YOUR_UDN</udn>
  <serial-number>YOUR_SERIaL-NUMBER</serial-number>
  <device-id>YOUR_DEVICE_ID</device-id>
  <vendor-name>YOUR_VENDOR_NAME</vendor-name>
  <model-name>YOUR_MODEL_NAME</model-name>
  <model-number>YOUR_MODEL_NUMBER</model-number>
  <wifi-mac>YOUR_WIFI_MAC</wifi-mac>
  <ethernet-mac>YOUR_ETHERNET_MAC</ethernet-mac>
  <network-type>dhcp</network-type>
  <user-device-name>User Device Name</user-device-name>
  ...
  <power-mode>PowerOn</power-mode>
  ...
  <advertising-id>YOUR_ADVERTISING_ID</advertising-id>
  <network-name>YOUR_NETWORK_NAME</network-name>
  <country-code>RU</country-code>
  <is-tv>false</is-tv>
  <time-zone>Asia/Yekaterinburg</time-zone>
  ...
</device-info>
     *
     */

    public SSDPServiceInstance ecp;
    /**
     * Rebuilt on every characters() call, so it holds only the latest chunk.
     */
    public StringBuffer strBuf;
    /**
     * Name of the most recently opened element; it is not reset when an element closes.
     */
    public String nodeName;


    public ECPDeviceInfoXmlParser(SSDPServiceInstance inSSDPServiceInstance) {
        ecp = inSSDPServiceInstance;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        if(!TextUtils.isEmpty(qName)) {
            // qName is preferred; localName is the fallback when qName is empty, and if both are
            // empty the previous name is kept.
            nodeName = qName;
        }
        else if (!TextUtils.isEmpty(localName)){
            nodeName = localName;
        }
    }


    @Override
    public void characters(char[] ch, int start, int length)  {
        strBuf = new StringBuffer();
        if(length > 0){
            strBuf.append(ch, start, length);
        }
        String token = strBuf.toString().trim();
        // Whitespace-only text, such as the indentation between tags, trims to empty and is
        // skipped.
        if (token.length() > 0) {
            // Only these five element names are stored; model-name, power-mode and every other
            // element fall through with no effect.
            switch (nodeName) {
                case "wifi-mac":
                    ecp.mWifiMac = token;
                    break;
                case "serial-number":
                    ecp.mSerialNumber = token;
                    break;
                case "ethernet-mac":
                    ecp.mEthMac = token;
                    break;
                case "network-name":
                    ecp.mWifiSSID = token;
                    break;
                case "advertising-id":
                    ecp.mIdfa = token;
                    break;
            }
        }
    }

}
