/*
 * Stand-in for PEAK's PCAN-Basic API and a PCAN-USB adapter, which no registry serves.
 */
package peak.can.basic;

/** Result of a call: done, no frame waits in the receive queue, or the channel has no adapter. */
public enum TPCANStatus {
	PCAN_ERROR_OK, PCAN_ERROR_QRCVEMPTY, PCAN_ERROR_ILLHW
}
