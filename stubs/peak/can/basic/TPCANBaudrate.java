/*
 * Stand-in for PEAK's PCAN-Basic API and a PCAN-USB adapter, which no registry serves.
 */
package peak.can.basic;

/** Bit rate of a channel; the stand-in bus does not compare it. */
public enum TPCANBaudrate {
	PCAN_BAUD_125K, PCAN_BAUD_250K
}
