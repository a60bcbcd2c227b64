/*
 * Stand-in for PEAK's PCAN-Basic API and a PCAN-USB adapter, which no registry serves.
 */
package peak.can.basic;

/** One CAN frame: identifier, type (0 standard, 2 extended), length and data. */
public class TPCANMsg {
	int id;
	byte type;
	byte length;
	byte[] data;

	public TPCANMsg() {
		this(0, (byte) 0, (byte) 0, new byte[0]);
	}

	public TPCANMsg(int id, byte type, byte length, byte[] data) {
		this.id = id;
		this.type = type;
		this.length = length;
		this.data = data;
	}

	public int getID() {
		return id;
	}

	public byte getType() {
		return type;
	}

	public byte getLength() {
		return length;
	}

	public byte[] getData() {
		return data;
	}
}
