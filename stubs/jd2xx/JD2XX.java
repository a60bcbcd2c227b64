/*
 * Stand-in for the jd2xx wrapper of FTDI's D2XX driver and an FTDI USB device, which no registry
 * serves. The device's output is wired back to its input.
 */
package jd2xx;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handle of one FTDI device. The number of devices is the system property jd2xx.devices
 * (default 1). A device opened by one handle can't be opened by another until it is closed.
 */
public class JD2XX {
	private static final Set<Integer> inUse = ConcurrentHashMap.newKeySet();
	private int device;
	private final ArrayDeque<Integer> loopback = new ArrayDeque<>();
	private boolean open;
	private int readTimeout;

	/** @return the number of connected devices */
	public int createDeviceInfoList() {
		return Integer.getInteger("jd2xx.devices", 1);
	}

	public void open(int device) throws IOException {
		if (device < 0 || device >= createDeviceInfoList()) {
			throw new IOException("Device " + device + " not found");
		}
		if (!inUse.add(device)) {
			throw new IOException("Device " + device + " is in use");
		}
		this.device = device;
		open = true;
	}

	public void setBaudRate(int baudrate) throws IOException {
		checkOpen();
	}

	public void setDataCharacteristics(int databits, int stopbits, int parity) throws IOException {
		checkOpen();
	}

	public synchronized void setTimeouts(int readTimeout, int writeTimeout) throws IOException {
		checkOpen();
		this.readTimeout = readTimeout;
	}

	/** @return the number of received bytes waiting */
	public synchronized int getQueueStatus() throws IOException {
		checkOpen();
		return loopback.size();
	}

	public synchronized void close() throws IOException {
		checkOpen();
		open = false;
		inUse.remove(device);
		loopback.clear();
	}

	synchronized void write(int data) throws IOException {
		checkOpen();
		loopback.add(data & 0xFF);
		notifyAll();
	}

	/** Waits up to the read timeout for a byte. */
	synchronized int read() throws IOException {
		checkOpen();
		long end = System.currentTimeMillis() + readTimeout;
		while (loopback.isEmpty()) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new IOException("Read timeout");
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Read interrupted");
			}
		}
		return loopback.poll();
	}

	private void checkOpen() throws IOException {
		if (!open) {
			throw new IOException("Device not open");
		}
	}
}
