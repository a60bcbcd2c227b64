/*
 * Tests that each link type saves its settings with obj2xml and loads them back with xml2obj. It
 * also checks that toString summaries show the settings, and how CanMessage converts frame bytes.
 * A round trip writes XML from a link with non-default settings, reads it into a link built with
 * defaults, and compares the XML both links write.
 */
package at.lcm.communication.hardware;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMode;

/** Settings saved and loaded as XML, settings summaries and frame values. */
class SettingsTest {

	/**
	 * Summaries end each line with the platform line separator.
	 */
	private static final String EOL = System.getProperty("line.separator");

	private static String toXml(HwInterface link) throws Exception {
		StringWriter out = new StringWriter();
		XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		link.obj2xml(xmlWriter);
		// Flushes so that buffered output reaches the StringWriter before it is read.
		xmlWriter.flush();
		return out.toString();
	}

	/** Loads the settings into a fresh link and checks that it saves the same settings. */
	private static void assertRestored(HwInterface saved, HwInterface fresh) throws Exception {
		String xml = toXml(saved);
		// The object attribute must be the simple class name, since Example prefixes it with the
		// package name to load the class.
		assertTrue(xml.startsWith("<HwInterface object=\"" + saved.getClass().getSimpleName() + "\""), xml);
		XMLStreamReader xmlReader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
		// Moves to the start tag, where xml2obj expects the reader to stand.
		xmlReader.nextTag();
		fresh.xml2obj(xmlReader);
		// Equal XML means every saved setting reached the fresh link.
		assertEquals(xml, toXml(fresh));
	}

	@Test
	void xmlRestoresEachLink() throws Exception {
		assertRestored(new Serial(19200, 7, Serial.PARITY_EVEN, 2, "/dev/ttyS3", Serial.FLOWCONTROL_CTSRTS), new Serial());
		assertRestored(new USB(9600, 7, USB.PARITY_ODD, 2, 3), new USB());
		assertRestored(new TCPIP("localhost", 5000), new TCPIP());
		assertRestored(new PCAN(TPCANHandle.PCAN_USBBUS1, TPCANBaudrate.PCAN_BAUD_250K, TPCANMode.PCAN_MODE_STANDARD, 0x123, 0x456),
				new PCAN());
	}

	@Test
	void summariesShowTheSettings() throws Exception {
		String serial = new Serial(19200, 7, Serial.PARITY_EVEN, 2, "/dev/ttyS3").toString();
		// Parity shows as its number: even is 2 here, and odd is 1 for USB below.
		assertTrue(serial.contains("Baudrate: 19200" + EOL + "Databits: 7" + EOL + "Parity:   2" + EOL
				+ "Stopbits: 2" + EOL + "Port:     /dev/ttyS3" + EOL), serial);

		String usb = new USB(9600, 7, USB.PARITY_ODD, 2, 3).toString();
		assertTrue(usb.contains("Baudrate: 9600" + EOL + "Databits: 7" + EOL + "Parity:   1" + EOL
				+ "Stopbits: 2" + EOL + "Port:     3" + EOL), usb);

		String pcan = new PCAN(TPCANHandle.PCAN_USBBUS1, TPCANBaudrate.PCAN_BAUD_250K, TPCANMode.PCAN_MODE_STANDARD, 0x123, 0x456)
				.toString();
		// The fourth constructor argument is the receive identifier and the fifth the transmit
		// one, so 0x123 prints as Rx-ID and 0x456 as Tx-ID.
		assertTrue(pcan.endsWith("Baudrate: 250K" + EOL + "Mode:     Standard" + EOL + "Tx-ID:    0x456" + EOL
				+ "Rx-ID:    0x123" + EOL), pcan);
	}

	@Test
	void frameValuesRunFrom0To255() {
		// getData reads bytes as 0 to 255 (0xF0 is 240), getSignedData keeps the signed byte
		// (-16), and toString prints lowercase hex without padding.
		CanMessage msg = new CanMessage(0x10, new byte[] { (byte) 0xF0, 0x01 });
		assertArrayEquals(new short[] { 240, 1 }, msg.getData());
		assertArrayEquals(new byte[] { -16, 1 }, msg.getSignedData());
		assertTrue(msg.toString().contains("0xf0 0x1"), msg.toString());
	}
}
