/*
 * Stand-in for PEAK's PCAN-Basic API and a PCAN-USB adapter, which no registry serves.
 */
package peak.can.basic;

/** Receive time of a frame; the stand-in fills none in. */
public class TPCANTimestamp {
}
