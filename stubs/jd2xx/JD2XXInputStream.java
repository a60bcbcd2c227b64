/*
 * Stand-in for the jd2xx wrapper of FTDI's D2XX driver and an FTDI USB device, which no registry
 * serves. The device's output is wired back to its input.
 */
package jd2xx;

import java.io.IOException;
import java.io.InputStream;

/** Reads what the device received. */
public class JD2XXInputStream extends InputStream {
	private final JD2XX device;

	public JD2XXInputStream(JD2XX device) {
		this.device = device;
	}

	/** @throws IOException when no byte comes within the read timeout */
	@Override
	public int read() throws IOException {
		return device.read();
	}
}
