/*
 * Stand-in for the jd2xx wrapper of FTDI's D2XX driver and an FTDI USB device, which no registry
 * serves. The device's output is wired back to its input.
 */
package jd2xx;

import java.io.IOException;
import java.io.OutputStream;

/** Sends bytes through the device. */
public class JD2XXOutputStream extends OutputStream {
	private final JD2XX device;

	public JD2XXOutputStream(JD2XX device) {
		this.device = device;
	}

	@Override
	public void write(int data) throws IOException {
		device.write(data);
	}
}
