/*
 * Stand-in for PEAK's PCAN-Basic API and a PCAN-USB adapter, which no registry serves.
 */
package peak.can.basic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A CAN bus inside the JVM: each PCANBasic that initializes a channel joins that channel's bus,
 * and a frame written on the bus is queued by every other member whose filter passes it.
 */
public class PCANBasic {
	/** The members of each channel's bus; also the lock of every queue and filter. */
	private static final Map<TPCANHandle, List<PCANBasic>> buses = new EnumMap<>(TPCANHandle.class);

	private final ArrayDeque<TPCANMsg> queue = new ArrayDeque<>();
	/** Identifier ranges let through, each {low, high}; not used while the filter is open. */
	private final List<int[]> filter = new ArrayList<>();
	private boolean filterOpen = true;
	private boolean rcvEvent;

	public boolean initializeAPI() {
		return true;
	}

	/**
	 * Joins the channel's bus with an empty queue and an open filter. The number of channels with
	 * an adapter is the system property pcan.channels (default 1); the others answer
	 * PCAN_ERROR_ILLHW.
	 */
	public TPCANStatus Initialize(TPCANHandle channel, TPCANBaudrate baudrate, TPCANType type, int port, short interrupt) {
		if (channel.ordinal() >= Integer.getInteger("pcan.channels", 1)) {
			return TPCANStatus.PCAN_ERROR_ILLHW;
		}
		synchronized (buses) {
			Uninitialize(channel);
			queue.clear();
			SetValue(channel, TPCANParameter.PCAN_MESSAGE_FILTER, TPCANParameterValue.PCAN_FILTER_OPEN, 1);
			buses.computeIfAbsent(channel, c -> new ArrayList<>()).add(this);
		}
		return TPCANStatus.PCAN_ERROR_OK;
	}

	/** Leaves the channel's bus. */
	public TPCANStatus Uninitialize(TPCANHandle channel) {
		synchronized (buses) {
			buses.getOrDefault(channel, new ArrayList<>()).remove(this);
			rcvEvent = false;
		}
		return TPCANStatus.PCAN_ERROR_OK;
	}

	/** Empties the receive queue. */
	public TPCANStatus Reset(TPCANHandle channel) {
		synchronized (buses) {
			queue.clear();
		}
		return TPCANStatus.PCAN_ERROR_OK;
	}

	/** The first call on an open filter narrows it to the range, later calls add ranges. */
	public TPCANStatus FilterMessages(TPCANHandle channel, int fromId, int toId, TPCANMode mode) {
		synchronized (buses) {
			if (filterOpen) {
				filter.clear();
				filterOpen = false;
			}
			filter.add(new int[] { fromId, toId });
		}
		return TPCANStatus.PCAN_ERROR_OK;
	}

	/** PCAN_MESSAGE_FILTER set to PCAN_FILTER_OPEN lets every identifier through again. */
	public TPCANStatus SetValue(TPCANHandle channel, TPCANParameter parameter, TPCANParameterValue value, int length) {
		synchronized (buses) {
			filterOpen = true;
		}
		return TPCANStatus.PCAN_ERROR_OK;
	}

	/** Takes the oldest queued frame into msg, or answers PCAN_ERROR_QRCVEMPTY. */
	public TPCANStatus Read(TPCANHandle channel, TPCANMsg msg, TPCANTimestamp timestamp) {
		synchronized (buses) {
			TPCANMsg next = queue.poll();
			if (next == null) {
				return TPCANStatus.PCAN_ERROR_QRCVEMPTY;
			}
			msg.id = next.id;
			msg.type = next.type;
			msg.length = next.length;
			msg.data = next.data;
		}
		return TPCANStatus.PCAN_ERROR_OK;
	}

	/** Queues a copy of the frame at every other member that lets it through, and raises their receive events. */
	public TPCANStatus Write(TPCANHandle channel, TPCANMsg msg) {
		int events = 0;
		synchronized (buses) {
			for (PCANBasic member : buses.getOrDefault(channel, new ArrayList<>())) {
				if (member != this && member.passes(msg.id)) {
					member.queue.add(new TPCANMsg(msg.id, msg.type, msg.length, Arrays.copyOf(msg.data, msg.length)));
					events += member.rcvEvent ? 1 : 0;
				}
			}
		}
		for (int i = 0; i < events; i++) {
			RcvEventDispatcher.dispatchRcvEvent(channel);
		}
		return TPCANStatus.PCAN_ERROR_OK;
	}

	public TPCANStatus SetRcvEvent(TPCANHandle channel) {
		synchronized (buses) {
			rcvEvent = true;
		}
		return TPCANStatus.PCAN_ERROR_OK;
	}

	public TPCANStatus ResetRcvEvent(TPCANHandle channel) {
		synchronized (buses) {
			rcvEvent = false;
		}
		return TPCANStatus.PCAN_ERROR_OK;
	}

	private boolean passes(int id) {
		if (filterOpen) {
			return true;
		}
		for (int[] range : filter) {
			if (id >= range[0] && id <= range[1]) {
				return true;
			}
		}
		return false;
	}
}
