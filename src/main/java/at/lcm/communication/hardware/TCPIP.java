package at.lcm.communication.hardware;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * TCP/IP client implementation of 
 * {@link at.lcm.communication.hardware.HwInterface}.
 */
public class TCPIP extends HwInterface {

	private static final int DEFAULT_CONNECT_TIMEOUT = 3000;
	
	/**
	 * A placeholder socket that only supplies OS defaults and takes options set before fopen.
	 * fopen replaces it with a new one.
	 */
	private Socket socket = new Socket();
	
	private static final String XMLTAG_HOST = "Host";
	private static final String XMLTAG_PORT = "Port";
	
	private String remoteHost;
	private int remotePort;
	
	private boolean isConnected;
	/**
	 * Stays 0 until setTimeOut is called, and an SO_TIMEOUT of 0 makes reads wait indefinitely.
	 */
	private int timeout;
	
	private int rxBufferSize, txBufferSize;
	private boolean enableNoDelay;
	
	private OutputStream out;
	private InputStream in;
	
	/** Create HwInterface TCPIP object with default values */
	public TCPIP() {
		// Try to read default values from socket
		try {
			// Read from an unconnected socket, so these are the platform defaults.
			rxBufferSize = socket.getReceiveBufferSize();
			txBufferSize = socket.getSendBufferSize();
			enableNoDelay = socket.getTcpNoDelay();
		} catch (SocketException e) {
			// can't read values from socket, just use default values
			rxBufferSize = 8192; // 8 kB
			txBufferSize = 8192;
			enableNoDelay = false;
		}
		
		remoteHost = "";
		remotePort = 0;
	}
	
	/** Create HwInterface TCPIP object with initialized values */
	public TCPIP(String remoteHost, int port) {
		this(); // create object with default values
		this.remoteHost = remoteHost;
		this.remotePort = port;
	}
	
	/** 
	 * @see at.lcm.communication.hardware.HwInterface#obj2xml(javax.xml.stream.XMLStreamWriter)
	 */
	@Override
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		xmlWriter.writeStartElement(getClass().getSuperclass().getSimpleName());
		xmlWriter.writeAttribute("object", this.getClass().getSimpleName());
		xmlWriter.writeAttribute(XMLTAG_HOST, remoteHost);
		xmlWriter.writeAttribute(XMLTAG_PORT, String.valueOf(remotePort));
		xmlWriter.writeEndElement();
	}

	/**
	 * 
	 * @see at.lcm.communication.hardware.HwInterface#xml2obj(javax.xml.stream.XMLStreamReader)
	 */
	@Override
	public void xml2obj(XMLStreamReader xmlReader) throws Exception {
		remoteHost = xmlReader.getAttributeValue(null, XMLTAG_HOST);
		// A missing Port attribute passes null to Integer.valueOf, which throws
		// NumberFormatException.
		remotePort = Integer.valueOf(xmlReader.getAttributeValue(null, XMLTAG_PORT));
		xmlReader.next(); // end of element
		xmlReader.next(); // next tag
	}

	/**
	 * Connects to TCP/IP server with default timeout of 3 seconds.
	 * 
	 * @see at.lcm.communication.hardware.HwInterface#fopen()
	 * @throws IOException 
	 */
	@Override
	public void fopen() throws IOException {	
		fopen(DEFAULT_CONNECT_TIMEOUT);
	}
	
	/**
	 * Open TCP/IP connection with specific timeout.
	 * @throws IOException 
	 */
	public void fopen(int timeout) throws IOException {
		if (isConnected)
			throw new IOException("Already connected");
		
		//Create the socket and set options
		InetSocketAddress socketAddress = new InetSocketAddress(remoteHost, remotePort);
		// A fresh socket for each open, because a closed socket cannot be reconnected. The stored
		// options are reapplied before connect so they apply to this connection.
		socket = new Socket();
		
		socket.setSendBufferSize(txBufferSize);
		socket.setReceiveBufferSize(rxBufferSize);
		socket.setTcpNoDelay(enableNoDelay);
		
		socket.connect(socketAddress, timeout);
		// Applies the timeout saved by the last setTimeOut call.
		socket.setSoTimeout(this.timeout);
		
		// The 64 KiB buffer holds bytes from fwrite(int) until a later fwrite(int[]) or close
		// flushes them.
		out = new BufferedOutputStream(socket.getOutputStream() , 65536);
		in = new BufferedInputStream(socket.getInputStream(), 65536);
		isConnected = true;
	}

	/**
	 * @see at.lcm.communication.hardware.HwInterface#fclose()
	 */
	@Override
	public void fclose() throws IOException {
		// Requires a prior fopen; out and in are null before it. Closing out first flushes the
		// bytes buffered by fwrite(int) while the socket is still open.
		isConnected = false;
		out.close();
		in.close();
		socket.close();
	}
	
	/**
	 * @throws IOException 
	 * @see at.lcm.communication.hardware.HwInterface#fwrite(int)
	 */
	@Override
	public void fwrite(int data2write) throws IOException {
		out.write(data2write);
	}

	/**
	 * @see at.lcm.communication.hardware.HwInterface#fwrite(int[])
	 */
	@Override
	public void fwrite(int[] data2write) throws IOException {
		for (int curData : data2write) {
			out.write(curData);
		}
		out.flush();
	}

	/**
	 * @see at.lcm.communication.hardware.HwInterface#fread()
	 */
	@Override
	public int fread() throws IOException {
		// Returns -1 at end of stream rather than throwing. A read timeout surfaces as
		// SocketTimeoutException.
		return in.read();
	}

	/**
	 * @see at.lcm.communication.hardware.HwInterface#fread(int)
	 * if bytes2read = 0 reads all byte currently in the buffer
	 */
	@Override
	public int[] fread(int bytes2read) throws IOException {
		int[] data;
		// A count of 0 or below returns whatever is currently available.
		if (bytes2read > 0) {
			data = readBytes(bytes2read);
		} else {
			data = readBytesAvailable();
		}
		return data;
	}
	
	private int[] readBytesAvailable() throws IOException {
		ArrayList<Integer> tmpData = new ArrayList<Integer>();
		// The first read waits up to SO_TIMEOUT; the following reads take only bytes already
		// buffered. An immediate end of stream gives an empty array.
		int curByte = in.read();
		while (curByte != -1) {
			tmpData.add(curByte);
			curByte = in.available() > 0 ? in.read() : -1;
		}
		int[] data = new int[tmpData.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = tmpData.get(i);
		}
		return data;
	}
	
	private int[] readBytes(int noBytes) throws IOException {
		int[] data = new int[noBytes];
		int i = 0;
		do {
			int curData = in.read();
			if (curData != -1) {
				data[i] = (curData & 0x000000ff);
				i++;
			} else {
				throw new IOException("End of stream");
			}
		} while (i < noBytes);
		
		return data;
	}

	/**
	 * 
	 * @return true if connected to server, false if not.
	 */
	public boolean isConnected() {
		return isConnected;
	}
	
	/**
	 * @see at.lcm.communication.hardware.HwInterface#setTimeOut(int)
	 */
	@Override
	public void setTimeOut(int timeout) throws Exception {
		// Applies to the current socket and is saved so the next fopen reuses it.
		socket.setSoTimeout(timeout);
		this.timeout = timeout;
	}

	/**
	 * @see at.lcm.communication.hardware.HwInterface#getTimeOut()
	 */
	@Override
	public int getTimeOut() throws Exception {
		// Reads from the current socket, which before fopen is the placeholder.
		return socket.getSoTimeout();
	}

	/**
	 * @see at.lcm.communication.hardware.HwInterface#getRxAvailable()
	 */
	@Override
	public int getRxAvailable() throws Exception {
		return in.available();
	}

	/**
	 * @see at.lcm.communication.hardware.HwInterface#isRxAvailable()
	 */
	@Override
	public boolean isRxAvailable() throws Exception {
		return getRxAvailable() > 0;
	}


	/**
	 * Returns the given remote port.
	 * @return remote port when created
	 */
	public int getRemotePort() {
		return remotePort;
	}

	/**
	 * Returns the given remote host
	 * @return remote host when created
	 */
	public String getRemoteHost() {
		return remoteHost;
	}
	
	public void setNoDelay(boolean enable) throws IOException {
		socket.setTcpNoDelay(enable);
		enableNoDelay = enable;
	}
	
	/**
	 * Description from {@link java.net.Socket#setSendBufferSize(int)
	 * setSendBufferSize}
	 * @param size
	 * @throws IOException 
	 */
	public void setSendBufferSize(int size) throws IOException {
		socket.setSendBufferSize(size);
		txBufferSize = size;
	}
	
	/**
	 * Description from {@link java.net.Socket#setReceiveBufferSize(int)
	 * setReceiveBufferSize}
	 * @param size
	 * @throws IOException 
	 */
	public void setReceiveBufferSize(int size) throws IOException {
		socket.setReceiveBufferSize(size);
		rxBufferSize = size;
	}
	
	/**
	 * Description from {@link java.net.Socket#getReceiveBufferSize()
	 * getReceiveBufferSize}
	 * @return receive buffer size of the socket
	 * @throws IOException 
	 */
	public int getReceiveBufferSize() throws IOException {
		// The socket reports its own value, which need not equal the size last requested.
		return socket.getReceiveBufferSize();
	}
	
	/**
	 * Description from {@link java.net.Socket#getSendBufferSize()
	 * getSendBufferSize}
	 * @return send buffer size of the socket
	 * @throws IOException 
	 */
	public int getSendBufferSize() throws IOException {
		return socket.getSendBufferSize();
	}
	
}
