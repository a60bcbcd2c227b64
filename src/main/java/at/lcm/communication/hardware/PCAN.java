/*
 * Drives one PCAN channel as a byte stream for HwInterface: fopen initializes the channel and
 * filters reception to rxId, fwrite splits data into frames of at most eight bytes sent on txId,
 * and fread builds the requested byte count from received frame payloads, keeping surplus bytes in
 * a shared buffer for the next read. Settings round-trip through XML attributes and are used when
 * fopen next initializes the channel. Periodic frames run on their own threads keyed by id and are
 * told to stop by fclose. A shutdown hook, registered only while open, uninitializes the channel
 * if the JVM exits first.
 */
package at.lcm.communication.hardware;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import peak.can.basic.PCANBasic;
import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMode;
import peak.can.basic.TPCANMsg;
import peak.can.basic.TPCANParameter;
import peak.can.basic.TPCANParameterValue;
import peak.can.basic.TPCANStatus;
import peak.can.basic.TPCANType;

public class PCAN extends HwInterface {
	/**
	 * Classic CAN payload limit; fwrite splits longer data at this size.
	 */
	private static final byte MAXSIZE = 8;

	private PCANBasic pcan;
	private TPCANHandle channel;
	private TPCANBaudrate baudrate;
	private TPCANMode mode;

	private int txId, rxId;
	private int timeout;

	private EmergencyShutdown shutdownThread;
	/**
	 * Bytes left over from a frame that carried more than a read asked for; readBytes serves these
	 * before reading the bus again.
	 */
	private ArrayList<Byte> buffer;
	/**
	 * Periodic senders keyed by CAN id, at most one per id.
	 */
	private HashMap<Integer, TimedMessage> timedMsg = new HashMap<>();

	public PCAN() throws Exception {
		this(TPCANHandle.PCAN_USBBUS1);
	}

	public PCAN(TPCANHandle channel) throws Exception {
		this(channel, TPCANBaudrate.PCAN_BAUD_125K, TPCANMode.PCAN_MODE_STANDARD);
	}

	public PCAN(TPCANHandle channel, TPCANBaudrate baudrate, TPCANMode mode) throws Exception {
		// The defaults receive on 0x7F1 and send on 0x7F0; the argument order is rxId before txId.
		this(channel, baudrate, mode, 0x7F1, 0x7F0);
	}

	public PCAN(TPCANHandle channel, TPCANBaudrate baudrate, TPCANMode mode, int rxId, int txId)
			throws Exception {
		super();

		this.pcan = new PCANBasic();
		this.channel = channel;
		this.baudrate = baudrate;
		this.mode = mode;
		this.rxId = rxId;
		this.txId = txId;
		// Read timeout in milliseconds; readBytes polls every 100 ms, so 3000 allows 30 waits.
		this.timeout = 3000;
		this.shutdownThread = new EmergencyShutdown();
		this.buffer = new ArrayList<>();
		// Runs last, so a missing native library or a failed API start aborts construction with an
		// exception.
		checkRequirements();
	}

	@Override
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		// The element is named after the direct superclass and the concrete class name goes in
		// "object"; ids are written as bare hex without 0x, matching the radix-16 parse in
		// xml2obj.
		xmlWriter.writeStartElement(this.getClass().getSuperclass().getSimpleName());

		xmlWriter.writeAttribute("object", this.getClass().getSimpleName());
		xmlWriter.writeAttribute("Speed", this.baudrate.toString());
		xmlWriter.writeAttribute("Mode", this.mode.toString());
		xmlWriter.writeAttribute("TxID", Integer.toHexString(this.txId));
		xmlWriter.writeAttribute("RxID", Integer.toHexString(this.rxId));

		xmlWriter.writeEndElement();
	}

	@Override
	public void xml2obj(XMLStreamReader xmlReader) throws Exception {
		// Acts only when positioned on a start element, then moves past it; the values are only
		// stored, and the channel takes them up on the next fopen. An enum name that does not
		// match makes valueOf throw IllegalArgumentException.
		if (xmlReader.isStartElement()) {
			this.baudrate = TPCANBaudrate.valueOf(xmlReader.getAttributeValue(null, "Speed"));
			this.mode = TPCANMode.valueOf(xmlReader.getAttributeValue(null, "Mode"));
			this.txId = Integer.valueOf(xmlReader.getAttributeValue(null, "TxID"), 16);
			this.rxId = Integer.valueOf(xmlReader.getAttributeValue(null, "RxID"), 16);

			xmlReader.next();
		}
	}


	@Override
	public void fopen() throws IOException {
		// The hook is added before Initialize so the channel is uninitialized on exit once it is
		// open; it is removed again on failure because nothing was opened.
		Runtime.getRuntime().addShutdownHook(shutdownThread);
		TPCANStatus status = this.pcan.Initialize(this.channel, this.baudrate, TPCANType.PCAN_TYPE_NONE, 0, (short) 0);
		if (status != TPCANStatus.PCAN_ERROR_OK) {
			Runtime.getRuntime().removeShutdownHook(shutdownThread);
			throw logger.throwing(new IOException("Error initializing " + this.channel + ": " + status));
		}
		// Limits reception to the single id rxId before the channel is reset.
		this.pcan.FilterMessages(this.channel, this.rxId, this.rxId, this.mode);
		this.pcan.Reset(channel);
	}

	@Override
	public void fclose() {

		// Timed senders are stopped before the channel is uninitialized; stop only clears the
		// sender reference, so each thread ends when its current sleep ends.
		for (TimedMessage curMsg : this.timedMsg.values()) {
			curMsg.stop();
		}

		this.pcan.Uninitialize(this.channel);

		// The hook is not needed once the channel is released.
		Runtime.getRuntime().removeShutdownHook(shutdownThread);
	}

	@Override
	public void fwrite(int data2write) throws IOException {
		fwrite(new int[] { data2write });
	}

	/**
	 * A message already set for the id is stopped and replaced.
	 */
	public void setTimedMessage(int id, short[] data, long delay, boolean isExtended) {
		if (this.timedMsg.containsKey(id)) {
			this.timedMsg.get(id).stop();
		}
		this.timedMsg.put(id, new TimedMessage(this, id, data, delay, isExtended));
	}

	/**
	 * Throws when no message was set for this id through setTimedMessage.
	 */
	public void startTimedMessage(int id) throws Exception {
		if (!this.timedMsg.containsKey(id)) {
			throw new Exception("Message with ID 0x" + Integer.toHexString(id) + " doesn't exist");
		}

		// Starting again replaces the sender thread; the earlier thread exits after its next
		// sleep.
		this.timedMsg.get(id).start();
	}

	public void stopTimedMessage(int id) throws Exception {
		if (!this.timedMsg.containsKey(id)) {
			throw new Exception("Message with ID 0x" + Integer.toHexString(id) + " doesn't exist");
		}

		this.timedMsg.get(id).stop();
	}

	/**
	 * Splits writeData into consecutive frames of at most MAXSIZE bytes, e.g. 20 values go out as
	 * frames of 8, 8 and 4. Each value keeps only its low 8 bits, so 0x1FF is sent as 0xFF. An
	 * empty array sends nothing.
	 */
	public void fwrite(int id, TPCANMode msgType, int[] writeData) throws IOException {
		int dataLen = writeData.length;
		int sent = 0;

		while ((dataLen - sent) > 0) {
			int diff = dataLen - sent;
			if (diff > MAXSIZE) {
				diff = MAXSIZE;
			}

			byte[] tmpData = new byte[diff];
			for (byte i = 0; i < diff; i++) {
				tmpData[i] = (byte) writeData[sent + i];
			}

			TPCANMsg writeMsg = new TPCANMsg(id, this.mode.getValue(), (byte) tmpData.length, tmpData);
			this.pcan.Write(this.channel, writeMsg);

			sent += diff;
		}
	}

	public void fwrite(int id, int[] writeData) throws Exception {
		fwrite(id, this.mode, writeData);
	}

	@Override
	public void fwrite(int[] data2write) throws IOException {
		fwrite(this.txId, this.mode, data2write);
	}

	/**
	 * Returns exactly amount bytes, taking buffered bytes first and then reading frames until
	 * enough arrive. Example: amount 5 with an empty buffer and an 8-byte frame returns 5 bytes
	 * and buffers 3; a following call for 2 is served from the buffer without touching the bus.
	 * Throws IllegalArgumentException below 1 and IOException on timeout.
	 */
	private byte[] readBytes(int amount) throws IOException {
		logger.entry(amount);

		if (amount < 1) {
			throw logger.throwing(new IllegalArgumentException("Number of bytes must be greater than 0"));
		}

		if (amount <= this.buffer.size()) {
			byte[] tmpBuf = new byte[amount];
			for (int i = 0; i < amount; i++) {
				tmpBuf[i] = this.buffer.get(0);
				this.buffer.remove(0);
			}

			return logger.exit(tmpBuf);
		}

		// The timeout is counted in 100 ms polls: with 3000 ms the counter starts at 30, thirty
		// failed reads each sleep 100 ms and the thirty-first throws.
		int cntTimeout = this.timeout / 100;

		TPCANMsg rcvMessage = new TPCANMsg();
		int remaining = amount - this.buffer.size();
		logger.debug("Remaining bytes: {}", remaining);
		boolean transferComplete = false;

		byte[] tmpBuf;

		do {
			TPCANStatus status = this.pcan.Read(this.channel, rcvMessage, null);
			if (status == TPCANStatus.PCAN_ERROR_OK) {
				// Once a frame arrives, only three more empty polls, about 300 ms, are allowed
				// before the timeout.
				cntTimeout = 3;

				byte curMsgLen = rcvMessage.getLength();

				// This frame completes the request: buffered bytes come first, then the first
				// remaining bytes of the frame.
				if (remaining <= curMsgLen) {
					tmpBuf = new byte[this.buffer.size() + remaining];

					for (int i = 0; i < this.buffer.size(); i++) {
						tmpBuf[i] = this.buffer.get(i);
					}

					for (int i = 0; i < remaining; i++) {
						tmpBuf[this.buffer.size() + i] = rcvMessage.getData()[i];
					}

					this.buffer.clear();

					// keep the surplus bytes of this message for the next read
					for (int i = remaining; i < curMsgLen; i++) {
						this.buffer.add(rcvMessage.getData()[i]);
					}

					remaining = 0;
					transferComplete = true;

					return tmpBuf;
				}
				else {
					// The frame is smaller than what is still needed, so all of it is kept and the
					// loop reads again.
					remaining -= curMsgLen;
					for (int i = 0; i < curMsgLen; i++) {
						this.buffer.add(rcvMessage.getData()[i]);
					}
				}
			}
			else
			{
				if (cntTimeout-- == 0) {
					transferComplete = true;

					throw logger.throwing(new IOException("Timeout"));
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					// Restores the interrupt flag and keeps polling; the countdown still ends the
					// loop.
					Thread.currentThread().interrupt();
					logger.error("Interrupted during delay: {}", ie);
				}
			}
		} while (!transferComplete);

		return logger.exit(null);
	}

	@Override
	public int fread() throws IOException {
		// Returns one byte as a value in 0..255.
		return fread(1)[0];
	}

	@Override
	public int[] fread(int bytes2read) throws IOException {
		byte[] tmpBuffer = readBytes(bytes2read);

		int[] intBuffer = new int[tmpBuffer.length];

		for (int i = 0; i < intBuffer.length; i++) {
			// The mask turns signed bytes into 0..255.
			intBuffer[i] = tmpBuffer[i] & 0xFF;
		}

		return intBuffer;
	}

	@Override
	public void setTimeOut(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public int getTimeOut() {
		return this.timeout;
	}

	protected void checkRequirements() throws Exception {
		// Loads the native PCANBasic library from java.library.path; if it cannot be found, an
		// UnsatisfiedLinkError is thrown before the API check.
		System.loadLibrary("PCANBasic");

		if (!this.pcan.initializeAPI()) {
			throw new Exception("Error initializing PCAN-USB API");
		}
	}

	@Override
	public int getRxAvailable() throws Exception {
		throw new Exception("Not supported");
	}

	@Override
	public boolean isRxAvailable() throws Exception {
		throw new Exception("Not supported");
	}

	/**
	 * Shutdown hook that releases the channel if the JVM exits while it is open; fopen registers
	 * it, and fclose or a failed open removes it.
	 */
	class EmergencyShutdown extends Thread {
		@Override
		public void run() {
			System.out.println("Emergency uninitialize");
			pcan.Uninitialize(channel);
			pcan = null;
		}
	}

	public TPCANBaudrate getBaudrate() {
		return this.baudrate;
	}

	public TPCANHandle getChannelHandle() {
		return this.channel;
	}

	public PCANBasic getHandle() {
		return this.pcan;
	}

	public TPCANMode getMode() {
		return this.mode;
	}

	public int getTxId() {
		return this.txId;
	}

	public void setTxId(int txId) {
		this.txId = txId;
	}

	/**
	 * Opens the filter and then admits only the new rxId; clearing after adding would leave every
	 * id open.
	 */
	public void setRxId(int rxId) {
		this.rxId = rxId;
		clearFilter();
		addFilter(rxId);
	}

	public int getRxId() {
		return this.rxId;
	}

	@Override
	public String toString() {
		String EOL = System.getProperty("line.separator");
		StringBuilder builder = new StringBuilder();
		builder.append("PCAN configuration parameters" + EOL);
		builder.append("-----------------------------" + EOL);
		builder.append("Baudrate: " + baudrate.toString().replace("PCAN_BAUD_", "") + EOL);
		String modeName = mode.toString().replace("PCAN_MODE_", "");
		// Strips the prefix and capitalizes the first letter, e.g. PCAN_MODE_STANDARD prints as
		// "Standard".
		builder.append("Mode:     " + modeName.charAt(0) + modeName.substring(1).toLowerCase() + EOL);
		builder.append("Tx-ID:    0x" + Integer.toHexString(this.txId) + EOL);
		builder.append("Rx-ID:    0x" + Integer.toHexString(this.rxId) + EOL);

		return builder.toString();
	}

	public void addFilter(int id) {
		this.addFilter(id, id);
	}

	/**
	 * Narrows reception to ids from lowId to highId, using the instance mode.
	 */
	public void addFilter(int lowId, int highId) {
		this.pcan.FilterMessages(this.channel, lowId, highId, this.mode);
	}

	public void clearFilter() {
		// Sets the filter fully open so frames with any id are received.
		this.pcan.SetValue(this.channel, TPCANParameter.PCAN_MESSAGE_FILTER, TPCANParameterValue.PCAN_FILTER_OPEN, 1);
	}

	/**
	 * Makes one read from the receive queue and bypasses the byte buffer used by fread; returns
	 * null when the status is not OK, such as when the queue is empty.
	 */
	public CanMessage getNextMessage() {
		TPCANMsg pcanMsg = new TPCANMsg();
		CanMessage msg = null;

		TPCANStatus status = this.pcan.Read(this.channel, pcanMsg, null);

		if (status == TPCANStatus.PCAN_ERROR_OK) {
			msg = new CanMessage(pcanMsg.getID(), pcanMsg.getData());
		}

		return msg;
	}

	/**
	 * One periodic frame tied to the owning PCAN; start launches a thread that writes the frame
	 * every delay milliseconds until stop or another start replaces the sender.
	 */
	class TimedMessage {
		private long delay;
		private CanMessage msg;
		private PCAN pcan;

		/** The running sender; a sender ends once it is no longer this one. */
		private volatile Thread sender;

		TimedMessage(PCAN pcan, int id, short[] data, long delay, boolean isExtended) {
			this.pcan = pcan;
			this.delay = delay;
			this.msg = new CanMessage(id, data);
			this.msg.setExtendedId(isExtended);
		}

		TimedMessage(PCAN pcan, int id, short[] data, long delay) {
			this(pcan, id, data, delay, false);
		}

		void start() {
			// Each start creates a fresh thread; the loop compares sender with itself after every
			// sleep, so stop or a second start ends it within one delay, and an interrupt ends it
			// at once.
			this.sender = new Thread() {
				@Override
				public void run() {
					do {
						pcan.pcan.Write(pcan.channel, getPCANMsg());

						try {
							Thread.sleep(delay);
						} catch (InterruptedException iex) {
							return;
						}
					} while (sender == this);
				}
			};
			this.sender.start();
		}

		void stop() {
			// The field is volatile, so the running loop sees the change when it next checks, and
			// it exits when its current sleep ends.
			this.sender = null;
		}

		private TPCANMsg getPCANMsg() {
			// Type 2 marks an extended id and 0 a standard one; PCANControl.read maps type 2 back
			// to the flag in the same way.
			byte type = 0;
			if (this.msg.isExtendedId()) {
				type = 2;
			}

			// The payload shorts are narrowed back to signed bytes for TPCANMsg.
			byte[] data = this.msg.getSignedData();

			return new TPCANMsg(this.msg.getId(), type, (byte) data.length, data);
		}

	}

}
