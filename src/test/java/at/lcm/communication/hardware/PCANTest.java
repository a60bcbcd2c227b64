/*
 * Tests PCAN links on one shared in-JVM CAN bus. Before each test, pcan and peer open on the same
 * channel, and peer takes pcan's transmit identifier as its receive identifier, so frames pcan
 * sends on its own identifier reach peer. A written frame is queued only by the other bus members
 * whose filter lets it through, so pcan never receives its own frames. Tests read either whole
 * frames with getNextMessage or a byte stream with fread. Each test closes both links afterwards.
 */
package at.lcm.communication.hardware;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMode;

/** Two peers on one channel of the PCAN-Basic stand-in's bus, rxId and txId swapped. */
class PCANTest {

	private PCAN pcan, peer;

	@BeforeEach
	void open() throws Exception {
		pcan = new PCAN();
		peer = new PCAN(TPCANHandle.PCAN_USBBUS1, TPCANBaudrate.PCAN_BAUD_125K, TPCANMode.PCAN_MODE_STANDARD,
				pcan.getTxId(), pcan.getRxId());
		pcan.fopen();
		peer.fopen();
	}

	@AfterEach
	void close() {
		pcan.fclose();
		peer.fclose();
	}

	/**
	 * Returns n consecutive values starting at from; count(240, 16) gives 240 to 255.
	 */
	private static int[] count(int from, int n) {
		int[] data = new int[n];
		for (int i = 0; i < n; i++) {
			data[i] = from + i;
		}
		return data;
	}

	/**
	 * Discards every frame waiting at peer and returns how many there were, 0 when none waits.
	 */
	private int drain() {
		int n = 0;
		while (peer.getNextMessage() != null) {
			n++;
		}
		return n;
	}

	@Test
	void streamsBytesInFramesOfEight() throws Exception {
		// Twenty bytes leave as frames of at most eight bytes: 8, 8 and 4.
		pcan.fwrite(count(0, 20));
		assertEquals(8, peer.getNextMessage().getSize());
		assertEquals(8, peer.getNextMessage().getSize());
		assertEquals(4, peer.getNextMessage().getSize());

		pcan.fwrite(count(240, 16));
		pcan.fwrite(count(0, 4));
		// fread ignores frame boundaries. The 16 bytes arrive as frames 240-247 and 248-255.
		// Reading 10 leaves 250-255 buffered, reading 3 more leaves 253-255, and the 7-byte read
		// finishes with 0-3 from the next frame.
		assertArrayEquals(count(240, 10), peer.fread(10));
		assertArrayEquals(count(250, 3), peer.fread(3));
		assertArrayEquals(new int[] { 253, 254, 255, 0, 1, 2, 3 }, peer.fread(7));

		peer.setTimeOut(200);
		// With a 200 ms timeout and nothing waiting, a single-byte read fails with the message
		// Timeout, and a count of 0 is refused outright.
		assertEquals("Timeout", assertThrows(IOException.class, peer::fread).getMessage());
		assertThrows(IllegalArgumentException.class, () -> peer.fread(0));

		// Bytes of a read that timed out are kept for the next one, here more than a byte can count.
		pcan.fwrite(count(0, 200));
		// The 200 bytes arrive as 25 frames. The 300-byte read times out, yet the next read still
		// returns the bytes in order from 0.
		assertThrows(IOException.class, () -> peer.fread(300));
		assertArrayEquals(count(0, 150), peer.fread(150));
	}

	@Test
	void refusesAChannelWithoutAdapter() throws Exception {
		PCAN absent = new PCAN();
		// With zero channels configured, channel 0 has no adapter and the open fails. Clearing the
		// property in finally gives later tests one channel again. The same object then opens, so
		// the failed open held nothing.
		System.setProperty("pcan.channels", "0");
		try {
			assertThrows(IOException.class, absent::fopen);
		} finally {
			System.clearProperty("pcan.channels");
		}
		absent.fopen();
		absent.fclose();
	}

	@Test
	void filtersFramesByIdentifier() throws Exception {
		// peer's filter passes only its receive identifier at first, so 0x123 is dropped until
		// addFilter admits it; 0xF2 comes back as 242, not as a negative value.
		pcan.fwrite(0x123, new int[] { 1, 2 });
		assertNull(peer.getNextMessage());

		peer.addFilter(0x123);
		pcan.fwrite(0x123, new int[] { 1, 0xF2 });
		CanMessage msg = peer.getNextMessage();
		assertEquals(0x123, msg.getId());
		assertArrayEquals(new short[] { 1, 0xF2 }, msg.getData());

		// Setting the receive identifier replaces the filter: neither the old identifier nor the
		// added 0x123 gets through afterwards, only 0x124.
		peer.setRxId(0x124);
		pcan.fwrite(new int[] { 1 });
		pcan.fwrite(0x123, new int[] { 1 });
		assertNull(peer.getNextMessage());
		pcan.fwrite(0x124, new int[] { 1 });
		assertEquals(0x124, peer.getNextMessage().getId());

		peer.clearFilter();
		// After clearFilter, any identifier gets through.
		pcan.fwrite(0x555, new int[] { 1 });
		assertEquals(0x555, peer.getNextMessage().getId());
	}

	@Test
	void sendsTimedMessagesUntilStopped() throws Exception {
		// Starting an identifier that has no timed message set fails.
		assertThrows(Exception.class, () -> pcan.startTimedMessage(0x200));
		peer.addFilter(0x200);
		pcan.setTimedMessage(0x200, new short[] { 7 }, 20, false);

		pcan.startTimedMessage(0x200);
		Thread.sleep(200);
		// Frames still in flight get 100 ms to arrive before counting. Running 200 ms at interval
		// 20 must give at least three frames, and none may follow once stopped.
		pcan.stopTimedMessage(0x200);
		Thread.sleep(100);
		assertTrue(drain() >= 3);
		Thread.sleep(100);
		assertEquals(0, drain());

		pcan.startTimedMessage(0x200);
		Thread.sleep(100);
		// Closing the link also stops its timed message: the frames sent before the close are
		// drained, and then none arrive.
		pcan.fclose();
		Thread.sleep(100);
		drain();
		Thread.sleep(100);
		assertEquals(0, drain());
	}

	@Test
	void restartedOrReplacedTimedMessageLeavesOneSender() throws Exception {
		peer.addFilter(0x200);
		pcan.setTimedMessage(0x200, new short[] { 7 }, 100, false);
		pcan.startTimedMessage(0x200);
		Thread.sleep(20);
		pcan.stopTimedMessage(0x200);
		pcan.startTimedMessage(0x200);
		Thread.sleep(150);
		// Replacing the message while it runs, after a stop and restart, must leave no sender
		// behind: once the frames sent so far are drained, nothing more arrives in the next 250
		// ms.
		pcan.setTimedMessage(0x200, new short[] { 8 }, 100, false);
		Thread.sleep(250);
		drain();
		Thread.sleep(250);
		assertEquals(0, drain());
	}

	@Test
	void controlCollectsFramesPerIdentifier() throws Exception {
		// PCANControl buffers frames per identifier; clearFilter lets it receive every identifier
		// pcan sends.
		PCANControl control = new PCANControl();
		control.fopen();
		try {
			control.clearFilter();
			pcan.fwrite(0x100, new int[] { 1 });
			pcan.fwrite(0x100, new int[] { 2 });
			pcan.fwrite(0x100, new int[] { 3 });
			pcan.fwrite(0x101, new int[] { 4 });
			// getFirstMessage yields the oldest frame (1) and getLastMessage the newest (3), and
			// across the two calls the count drops from 3 to 1. clearBuffer then empties only the
			// given identifier.
			assertEquals(3, control.getMessageCount(0x100));
			assertEquals(1, control.getFirstMessage(0x100).getData()[0]);
			assertEquals(3, control.getLastMessage(0x100).getData()[0]);
			assertEquals(1, control.getMessageCount(0x100));
			control.clearBuffer(0x100);
			assertEquals(0, control.getMessageCount(0x100));
			assertEquals(1, control.getMessageCount(0x101));

			// Started and stopped at once with interval 1000, the message is still sent at least
			// once, polled for up to 2 s. The true argument makes its identifier extended.
			pcan.setTimedMessage(0x300, new short[] { 5 }, 1000, true);
			pcan.startTimedMessage(0x300);
			pcan.stopTimedMessage(0x300);
			long end = System.currentTimeMillis() + 2000;
			while (control.getMessageCount(0x300) == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			assertTrue(control.getFirstMessage(0x300).isExtendedId());
		} finally {
			control.fclose();
		}
	}
}
