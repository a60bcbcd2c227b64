/*
 * Stand-in for PEAK's PCAN-Basic API and a PCAN-USB adapter, which no registry serves.
 */
package peak.can.basic;

/** Frame mode; its value is the message type of a frame sent in this mode. */
public enum TPCANMode {
	PCAN_MODE_STANDARD((byte) 0);

	private final byte value;

	TPCANMode(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}
}
