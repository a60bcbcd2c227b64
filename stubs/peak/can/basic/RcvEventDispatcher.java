/*
 * Stand-in for PEAK's PCAN-Basic API and a PCAN-USB adapter, which no registry serves.
 */
package peak.can.basic;

/** Hands receive events to the one listener. */
public class RcvEventDispatcher {
	private static IRcvEventProcessor listener;

	public static void setListener(IRcvEventProcessor listener) {
		RcvEventDispatcher.listener = listener;
	}

	static void dispatchRcvEvent(TPCANHandle channel) {
		IRcvEventProcessor current = listener;
		if (current != null) {
			current.processRcvEvent(channel);
		}
	}
}
