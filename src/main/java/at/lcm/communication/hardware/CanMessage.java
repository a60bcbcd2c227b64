/*
 * Holds one CAN frame: an id, an extended-id flag and payload bytes stored as shorts in 0..255 so
 * they read as unsigned. Byte input is widened with a 0xFF mask and getSignedData narrows it back,
 * so 200 round-trips as byte -56 and short 200.
 */
package at.lcm.communication.hardware;

public class CanMessage {
	private int id;
	private short[] data;
	private boolean isExtendedId;
	
	/**
	 * A frame built without arguments starts as id 0 with eight zero bytes.
	 */
	public CanMessage() {	
		this.id = 0;
		this.data = new short[8];
		this.isExtendedId = false;
	}
	
	public CanMessage(int id, short[] data) {
		this.id = id;
		this.data = data;
	}
	
	public CanMessage(int id, byte[] data) {
		this.id = id;
		setData(data);
	}
	
	public boolean isExtendedId() {
		return this.isExtendedId;
	}
	
	public int getId() {
		return this.id;
	}
	
	public short[] getData() {
		return this.data;
	}
	
	/**
	 * Each short keeps only its low 8 bits, e.g. 200 becomes -56; the stored array is left as it
	 * is.
	 */
	public byte[] getSignedData() {
		byte[] data = new byte[this.data.length];

		for (int i = 0; i < this.data.length; i++) {
			data[i] = (byte) this.data[i];
		}

		return data;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public void setExtendedId(boolean isExtended) {
		this.isExtendedId = isExtended;
	}
	
	public byte getSize() {
		return (byte) this.data.length;
	}
	
	public void setData(short[] data) {
		this.data = data;
	}

	/**
	 * Masking stops sign extension: byte -1 is stored as 255, not -1.
	 */
	public void setData(byte[] data) {
		this.data = new short[data.length];

		for (int i = 0; i < data.length; i++) {
			this.data[i] = (short) (data[i] & 0xFF);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("ID: 0x" + Integer.toHexString(id));
		builder.append("Length: + " + Integer.toString(this.data.length));
		builder.append("Data: ");

		for (int i = 0; i < this.data.length; i++) {
			builder.append("0x" + Integer.toHexString(this.data[i]) + " ");
		}

		return builder.toString();
	}
}
