package com.melvitix.pe.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.melvitix.pe.core.PeException;

/**
 * Reads properties kept in the simplest XML form, with no DTD:
 * &lt;properties&gt;&lt;key1&gt;value1&lt;/key1&gt;&lt;/properties&gt;.
 */
public abstract class XMLUtils {

	private XMLUtils() {
	}

	/**
	 * Puts each child element of the root into props, its name as key and its trimmed text as
	 * value.
	 */
	public static void load(Properties props, InputStream in) throws IOException, PeException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new PeException("pe.xmlutils.parse_error", e);
		}
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
				props.setProperty(node.getNodeName(), node.getTextContent().trim());
		}
	}
}
