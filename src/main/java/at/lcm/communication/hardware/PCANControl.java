/*
 * Keeps a per-id queue of received CAN frames, filled by PCAN receive events instead of polling.
 * fopen registers this object with the dispatcher and arms the channel's event; each event drains
 * the receive queue into the map, and callers take the oldest or newest frame per id. Every access
 * to the map is synchronized, so event-driven reads and caller access do not interleave.
 */
package at.lcm.communication.hardware;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import peak.can.basic.IRcvEventProcessor;
import peak.can.basic.RcvEventDispatcher;
import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMode;
import peak.can.basic.TPCANMsg;
import peak.can.basic.TPCANStatus;

public class PCANControl extends PCAN implements IRcvEventProcessor {

	private HashMap<Integer, LinkedList<CanMessage>> msgBuffer = new HashMap<>();

	public PCANControl() throws Exception {
		super(TPCANHandle.PCAN_USBBUS1, TPCANBaudrate.PCAN_BAUD_250K, TPCANMode.PCAN_MODE_STANDARD);
	}

	public PCANControl(PCAN pcan) throws Exception {
		// Copies only channel, baudrate and mode; rx and tx ids fall back to the PCAN defaults.
		super(pcan.getChannelHandle(), pcan.getBaudrate(), pcan.getMode());
	}

	@Override
	public void processRcvEvent(TPCANHandle channel) {
		read(channel);
	}

	@Override
	public void fopen() throws IOException {
		super.fopen();

		// super.fopen initializes the channel first, so the event is armed on an open channel.
		RcvEventDispatcher.setListener(this);

		getHandle().SetRcvEvent(this.getChannelHandle());
	}

	@Override
	public void fclose() {
		// The event is disarmed before the parent uninitializes the channel.
		getHandle().ResetRcvEvent(this.getChannelHandle());

		super.fclose();
	}

	private synchronized void read(TPCANHandle channel) {
		TPCANMsg msg = new TPCANMsg();

		TPCANStatus status = this.getHandle().Read(channel, msg, null);

		// Reads until the status is not OK, so one event drains every queued frame; a list is
		// created the first time an id appears.
		while (status == TPCANStatus.PCAN_ERROR_OK) {
			int id = msg.getID();

			if (!msgBuffer.containsKey(id)) {
				msgBuffer.put(id, new LinkedList<CanMessage>());
			}

			CanMessage canmsg = new CanMessage(id, msg.getData());
			canmsg.setExtendedId(msg.getType() == 2);

			msgBuffer.get(id).add(canmsg);

			status = this.getHandle().Read(channel, msg, null);
		}
	}

	public synchronized int getMessageCount(int id) throws Exception {
		int len = 0;

		if (msgBuffer.containsKey(id)) {
			len = msgBuffer.get(id).size();
		}

		return len;
	}

	public synchronized CanMessage getLastMessage(int id) {
		CanMessage msg = null;

		if (msgBuffer.containsKey(id)) {
			LinkedList<CanMessage> msgList = msgBuffer.get(id);

			if (!msgList.isEmpty()) {
				// Takes the newest frame and leaves the older ones queued.
				msg = msgList.removeLast();
			}
		}

		return msg;
	}

	public synchronized CanMessage getFirstMessage(int id) {
		CanMessage msg = null;

		if (msgBuffer.containsKey(id)) {
			LinkedList<CanMessage> msgList = msgBuffer.get(id);

			if (!msgList.isEmpty()) {
				// Oldest frame first; returns null for an unknown id or an empty list.
				msg = msgList.removeFirst();
			}
		}

		return msg;
	}

	public synchronized void clearBuffer(int id) {
		if (msgBuffer.containsKey(id)) {
			msgBuffer.get(id).clear();
		}
	}

}
