/*
 * Feeds SSDPXMLParser a UPnP device description whose root device contains an embedded device in
 * its deviceList. It checks that the service keeps the root device's values.
 */
package tv.belsario.model.discovery.scanners.ssdp;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.model.types.services.SSDPServiceInstance;

@RunWith(RobolectricTestRunner.class)
public class SSDPXMLParserTest {

    @Test
    public void aDescriptionWithAnEmbeddedDeviceGivesTheRootDevicesFields() throws Exception {
        // The embedded device has its own friendlyName, manufacturer and UDN, and the root's
        // modelNumber comes after the deviceList. The assertions therefore check that the inner
        // values are not taken and that a root field after the nested block is still read.
        String xml = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>Living Room TV</friendlyName><manufacturer>Sony Corporation</manufacturer>"
                + "<modelName>KD-55X80J</modelName><UDN>uuid:tv-1</UDN><deviceList><device>"
                + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>"
                + "<friendlyName>Living Room TV Remote</friendlyName><manufacturer>Sony</manufacturer>"
                + "<UDN>uuid:tv-1-remote</UDN></device></deviceList>"
                + "<modelNumber>KD-55X80J</modelNumber></device></root>";
        SSDPServiceInstance service = new SSDPServiceInstance();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // As AsyncXMLHttpResponseHandler parses a device description.
        factory.setNamespaceAware(true);
        // Encoded as UTF-8, the encoding that applies when the XML declaration names none.
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), new SSDPXMLParser(service));

        assertEquals("Living Room TV", service.mFriendlyName);
        assertEquals("Sony Corporation", service.mManufacturer);
        assertEquals("uuid:tv-1", service.mDeviceID);
        assertEquals("KD-55X80J", service.mModelNumber);
    }
}
