/*
 * Tests USB against jd2xx device handles whose output loops back to their input, with the device
 * count taken from the jd2xx.devices property. A device held by one handle cannot be opened again
 * until it is closed, so every test closes what it opens.
 */
package at.lcm.communication.hardware;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Runs against the jd2xx stand-in, whose device sends back what it gets. */
class USBTest {

	@Test
	void countsTheConnectedDevices() {
		// Cleared in finally so other tests see the default of one device.
		System.setProperty("jd2xx.devices", "3");
		try {
			assertEquals(3, USB.getConnectedDevices());
		} finally {
			System.clearProperty("jd2xx.devices");
		}
	}

	@Test
	void sendsAndReceives() throws Exception {
		USB usb = new USB(9600, 8, USB.PARITY_NONE, 1, 0);
		usb.fopen();
		try {
			// Writes keep only the low eight bits, so 0x1FF returns as 255; four bytes wait.
			usb.fwrite(new int[] { 1, 2, 0x1FF });
			usb.fwrite(4);
			assertEquals(4, usb.getRxAvailable());
			assertArrayEquals(new int[] { 1, 2, 255 }, usb.fread(3));
			assertEquals(4, usb.fread());
			assertFalse(usb.isRxAvailable());

			// Unlike Serial and TCPIP, fread(0) is refused.
			assertThrows(IllegalArgumentException.class, () -> usb.fread(0));
			usb.setTimeOut(100);
			// With nothing waiting, the read fails after 100 ms with TimeOut; the 1 s limit guards
			// against a hang.
			assertTimeoutPreemptively(Duration.ofSeconds(1),
					() -> assertEquals("TimeOut", assertThrows(IOException.class, usb::fread).getMessage()));

			// The loopback queue has no limit, so all 40000 bytes wait.
			usb.fwrite(new int[40000]);
			assertEquals(40000, usb.getRxAvailable());
		} finally {
			usb.fclose();
		}
	}

	@Test
	void refusesInvalidSettingsAtOpen() throws Exception {
		// Invalid data bits, stop bits and parity pass the constructor and are refused only at
		// fopen.
		assertEquals("Invalid data bits value",
				assertThrows(IllegalArgumentException.class, new USB(9600, 9, 0, 1, 0)::fopen).getMessage());
		assertEquals("Invalid stop bits value",
				assertThrows(IllegalArgumentException.class, new USB(9600, 8, 0, 3, 0)::fopen).getMessage());
		assertEquals("Invalid parity value",
				assertThrows(IllegalArgumentException.class, new USB(9600, 8, 5, 1, 0)::fopen).getMessage());

		// Each failed open released the device.
		USB usb = new USB();
		usb.fopen();
		usb.fclose();
	}
}
