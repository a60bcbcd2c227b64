/*
 * Wraps a jd2xx device handle as a byte-oriented serial link: it holds line settings (baud rate,
 * data bits, parity, stop bits, device index, timeout), applies them in fopen, then reads and
 * writes through jd2xx streams built on that handle. The constructors only record settings, so
 * fopen must run before fread or fwrite, and fclose releases the streams and the handle. The same
 * settings, except the timeout, can be written to and read back from XML child elements.
 */
package at.lcm.communication.hardware;

import java.io.IOException;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import jd2xx.JD2XX;
import jd2xx.JD2XXInputStream;
import jd2xx.JD2XXOutputStream;

public class USB extends HwInterface {
	
	/**
	 * obj2xml and xml2obj must use the same element names, or saved settings are not recognised on
	 * reading.
	 */
	private  final static String XML_BAUDRATE = "Baudrate";
	private  final static String XML_DATABITS = "Databits";
	private  final static String XML_PARITY = "Parity";
	private  final static String XML_STOPBITS = "Stopbits";
	private  final static String XML_PORT = "Port";
	
		
	/**
	 *  Parity values  
	 */
	public static final int PARITY_NONE = 0;
	/**
	 * These codes pass unchanged through getParityValue to jd2xx.
	 */
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;
	public static final int PARITY_MARK = 3;
	public static final int PARITY_SPACE = 4;

	
	/**
	 *  Module specific handler  
	 */
	private JD2XX jd2xxHandle = null;
	private JD2XXInputStream ins = null;
	private JD2XXOutputStream outs = null;
	
	
	/**
	 *  USB specific values  
	 */
	private int baudrate=750000;
	/**
	 * Defaults give 750000 baud, 8 data bits, no parity, 1 stop bit and device index 0; timeout is
	 * used for both read and write.
	 */
	private int databits = 8;
	private int parity = PARITY_NONE;
	private int stopbits = 1;
	private int port = 0;
	private int timeout = 3000;

	
	/**
	 * @throws Exception
	 */
	public USB() throws Exception{
		super();
		// Creating a JD2XX here makes a missing native library fail at construction; any
		// Throwable, including linkage errors, becomes a plain Exception.
		checkRequirements();
	}
	
	
	public USB(int baudrate, int databits, int parity, int stopbits, int port) throws Exception {
		// The handle check runs first; the given values are not validated until fopen.
		this();
		this.baudrate = baudrate; 
		this.databits = databits;
		this.parity = parity;
		this.stopbits = stopbits;
		this.port = port;
	}

	protected void checkRequirements() throws Exception{
		 
		try {
			jd2xxHandle = new JD2XX();
			
		}catch(Throwable myThr){
			throw new Exception("Error creating "+this.getClass().getSimpleName() +" Object");
		}
		
	}
	
	
	@Override
	public int getRxAvailable() throws Exception{
		// The count comes from the handle's receive queue, so it needs an opened handle.
		return jd2xxHandle.getQueueStatus();
	}


	@Override
	public boolean isRxAvailable() throws Exception{
			
		if(jd2xxHandle.getQueueStatus()>0)
			return true;
		else
			return false;
	}


	@Override
	public void fopen() throws IOException{
			
		// A fresh handle replaces the one from the constructor; the stored timeout is applied to
		// it, so an earlier setTimeOut value is kept.
		jd2xxHandle = new JD2XX();
		
		jd2xxHandle.open(port);
		// Invalid data, stop or parity values are rejected here, in fopen, not in the
		// constructors; the port is closed again before the error is passed on.
		try {
			jd2xxHandle.setBaudRate(baudrate);
			jd2xxHandle.setDataCharacteristics(getDataBitsValue(databits), getStopBitsValue(stopbits),
				          getParityValue(parity));
			jd2xxHandle.setTimeouts(timeout,timeout);
		}catch (IOException | RuntimeException configEx){
			jd2xxHandle.close();
			throw configEx;
		}
		
		// Streams are made only after configuration succeeds; after a failure they keep their
		// earlier values or stay null.
		outs = new JD2XXOutputStream(jd2xxHandle);
		ins = new JD2XXInputStream(jd2xxHandle);
		
	}

	@Override
	public void fclose(){
		
		// All close errors are ignored, and each close is tried even if one before it fails.
		try {
			// If fopen never ran, ins is null and the NullPointerException is swallowed like any
			// other.
			ins.close();
		}catch (Exception ignoreEx){}
		try {
			outs.close();
		}catch (Exception ignoreEx){}
		try {
			jd2xxHandle.close();
		}catch (Exception ignoreEx){}
		
		
	}

	@Override
	public int fread() throws IOException{
		
			try {
				return ins.read();
			} catch (IOException myEx) {
				// Any read failure is reported as a timeout and the original message is dropped.
				throw new IOException("TimeOut");
			}			
	}

	@Override
	public int[] fread(int bytes2read) throws IOException{
		int[] rcvData;
		
		// Only zero is checked; a negative length fails at the array allocation with
		// NegativeArraySizeException.
		if(bytes2read==0)
			throw new IllegalArgumentException("USB: Read Length Zero not allowed");
		
		rcvData = new int[bytes2read];
			
		// A failure part way through discards the bytes already read.
		for(int i=0;i<bytes2read;i++){
			try {
				rcvData[i] = ins.read();
			} catch (IOException myEx) {
				throw new IOException("TimeOut");
			}		
		}
				
		return rcvData;
			
	}

	@Override
	public void fwrite(int data2write) throws IOException{
		outs.write(data2write);
		
	}

	@Override
	public void fwrite(int[] data2write) throws IOException{
		byte[] tmp = new byte[data2write.length];
		
		for(int i=0;i<data2write.length;i++){
			// Only the low 8 bits are sent, e.g. 0x1FF becomes 0xFF and 256 becomes 0.
			tmp[i] = (byte) data2write[i];
		}
		
		outs.write(tmp);
	} 



	@Override
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		// Output looks like <HwInterface object="USB"> with five children in fixed order.
		xmlWriter.writeStartElement(getClass().getSuperclass().getSimpleName());

		xmlWriter.writeAttribute("object", getClass().getSimpleName());
		
		xmlWriter.writeStartElement(XML_BAUDRATE);
		xmlWriter.writeCharacters(Integer.toString(baudrate));
		xmlWriter.writeEndElement();
		
		xmlWriter.writeStartElement(XML_DATABITS);
		xmlWriter.writeCharacters(Integer.toString(databits));
		xmlWriter.writeEndElement();

		xmlWriter.writeStartElement(XML_PARITY);
		xmlWriter.writeCharacters(Integer.toString(parity));
		xmlWriter.writeEndElement();
		
		xmlWriter.writeStartElement(XML_STOPBITS);
		xmlWriter.writeCharacters(Integer.toString(stopbits));		
		xmlWriter.writeEndElement();

		xmlWriter.writeStartElement(XML_PORT);
		xmlWriter.writeCharacters(Integer.toString(port));		
		xmlWriter.writeEndElement();
						
		xmlWriter.writeEndElement();
		
	}


	@Override
	public void xml2obj(XMLStreamReader xmlReader) throws Exception {
		
		// Expects the reader on the outer start element and moves to the first child, with no
		// whitespace text between elements.
		xmlReader.next();// step over first iteration
	
		// The loop ends at the outer end element.
		while(xmlReader.getEventType()==XMLStreamConstants.START_ELEMENT){
			// matches is a regex test, but these names have no special characters, so it acts as
			// an exact match; for any other name the two steps below leave the reader on that
			// child's end element, which ends the loop.
			if(xmlReader.getLocalName().matches(XML_BAUDRATE)){
				
				xmlReader.next();				
				// Non-numeric text throws NumberFormatException and leaves the remaining fields
				// unchanged.
				baudrate=Integer.valueOf(xmlReader.getText());
					
			}else if(xmlReader.getLocalName().matches(XML_DATABITS)){

				xmlReader.next();				
				databits=Integer.valueOf(xmlReader.getText());
				
			}else if(xmlReader.getLocalName().matches(XML_PARITY)){
				xmlReader.next();
				parity=Integer.valueOf(xmlReader.getText());
			}else if(xmlReader.getLocalName().matches(XML_STOPBITS)){
				xmlReader.next();
				stopbits=Integer.valueOf(xmlReader.getText());
			}else if(xmlReader.getLocalName().matches(XML_PORT)){
				xmlReader.next();
				port=Integer.valueOf(xmlReader.getText());
			}
							
			xmlReader.next();// step over char event type
			xmlReader.next();// step over end element event type
						
		}
		// Steps past the outer end element so the caller continues after it.
		xmlReader.next();
		
	
	}


	@Override
	public String toString() {
		// Lines end with the platform separator.
		String EOL = System.getProperty("line.separator");
		final StringBuilder str = new StringBuilder();
		
		str.append("USB-FTDI configuration parameters:" + EOL);
		str.append("----------------------------------" + EOL);
		str.append("Baudrate: " + baudrate + EOL);
		str.append("Databits: " + databits + EOL);
		str.append("Parity:   " + parity + EOL);
		str.append("Stopbits: " + stopbits + EOL);
		str.append("Port:     " + port + EOL);

		return str.toString();
	}
    
	


	@Override
	public int getTimeOut() {
	
		return timeout;
	}


	@Override
	public void setTimeOut(int newTimeOut) throws Exception{
	
		// The handle is set first, so if it throws, the stored timeout is unchanged.
		jd2xxHandle.setTimeouts(newTimeOut,newTimeOut);
		
		timeout = newTimeOut;
	}


	// usb specific
	
	
	/**
	 * @return the baudrate
	 */
	public int getBaudRate() {
		return baudrate;
	}


	/**
	 * @return the databits
	 */
	public int getDataBits() {
		return databits;
	}


	/**
	 * @return the stopbits
	 */
	public int getStopBits() {
		return stopbits;
	}


	/**
	 * @return the parity
	 */
	public int getParity() {
		return parity;
	}


	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}


	/**
	* Translates the data bits value to the corresponding jd2xx value.
	* 
	* @param realValue
	*            real data bits value (5-8)
	* @return corresponding jd2xx value
	*/
	private int getDataBitsValue(int realValue) {
		// The mapping is identity; only its range check matters, and in fopen the exception closes
		// the port again.
		switch (realValue) {
		case 5:
			return 5;
		case 6:
			return 6;
		case 7:
			return 7;
		case 8:
			return 8;
		default:
			throw new IllegalArgumentException(
				"Invalid data bits value");
		}
		}

	/**
	* Translates the stop bits value to the corresponding jd2xx value.
	* 
	* @param realValue
	*            stop bits value (0-2)
	* @return corresponding jd2xx value
	*/
	private int getStopBitsValue(int realValue) {
		switch (realValue) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		default:
			throw new IllegalArgumentException(
				"Invalid stop bits value");
		}
		}

	/**
	* Translates the parity value to the corresponding jd2xx value.
	* 
	* @param realValue
	*            real parity value
	* @return corresponding jd2xx value
	*/
	private int getParityValue(int realValue) {
		switch (realValue) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		default:
			throw new IllegalArgumentException("Invalid parity value");
		}
		}

	public static int getConnectedDevices(){
		// Uses its own new JD2XX rather than any instance handle and returns the number of devices
		// found.
		return new JD2XX().createDeviceInfoList();
	}
	
	
}
