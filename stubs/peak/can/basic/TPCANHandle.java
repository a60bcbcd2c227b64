/*
 * Stand-in for PEAK's PCAN-Basic API and a PCAN-USB adapter, which no registry serves.
 */
package peak.can.basic;

/** A CAN channel; every PCANBasic that initializes it joins the same bus. */
public enum TPCANHandle {
	PCAN_USBBUS1
}
