package at.lcm.communication.hardware;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class extends the {@link HwInterface}. It is used for proper 
 * handling of Serial Port communication.
 */

public class Serial extends HwInterface {
		
	/**
	 * These tag names must match the ones xml2obj compares against, or settings written by obj2xml
	 * will not be read back.
	 */
	private static final String XML_BAUDRATE = "Baudrate";
	private static final String XML_DATABITS = "Databits";
	private static final String XML_PARITY = "Parity";
	private static final String XML_STOPBITS = "Stopbits";
	private static final String XML_PORT = "Port";
	private static final String XML_FLOWCONTROL = "FlowControl";
	
	private CommPort connection;
	
	private int baudrate = 115200;
	private int databits = 8;
	private int parity = PARITY_NONE;
	private int stopbits = 1;
	private String portName;
	private int flowcontrol = FLOWCONTROL_NONE;
	
	/** no flow control */
	public final static int FLOWCONTROL_NONE = 0;
	/** soft flow control */
	public final static int FLOWCONTROL_XONXOFF = 12;
	/** hard flow control */
	public final static int FLOWCONTROL_CTSRTS = 3;

	/** no parity */
	public static final int PARITY_NONE = 0;
	/** odd parity */
	public static final int PARITY_ODD = 1;
	/** even parity */
	public static final int PARITY_EVEN = 2;
	/** parity = space */
	public static final int PARITY_SPACE = 4;
	/** parity = mark */
	public static final int PARITY_MARK = 3;
	
		
	
	/**
	 * @see at.lcm.communication.hardware.HwInterface#HwInterface()
	 * @throws Exception 
	 */
	public Serial() throws Exception {
		super();
		logger.entry();
		
		this.baudrate = 115200;
		this.databits = 8;
		this.parity = PARITY_NONE;
		this.stopbits = 1;
		this.portName = "";
		this.flowcontrol = FLOWCONTROL_NONE;

		// Every constructor passes through here via this(), so a missing serial library makes any
		// construction fail before fields are set.
		checkRequirements();
		
		logger.exit();
	}
	
	
	/** 
	 * Creates a serial Object with the passed values for 
	 * baudrate, databits, parity, stopbits, port number.
	 * 
	 * @param baudrate baudrate used for communication
	 * @param databits number of databits
	 * @param parity parity mode
	 * @param stopbits number of stopbits
	 * @param port number of the COM port
	 * @throws Exception
	 */
	@Deprecated
	public Serial(int baudrate, int databits, int parity, int stopbits, int port) throws Exception {
		this();
		this.baudrate = baudrate;
		this.databits = databits;
		this.parity = parity;
		this.stopbits = stopbits;
		// Turns a bare number into a name, e.g. 5 becomes "COM5".
		this.portName = getWindowsPortName(port);
	}
	
	/** 
	 * Creates a serial Object with the passed values for 
	 * baudrate, databits, parity, stopbits, port name.
	 * 
	 * @param baudrate baudrate used for communication
	 * @param databits number of databits
	 * @param parity parity mode
	 * @param stopbits number of stopbits
	 * @param portIdentifier name of the port
	 * @throws Exception
	 */
	public Serial(int baudrate, int databits, int parity, int stopbits, String portIdentifier) throws Exception {
		this();
		this.baudrate = baudrate;
		this.databits = databits;
		this.parity = parity;
		this.stopbits = stopbits;
		this.portName = portIdentifier;	
	}
	
	/** 
	 * Creates a serial Object with the passed values for 
	 * baudrate, databits, parity, stopbits, flowcontrol, port number.
	 * 
	 * @param baudrate baudrate used for communication
	 * @param databits number of databits
	 * @param parity parity mode
	 * @param stopbits number of stopbits
	 * @param port number of the COM port
	 * @param flowcontrol flow control mode
	 * @throws Exception
	 */
	@Deprecated
	public Serial(int baudrate, int databits, int parity, int stopbits, int port, int flowcontrol) throws Exception {
		this(baudrate, databits, parity, stopbits, port);
		// The chained constructor sets the other fields; only flow control is added here.
		this.flowcontrol = flowcontrol;
	}
	
	
	public Serial(int baudrate, int databits, int parity, int stopbits, String portName, int flowcontrol) throws Exception {
		this(baudrate, databits, parity, stopbits, portName);
		this.flowcontrol = flowcontrol;
	}
	
	
	/**
	 * Checks if library requirements are fulfilled, otherwise
	 * an exception is thrown
	 * @throws Exception
	 */
	protected void checkRequirements() throws Exception {
		logger.entry();
		try {
			// The result is discarded; the call only provokes a failure. Catching Throwable also
			// covers linkage errors when the native library cannot be loaded.
			Serial.getPortNames();
		} catch (Throwable myThr) {
			// Listing the port names fails if the serial library is not available
			throw logger.throwing(new Exception("Error creating " + getClass().getSimpleName() + " Object"));
		}
		logger.exit();
	}
	
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String EOL = System.getProperty("line.separator");
		StringBuilder builder = new StringBuilder();
		builder.append("Serial configuration parameters:" + EOL);
		builder.append("--------------------------------"+ EOL);
		builder.append("Baudrate: " + baudrate + EOL);
		builder.append("Databits: " + databits + EOL);
		builder.append("Parity:   " + parity + EOL);
		builder.append("Stopbits: " + stopbits + EOL);
		builder.append("Port:     " + portName + EOL);
		return builder.toString();
	}

	
	/**
	 * @see at.lcm.communication.hardware.HwInterface#obj2xml(javax.xml.stream.XMLStreamWriter)
	 */
	@Override
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception {		
		// The wrapper element is named after the superclass, and the "object" attribute carries
		// the concrete class name, so a reader can tell which implementation to create.
		xmlWriter.writeStartElement(getClass().getSuperclass().getSimpleName());
		xmlWriter.writeAttribute("object", this.getClass().getSimpleName());
			xmlWriter.writeStartElement(XML_BAUDRATE);
			xmlWriter.writeCharacters(Integer.toString(this.baudrate));
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement(XML_DATABITS);
			xmlWriter.writeCharacters(Integer.toString(this.databits));
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement(XML_PARITY);
			xmlWriter.writeCharacters(Integer.toString(this.parity));
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement(XML_STOPBITS);
			xmlWriter.writeCharacters(Integer.toString(this.stopbits));		
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement(XML_PORT);
			xmlWriter.writeCharacters(this.portName);		
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement(XML_FLOWCONTROL);
			xmlWriter.writeCharacters(Integer.toString(this.flowcontrol));
			xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();	
		
	}


	/**
	 * @see at.lcm.communication.hardware.HwInterface#xml2obj(javax.xml.stream.XMLStreamReader)
	 */
	@Override
	public void xml2obj(XMLStreamReader xmlReader) throws Exception {
		// Expects the reader on the wrapper start element and moves to the first child. Children
		// must follow one another with no whitespace, or the START_ELEMENT check ends the loop
		// early.
		xmlReader.next();
		while ( xmlReader.getEventType() == XMLStreamConstants.START_ELEMENT ) {
			// matches() takes a regular expression, but the tag names hold no special characters,
			// so this acts as an exact comparison.
			if (xmlReader.getLocalName().matches(XML_BAUDRATE)) {
				// Each child must contain text; an empty element leaves the reader on END_ELEMENT,
				// and getText then throws.
				xmlReader.next();
				this.baudrate = Integer.valueOf(xmlReader.getText());
			} else if (xmlReader.getLocalName().matches(XML_DATABITS)) {
				xmlReader.next();
				this.databits = Integer.valueOf(xmlReader.getText());
			} else if (xmlReader.getLocalName().matches(XML_PARITY)) {
				xmlReader.next();
				this.parity = Integer.valueOf(xmlReader.getText());
			} else if (xmlReader.getLocalName().matches(XML_STOPBITS)) {
				xmlReader.next();
				this.stopbits = Integer.valueOf(xmlReader.getText());
			} else if (xmlReader.getLocalName().matches(XML_PORT)) {
				xmlReader.next();
				String portName = xmlReader.getText();
				// Numeric text is tried first, so "5" is stored as "COM5" while any other text is
				// kept unchanged.
				try {
					int portNumber = Integer.valueOf(portName);
					// if integer was given (Number of COM port) we need to convert it to a port name
					this.portName = getWindowsPortName(portNumber);
				} catch (NumberFormatException e) {
					// if name of port (COM5) was given
					this.portName = portName;
				}
			} else if (xmlReader.getLocalName().matches(XML_FLOWCONTROL)) {
				xmlReader.next();
				this.flowcontrol = Integer.valueOf(xmlReader.getText());
			}
			// The first call reaches the child's end tag, the second the next child or the
			// wrapper's end tag.
			xmlReader.next();
			xmlReader.next();
		}
		// Steps past the wrapper end tag so the caller continues after this object.
		xmlReader.next();
	}

	
	/**
	 * @see at.lcm.communication.hardware.HwInterface#fopen()
	 */
	@Override
	public void fopen() throws IOException {
		logger.entry();
		try {
			CommPortIdentifier tmpIdentifier = CommPortIdentifier.getPortIdentifier(this.portName);
			            
			logger.debug("Opening connection");
			// Waits up to 2000 ms for the port to become free before PortInUseException.
			connection = tmpIdentifier.open(getClass().getName(), 2000);
			// Assumes the named port is a serial port; any other type fails the cast and is
			// reported as "Other error".
			SerialPort tmpSerialPort = (SerialPort)connection;
						
			// The library takes parity last, unlike the field order here.
			tmpSerialPort.setSerialPortParams(this.baudrate, this.databits, this.stopbits, this.parity);
			tmpSerialPort.setFlowControlMode(this.flowcontrol);
			
			// Bounds every read to 2000 ms; the read methods turn the resulting -1 into a
			// "Timeout" IOException.
			connection.enableReceiveTimeout(2000);
			
		} catch (NoSuchPortException nspEx) {
			throw logger.throwing(new IOException("Port '" + portName + "' does not exist on this system", nspEx.getCause()));
		}  catch (PortInUseException piuEx) {
			throw logger.throwing(new IOException("Port '" + portName + "' is in use", piuEx.getCause()));
		} catch (Exception ex) {
			// The port may already be open, e.g. when the settings are refused.
			fclose();
			throw logger.throwing(new IOException("Other error", ex.getCause()));
		}
		logger.exit();
	}

	/**
	 * @see at.lcm.communication.hardware.HwInterface#getRxAvailable()
	 */
	@Override
	public int getRxAvailable() throws IOException {
		// Requires fopen first; before it connection is null and this throws NullPointerException.
		return connection.getInputStream().available();
	}

	/**
	 * @see at.lcm.communication.hardware.HwInterface#isRxAvailable()
	 */
	@Override
	public boolean isRxAvailable() throws IOException {
		return getRxAvailable() > 0;
	}

	/**
	 * @see at.lcm.communication.hardware.HwInterface#fclose()
	 */
	@Override
	public void fclose() {
		logger.entry();
		// closes connection to port
		if (connection != null) {
			try {
				logger.debug("Closing input stream");
				connection.getInputStream().close();
				logger.debug("Closing output stream");
				connection.getOutputStream().close();
			} catch (IOException ioex) {
				logger.error("Error closing streams: {}", ioex);
			}
			connection.close();
		}
		logger.exit();
	}

	/**
	 * @throws IOException 
	 * @see at.lcm.communication.hardware.HwInterface#fwrite(int)
	 */
	@Override
	public void fwrite(int data2write) throws IOException {
		logger.entry(data2write);
		// Only the low 8 bits of the value are sent.
		connection.getOutputStream().write(data2write);
		logger.exit();
	}

	/**
	 * @throws IOException 
	 * @see at.lcm.communication.hardware.HwInterface#fwrite(int[])
	 */
	@Override
	public void fwrite(int[] data2write) throws IOException {
		logger.entry(data2write);
		byte[] tmp = new byte[data2write.length];
		logger.debug("Converting integer to byte");
		for (int i = 0; i < data2write.length; i++) {
			// The cast keeps the low 8 bits, e.g. 0x1FF is sent as 0xFF. The whole array then goes
			// out in a single write.
			tmp[i] = (byte)data2write[i];
		}
		connection.getOutputStream().write(tmp);
		logger.exit();
	}

	/**
	 * @see at.lcm.communication.hardware.HwInterface#fread()
	 */
	@Override
	public int fread() throws IOException {
		logger.entry();
		int rcvData = connection.getInputStream().read();
		if (rcvData != -1) {
			return logger.exit(rcvData);
		} else {
			throw logger.throwing(new IOException("Timeout"));
		}
	}

	/**
	 * Reads the given number of bytes, or all currently available
	 * bytes if bytes2read is 0.
	 * 
	 * @throws IOException 
	 */
	@Override
	public int[] fread(int bytes2read) throws IOException {
		logger.entry(bytes2read);
		
		int[] rcvData; 
		// With 0 the first read waits up to the receive timeout, then whatever is already buffered
		// is drained. The result always holds at least one byte.
		if (bytes2read == 0) {
			LinkedList<Integer> rcvRawData = new LinkedList<Integer>();
			logger.debug("Reading first byte");
			rcvRawData.add(connection.getInputStream().read()); // blocking
			if (rcvRawData.get(0) != -1) {
				logger.debug("Reading until no bytes are available");
				while (connection.getInputStream().available() != 0) {
					rcvRawData.add(connection.getInputStream().read());
				}
			} else {
				throw logger.throwing(new IOException("TimeOut"));
			}
			
			rcvData = new int[rcvRawData.size()];
			for (int i = 0; i < rcvData.length; i++) {
				rcvData[i] = rcvRawData.get(i);
			}
		    
		} else {
			// A negative count throws NegativeArraySizeException here. If a timeout occurs partway
			// through, the bytes already read are discarded.
			rcvData = new int[bytes2read];
			for (int i = 0; i < bytes2read; i++) {
				rcvData[i] = connection.getInputStream().read();
				if (rcvData[i] == -1) {
					throw logger.throwing(new IOException("TimeOut"));
				}
			}
		}
		return logger.exit(rcvData);
	}

	/**
	 * Returns the String array of possible port number.
	 * @return String array of port number
	 */
	@Deprecated
	public static String[] getPortNumbers() {
		logger.entry();
		
		// Create String array for return values
		String[] strPortNames = null;
		
		/* 
		 * Information about COM-ports encapsulated in 
		 * CommPortIdentifier	
		 */
		LinkedList<String> listPortNames = new LinkedList<String>();
		Enumeration<?> portIdentifiers = CommPortIdentifier.getPortIdentifiers();
	
		CommPortIdentifier pid = null;
		
		logger.debug("Collecting port numbers");
		while (portIdentifiers.hasMoreElements()) {

			pid = (CommPortIdentifier)portIdentifiers.nextElement();
			if (pid.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				logger.debug("Add port identifier {}", pid.getName());
				// Drops the first three characters, e.g. "COM5" gives "5". A name shorter than
				// three characters throws StringIndexOutOfBoundsException.
				listPortNames.add(pid.getName().substring(3));
			}
		}
		strPortNames = new String[listPortNames.size()];
			
		return logger.exit(listPortNames.toArray(strPortNames));
	}
	
	
	/**
	 * Returns the String array of possible port names.
	 * @return String array of port names
	 */
	public static String[] getPortNames() {
		logger.debug("Collecting port numbers");
		Enumeration<?> portIdentifiers = CommPortIdentifier.getPortIdentifiers();
		List<String> portNameList = new LinkedList<String>();
		
		while(portIdentifiers.hasMoreElements()) {
			CommPortIdentifier identifier = (CommPortIdentifier)portIdentifiers.nextElement();
			if (identifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
			logger.debug("Add port identifier {}", identifier.getName());
			// Full names are returned, for use with the String constructors.
			portNameList.add(identifier.getName());
			}
		}
		
		
		
		String[] portNames = new String[portNameList.size()];
		portNameList.toArray(portNames);
		return portNames;	
	}
	
	
	/**
	 * @see at.lcm.communication.hardware.HwInterface#setTimeOut(int)
	 */
	@Override
	public void setTimeOut(int timeout) throws Exception {
		// Needs an open connection, and fopen resets the timeout to 2000 ms, so call this after
		// fopen.
		connection.enableReceiveTimeout(timeout);
	}


	/**
	 * @return the Timeout
	 * @see at.lcm.communication.hardware.HwInterface#getTimeOut()
	 */
	@Override
	public int getTimeOut() {
		return connection.getReceiveTimeout();
	}

	/**
	 * Returns the Baudrate that is used for communication
	 * 
	 * @return baudrate
	 */
	public int getBaudRate() {
		return baudrate;
	}

	/**
	 * Returns the Databits that are used for communication
	 * 
	 * @return databits
	 */
	public int getDataBits() {
		return databits;
	}

	/**
	 * Returns the Parity that is used for communication. <br>
	 * 
	 * @return parity
	 */
	public int getParity() {
		return parity;
	}

	/**
	 * Returns the Stopbits that are used for communication
	 * 
	 * @return stopbits
	 */
	public int getStopBits() {
		return stopbits;
	}

	/**
	 * Returns the Port Name that is used for communication
	 * 
	 * @return port 
	 */
	public String getPortName() {
		return portName;
	}
	
	/**
	 * Return the Port Number that is used for communication
	 * This is only possible for port names starting with "COM"
	 * 
	 * @return -1 if no number can be extracted, otherwise the Port number
	 */
	@Deprecated
	public int getPort() {
		int portNumber;
		if (portName.startsWith("COM")) {
			// "COM7" gives 7; a suffix that is not a number, such as "COMA", throws
			// NumberFormatException.
			portNumber = Integer.valueOf(portName.replace("COM", ""));
		} else {
			portNumber = -1;
		}
		return portNumber;
	}
	
	private static String getWindowsPortName(int portNumber) {
		return "COM" + Integer.toString(portNumber);
	}
	
	
	
	
}
