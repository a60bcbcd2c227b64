/*
 * Tests TCPIP against a ServerSocket on localhost. Each test opens the link, then accepts the
 * connection, and the accepted socket plays the peer. The server gets a free port and is closed
 * after every test.
 */
package at.lcm.communication.hardware;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TCPIPTest {

	private ServerSocket server;
	private TCPIP tcpip;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back for the link.
		server = new ServerSocket(0);
		tcpip = new TCPIP("localhost", server.getLocalPort());
	}

	@AfterEach
	void stopServer() throws IOException {
		server.close();
	}

	@Test
	void sendsReceivesAndRefusesSecondOpen() throws Exception {
		// The connection waits in the server's backlog, so accepting after fopen works.
		tcpip.fopen(1000);
		try (Socket peer = server.accept()) {
			assertTrue(tcpip.isConnected());
			// A second open on a connected link is refused with Already connected.
			assertEquals("Already connected", assertThrows(IOException.class, () -> tcpip.fopen(1000)).getMessage());

			tcpip.fwrite(1);
			tcpip.fwrite(new int[] { 2, 3 });
			assertArrayEquals(new byte[] { 1, 2, 3 }, peer.getInputStream().readNBytes(3));

			// 0xF7 is read as 247, and fread(0) returns the one byte still waiting.
			peer.getOutputStream().write(new byte[] { 4, 5, 6, (byte) 0xF7 });
			assertEquals(4, tcpip.fread());
			assertArrayEquals(new int[] { 5, 6 }, tcpip.fread(2));
			assertArrayEquals(new int[] { 0xF7 }, tcpip.fread(0));

			tcpip.fclose();
			assertFalse(tcpip.isConnected());
		}
	}

	@Test
	void settingsMadeBeforeOpenApplyToTheConnection() throws Exception {
		// Timeout and no-delay set before fopen apply to the new socket, so a read with nothing
		// sent throws SocketTimeoutException after 200 ms.
		tcpip.setTimeOut(200);
		tcpip.setNoDelay(true);
		tcpip.fopen();
		try (Socket peer = server.accept()) {
			assertEquals(200, tcpip.getTimeOut());
			assertThrows(SocketTimeoutException.class, tcpip::fread);

			assertFalse(tcpip.isRxAvailable());
			peer.getOutputStream().write(new byte[] { 1, 2 });
			// Bytes arrive asynchronously, so this polls up to 2 s until both are counted.
			long end = System.currentTimeMillis() + 2000;
			while (tcpip.getRxAvailable() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			assertEquals(2, tcpip.getRxAvailable());
			assertTrue(tcpip.isRxAvailable());
			tcpip.fclose();
		}
	}

	@Test
	void closeSendsBufferedBytes() throws Exception {
		tcpip.fopen();
		try (Socket peer = server.accept()) {
			tcpip.fwrite(65);
			// Closing sends the buffered byte. readAllBytes returns at end of stream, so exactly
			// one byte arrives.
			tcpip.fclose();
			assertArrayEquals(new byte[] { 65 }, peer.getInputStream().readAllBytes());
		}
	}

	@Test
	void readFailsAtEndOfStream() throws Exception {
		tcpip.fopen();
		try (Socket peer = server.accept()) {
			peer.getOutputStream().write(new byte[] { 1, 2 });
			peer.close();
			// After two bytes and end of stream, reading four must fail rather than wait; the 5 s
			// limit stops a hanging read.
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(IOException.class, () -> tcpip.fread(4)));
			tcpip.fclose();
		}
	}
}
