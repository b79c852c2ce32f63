package com.dornemex.bos.ctrl.common.util.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class XmlUtil {
	/** Parses the stream and returns the root element of its document. */
	public static Element loadXmlStream(InputStream is) throws JDOMException, IOException {
		return new SAXBuilder().build(is).getRootElement();
	}

	/** The whole document of the element, serialized in UTF-8. */
	public static byte[] saveXmlBytes(Element element) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (element.getDocument() != null) {
			new XMLOutputter().output(element.getDocument(), out);
		} else {
			new XMLOutputter().output(element, out);
		}
		return out.toByteArray();
	}
}
