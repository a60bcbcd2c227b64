/*
 * Stand-in for PEAK's PCAN-Basic API and a PCAN-USB adapter, which no registry serves.
 */
package peak.can.basic;

/** Told when a frame has arrived on a channel whose receive event is set. */
public interface IRcvEventProcessor {
	void processRcvEvent(TPCANHandle channel);
}
