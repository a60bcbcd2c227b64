/*
 * Stand-in for PEAK's PCAN-Basic API and a PCAN-USB adapter, which no registry serves.
 */
package peak.can.basic;

/** Result of a call: done, or no frame waits in the receive queue. */
public enum TPCANStatus {
	PCAN_ERROR_OK, PCAN_ERROR_QRCVEMPTY
}
