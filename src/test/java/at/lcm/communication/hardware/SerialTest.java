/*
 * Tests Serial through a pseudo-terminal that socat creates at the path named by
 * gnu.io.rxtx.SerialPorts and connects to cat, so every byte written is read back. All tests share
 * one socat process, started before the first test and destroyed after the last.
 */
package at.lcm.communication.hardware;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against a pseudo-terminal from socat that echoes, named by gnu.io.rxtx.SerialPorts. */
class SerialTest {

	private static final String PORT = System.getProperty("gnu.io.rxtx.SerialPorts");
	private static Process socat;

	@BeforeAll
	static void startEcho() throws Exception {
		// raw and echo=0 keep the terminal from translating bytes or echoing them a second time.
		socat = new ProcessBuilder("socat", "PTY,raw,echo=0,link=" + PORT, "EXEC:cat").inheritIO().start();
		long end = System.currentTimeMillis() + 5000;
		// socat creates the link in the background, so this waits up to 5 s for the path to exist.
		while (!Files.exists(Path.of(PORT)) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	@AfterAll
	static void stopEcho() {
		socat.destroy();
	}

	@Test
	void listsThePort() {
		assertTrue(Arrays.asList(Serial.getPortNames()).contains(PORT));
		assertEquals(Serial.getPortNames().length, Serial.getPortNumbers().length);
	}

	@Test
	void sendsAndReceivesUntilSilence() throws Exception {
		Serial serial = new Serial(9600, 8, Serial.PARITY_NONE, 1, PORT, Serial.FLOWCONTROL_NONE);
		serial.fopen();
		try {
			// Only the low eight bits are sent, so 0x1FF comes back as 255.
			serial.fwrite(new int[] { 0x41, 0x42, 0x1FF });
			assertArrayEquals(new int[] { 65, 66 }, serial.fread(2));
			assertEquals(255, serial.fread());

			serial.fwrite(0x43);
			// fread(0) returns whatever arrives, here just the echoed 67.
			assertArrayEquals(new int[] { 67 }, serial.fread(0));

			serial.setTimeOut(200);
			assertEquals(0, serial.getRxAvailable());
			assertEquals("TimeOut", assertThrows(IOException.class, () -> serial.fread(1)).getMessage());
		} finally {
			serial.fclose();
		}
	}

	@Test
	void releasesThePortWhenSettingsFail() throws Exception {
		// Parity 9 makes the open fail with Other error. The port then opens again, so the failed
		// open released it.
		assertEquals("Other error", assertThrows(IOException.class, new Serial(9600, 8, 9, 1, PORT)::fopen).getMessage());
		Serial serial = new Serial(9600, 8, Serial.PARITY_NONE, 1, PORT);
		serial.fopen();
		serial.fclose();
	}

	@Test
	void refusesAMissingPort() throws Exception {
		Serial serial = new Serial(9600, 8, Serial.PARITY_NONE, 1, "/dev/ttyMissing");
		assertEquals("Port '/dev/ttyMissing' does not exist on this system",
				assertThrows(IOException.class, serial::fopen).getMessage());
	}
}
