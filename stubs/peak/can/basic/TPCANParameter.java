/*
 * Stand-in for PEAK's PCAN-Basic API and a PCAN-USB adapter, which no registry serves.
 */
package peak.can.basic;

/** A parameter that SetValue changes. */
public enum TPCANParameter {
	PCAN_MESSAGE_FILTER
}
