package at.lcm.communication.hardware;

import java.io.IOException;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common contract of all hardware links: open, read, write and close bytes, and save or load
 * the link's settings as XML.
 */
public abstract class HwInterface {

	/** Shared by all links; static because some of their methods are. */
	protected static final Logger logger = LogManager.getLogger(HwInterface.class);

	/** Creates a link that is not open yet. */
	public HwInterface() {
	}

	/**
	 * Opens the link with the stored settings.
	 * @throws IOException if the link cannot be opened
	 */
	public abstract void fopen() throws IOException;

	/**
	 * Closes the link.
	 * @throws IOException if closing fails
	 */
	public abstract void fclose() throws IOException;

	/**
	 * Reads one byte.
	 * @return the byte read
	 * @throws IOException on timeout or read error
	 */
	public abstract int fread() throws IOException;

	/**
	 * Reads the given number of bytes.
	 * @param bytes2read number of bytes to read
	 * @return the bytes read
	 * @throws IOException on timeout or read error
	 */
	public abstract int[] fread(int bytes2read) throws IOException;

	/**
	 * Writes one byte.
	 * @param data2write the byte to write
	 * @throws IOException on write error
	 */
	public abstract void fwrite(int data2write) throws IOException;

	/**
	 * Writes the given bytes.
	 * @param data2write the bytes to write
	 * @throws IOException on write error
	 */
	public abstract void fwrite(int[] data2write) throws IOException;

	/**
	 * Sets the read timeout.
	 * @param timeout timeout in ms
	 * @throws Exception if the timeout cannot be set
	 */
	public abstract void setTimeOut(int timeout) throws Exception;

	/**
	 * @return the read timeout in ms
	 * @throws Exception if the timeout cannot be read
	 */
	public abstract int getTimeOut() throws Exception;

	/**
	 * @return the number of received bytes waiting to be read
	 * @throws Exception if the number cannot be read
	 */
	public abstract int getRxAvailable() throws Exception;

	/**
	 * @return true if received bytes wait to be read
	 * @throws Exception if the number cannot be read
	 */
	public abstract boolean isRxAvailable() throws Exception;

	/**
	 * Writes the settings as an element named HwInterface whose attribute "object" names the class.
	 * @param xmlWriter the writer
	 * @throws Exception on write error
	 */
	public abstract void obj2xml(XMLStreamWriter xmlWriter) throws Exception;

	/**
	 * Reads the settings written by obj2xml; the reader stands on the element's start tag.
	 * @param xmlReader the reader
	 * @throws Exception on read error
	 */
	public abstract void xml2obj(XMLStreamReader xmlReader) throws Exception;
}
