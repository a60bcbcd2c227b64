import java.io.FileInputStream;
import java.util.Arrays;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import at.lcm.communication.hardware.HwInterface;

/**
 * Example of the library's use: loads a link's settings from a file that obj2xml wrote, opens the
 * link, sends the given bytes, reads as many back and prints them with the link's settings.
 * Usage: Example settings.xml byte...
 */
public class Example {

	public static void main(String[] args) throws Exception {
		XMLStreamReader xmlReader = XMLInputFactory.newInstance().createXMLStreamReader(new FileInputStream(args[0]));
		xmlReader.nextTag();
		// The attribute "object" names the class whose settings these are.
		String className = HwInterface.class.getPackage().getName() + "." + xmlReader.getAttributeValue(null, "object");
		HwInterface link = (HwInterface) Class.forName(className).getDeclaredConstructor().newInstance();
		link.xml2obj(xmlReader);

		int[] data2write = new int[args.length - 1];
		for (int i = 0; i < data2write.length; i++) {
			data2write[i] = Integer.decode(args[i + 1]);
		}

		link.fopen();
		try {
			link.fwrite(data2write);
			System.out.println("Sent:     " + Arrays.toString(data2write));
			System.out.println("Received: " + Arrays.toString(link.fread(data2write.length)));
		} finally {
			link.fclose();
		}

		XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(System.out);
		System.out.print("Settings: ");
		link.obj2xml(xmlWriter);
		xmlWriter.flush();
		System.out.println();
	}
}
