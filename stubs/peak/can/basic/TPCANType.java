/*
 * Stand-in for PEAK's PCAN-Basic API and a PCAN-USB adapter, which no registry serves.
 */
package peak.can.basic;

/** Hardware type, needed only by non plug-and-play adapters. */
public enum TPCANType {
	PCAN_TYPE_NONE
}
