/*
 * Stand-in for PEAK's PCAN-Basic API and a PCAN-USB adapter, which no registry serves.
 */
package peak.can.basic;

/** A value that SetValue sets. */
public enum TPCANParameterValue {
	PCAN_FILTER_OPEN
}
